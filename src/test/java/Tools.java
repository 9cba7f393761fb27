import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/** Runs the tools as their users do, each in a child java process, and lays out their inputs. */
final class Tools {

    /**
     * ROOT is the JVM's working directory; STUBS and target/classes are resolved against it, so
     * the tests must run from the project root.
     */
    static final Path ROOT = Paths.get("").toAbsolutePath();
    static final Path STUBS = ROOT.resolve("stubs");
    /**
     * These are fixed system paths, so the tests need write access there and share their contents
     * with every other run.
     */
    static final Path TPC_HOME = Paths.get("/opt/IBM/TPC");
    static final Path TWGSERVER = Paths.get("/etc/ibm/director/twgserver/twgserver");

    static final class Result {
        final int code;
        final String out;
        final String err;

        Result(int code, String out, String err) {
            this.code = code;
            this.out = out;
            this.err = err;
        }
    }

    static ProcessBuilder command(Path dir, Map<String, String> env, String... args) {
        // The child uses the same java binary as the running JVM. Arguments follow the class path,
        // so a -D argument placed before the class name becomes a JVM option.
        List<String> cmd = new ArrayList<>(Arrays.asList(
                Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", ROOT.resolve("target/classes").toString()));
        cmd.addAll(Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile());
        // The entries are added to the inherited environment, overriding any keys with the same
        // name, instead of replacing it.
        pb.environment().putAll(env);
        return pb;
    }

    /** Runs one tool with the given standard input (none when null) and waits for its end. */
    static Result run(Path dir, Map<String, String> env, String input, String... args) throws Exception {
        // Output goes to temporary files rather than pipes, so a tool that writes a lot can't
        // stall on a full pipe while run waits for it.
        File out = File.createTempFile("tool", ".out");
        File err = File.createTempFile("tool", ".err");
        Process p = command(dir, env, args).redirectOutput(out).redirectError(err).start();
        // stdin is always closed, with or without input, so a tool that reads it sees end of
        // stream instead of blocking.
        try (OutputStream in = p.getOutputStream()) {
            if (input != null) {
                in.write(input.getBytes(StandardCharsets.UTF_8));
            }
        }
        // After 120 s the child is killed, and fail throws, so no Result is built and the two
        // temporary files are left behind.
        if (!p.waitFor(120, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            fail("timed out: " + String.join(" ", args));
        }
        Result r = new Result(p.exitValue(), read(out.toPath()), read(err.toPath()));
        out.delete();
        err.delete();
        return r;
    }

    static Result run(Path dir, String... args) throws Exception {
        return run(dir, Map.of(), null, args);
    }

    static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    static Path write(Path file, String text) throws IOException {
        Files.createDirectories(file.getParent());
        return Files.write(file, text.getBytes(StandardCharsets.UTF_8));
    }

    static Properties load(Path file) throws IOException {
        Properties p = new Properties();
        try (InputStream in = Files.newInputStream(file)) {
            p.load(in);
        }
        return p;
    }

    /** What was added to a log file after it had the given size. */
    static String logSince(Path log, long size) throws IOException {
        // The byte size is used as a character index, which lines up only while the log holds one
        // byte per character. A missing log yields "".
        return Files.exists(log) ? read(log).substring((int) size) : "";
    }

    static long size(Path file) throws IOException {
        // A missing file counts as size 0, so logSince later returns the whole of a log that the
        // tool creates.
        return Files.exists(file) ? Files.size(file) : 0;
    }

    static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            // walk yields each directory before its contents, so parents exist before their
            // children are copied. The root maps to to itself, and an existing target makes the
            // copy throw, since nothing is replaced.
            for (Path p : (Iterable<Path>) paths::iterator) {
                Files.copy(p, to.resolve(from.relativize(p).toString()), StandardCopyOption.COPY_ATTRIBUTES);
            }
        }
    }

    static void deleteTree(Path dir) throws IOException {
        if (Files.exists(dir)) {
            try (Stream<Path> paths = Files.walk(dir)) {
                // In reverse order a child path sorts before its parent, so each directory is
                // already empty when it is deleted.
                for (Path p : (Iterable<Path>) paths.sorted(Comparator.reverseOrder())::iterator) {
                    Files.delete(p);
                }
            }
        }
    }

    /** A copy of the sample management-server home in dir, named by the twgserver file. */
    static Path director(Path dir) throws IOException {
        Path home = dir.resolve("director");
        copyTree(STUBS.resolve("director"), home);
        // This overwrites the system-wide twgserver file with this home's path.
        write(TWGSERVER, "SERVER_HOME=" + home + "\n");
        return home;
    }

    /** A fresh copy of the sample storage-server tree at its fixed home, its server on port. */
    static void storageTree(int port) throws Exception {
        // The pid file lives inside the tree, so the old server has to be stopped before the tree
        // is deleted.
        stopServer();
        deleteTree(TPC_HOME);
        Files.createDirectories(TPC_HOME.getParent());
        copyTree(STUBS.resolve("tpc"), TPC_HOME);
        Path ivar = TPC_HOME.resolve("config/InstallVariable.properties");
        // The copied InstallVariable.properties names port 9550; it is replaced so each test uses
        // its own free port.
        write(ivar, read(ivar).replace("varDevSrvPort=9550", "varDevSrvPort=" + port));
    }

    static void startServer(int port) throws Exception {
        // The script may return before the server listens, so the port is polled after the script
        // exits.
        new ProcessBuilder(TPC_HOME.resolve("device/bin/linux/startTPCF.sh").toString()).inheritIO().start().waitFor();
        awaitPort(port, true);
    }

    static void stopServer() throws Exception {
        Path pid = TPC_HOME.resolve("device/server.pid");
        if (Files.exists(pid)) {
            // If no process has that pid any more, ifPresent skips the kill. Otherwise destroy
            // asks the process to end and join waits for it, so the pid file is removed only
            // afterwards.
            ProcessHandle.of(Long.parseLong(read(pid).trim())).ifPresent(server -> {
                server.destroy();
                server.onExit().join();
            });
            Files.delete(pid);
        }
    }

    static boolean listening(int port) {
        // A connection that succeeds means something is listening; any IOException means nothing
        // is.
        try (Socket s = new Socket("127.0.0.1", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    static void awaitPort(int port, boolean open) throws InterruptedException {
        // The port is checked up to 300 times, 100 ms apart, about 30 s in all, followed by one
        // final check that decides.
        for (int i = 0; i < 300 && listening(port) != open; i++) {
            Thread.sleep(100);
        }
        if (listening(port) != open) {
            fail("port " + port + (open ? " never opened" : " never closed"));
        }
    }

    static int freePort() throws IOException {
        // Port 0 makes the system pick a free port. The socket is closed before the port is
        // returned, so another process could take the port before it is used.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
