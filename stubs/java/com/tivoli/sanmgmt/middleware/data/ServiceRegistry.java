// Stand-in for the storage-server client API, written from SCStatus: bind connects over TCP to
// host:port and sends three lines, the service name, the user and the password. Nothing listening
// gives a service whose calls throw TPCRemoteException; the answer "DENIED" gives null;
// "OK <version>" gives a service that reports that version; any other answer, or none, gives a
// service whose calls fail with an IOException.
package com.tivoli.sanmgmt.middleware.data;

import com.ibm.tpc.common.api.TPCRemoteException;
import com.ibm.tpc.disk.api.DiskVersion;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class ServiceRegistry {

    private static final int TIMEOUT_MILLIS = 5000;

    public static Object bind(String host, int port, String service, Class iface, UserSecurityContext uc) {
        String answer;
        try (Socket socket = new Socket()) {
            try {
                socket.connect(new InetSocketAddress(host, port), TIMEOUT_MILLIS);
            } catch (IOException e) {
                return service(iface, new TPCRemoteException("Cannot reach " + host + ":" + port, e));
            }
            socket.setSoTimeout(TIMEOUT_MILLIS);
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            out.print(service + "\n" + uc.user + "\n" + uc.password + "\n");
            out.flush();
            answer = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)).readLine();
        } catch (IOException e) {
            answer = null;
        }
        if ("DENIED".equals(answer)) {
            return null;
        }
        if (answer != null && answer.startsWith("OK ")) {
            DiskVersion version = new DiskVersion(answer.substring(3));
            return Proxy.newProxyInstance(iface.getClassLoader(), new Class[] {iface}, (proxy, method, args) -> version);
        }
        return service(iface, new IOException("Unexpected answer from " + host + ":" + port + ": " + answer));
    }

    /** A service whose every call throws the given exception. */
    private static Object service(Class iface, Exception failure) {
        return Proxy.newProxyInstance(iface.getClassLoader(), new Class[] {iface}, (proxy, method, args) -> {
            throw failure;
        });
    }
}
