// Stand-in for the storage server's device server, run as one source file:
//   java <tree>/device/apps/was/DeviceServer.java <tree>
// It listens on 127.0.0.1 at varDevSrvPort of <tree>/config/InstallVariable.properties (9550 when
// unset). Each client sends three lines, the service name, the user and the password; the server
// answers "OK <text of version.txt>" when user and password are the admin login recorded in
// <tree>/device/conf/admin.login, and "DENIED" otherwise.
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;

public class DeviceServer {

    public static void main(String[] args) throws IOException {
        Path tree = Path.of(args[0]);
        Properties settings = new Properties();
        try (FileInputStream in = new FileInputStream(tree.resolve("config/InstallVariable.properties").toFile())) {
            settings.load(in);
        } catch (IOException e) {
            System.out.println("No install variables, using the default port: " + e.getMessage());
        }
        int port = Integer.parseInt(settings.getProperty("varDevSrvPort", "9550").trim());
        try (ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress())) {
            System.out.println("Device server listening on 127.0.0.1:" + port);
            while (true) {
                try (Socket client = server.accept()) {
                    client.setSoTimeout(5000);
                    answer(tree, client);
                } catch (IOException e) {
                    System.out.println("Client failed: " + e.getMessage());
                }
            }
        }
    }

    private static void answer(Path tree, Socket client) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.UTF_8));
        String service = in.readLine();
        String user = in.readLine();
        String password = in.readLine();
        List<String> login = Files.readAllLines(tree.resolve("device/conf/admin.login"), StandardCharsets.UTF_8);
        boolean accepted = login.size() >= 2 && login.get(0).equals(user) && login.get(1).equals(password);
        String version = Files.readString(tree.resolve("version.txt"), StandardCharsets.UTF_8).trim();
        PrintWriter out = new PrintWriter(client.getOutputStream(), true, StandardCharsets.UTF_8);
        out.print((accepted ? "OK " + version : "DENIED") + "\n");
        out.flush();
        System.out.println(service + " login by " + user + (accepted ? " accepted" : " denied"));
    }
}
