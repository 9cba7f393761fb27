import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tivoli.agentmgr.util.security.DESEncrypter;
import com.tivoli.itsrm.tools.eTPCinstaller.SRMCrypto;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.FileTime;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Start, stop, status and the database settings sync, against the storage-server stand-in tree. */
public class StorageServerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The runtime log is a fixed system file shared across runs, so only text appended after a
     * recorded size is read.
     */
    private static final Path RUNTIME_LOG = Path.of("/var/log/SCruntime.log");
    /**
     * TSNM, IVAR and SOAP are the files of the tree that the change tests read back after
     * ChangeTPCDB2Properties.
     */
    private static final Path TSNM = Tools.TPC_HOME.resolve("device/conf/tsnmdbparms.properties");
    private static final Path IVAR = Tools.TPC_HOME.resolve("config/InstallVariable.properties");
    private static final Path SOAP = Tools.TPC_HOME.resolve("device/apps/was/profiles/deviceServer/properties/soap.client.props");

    private Path work;
    private Path director;
    private int port;

    @Before
    public void layOut() throws Exception {
        work = tmp.getRoot().toPath();
        // Tools.director also records this home in the system-wide twgserver file.
        director = Tools.director(work);
        port = Tools.freePort();
        Tools.storageTree(port);
    }

    @After
    public void stop() throws Exception {
        Tools.stopServer();
    }

    private Tools.Result status(String... args) throws Exception {
        // The five fixed leading arguments name the tool, the address and the port; the caller's
        // arguments follow them.
        String[] all = new String[args.length + 5];
        System.arraycopy(new String[] {"SCStatus", "-i", "127.0.0.1", "-p", String.valueOf(port)}, 0, all, 0, 5);
        System.arraycopy(args, 0, all, 5, args.length);
        return Tools.run(work, all);
    }

    @Test
    public void startCopiesTheLoggingLevelAndStartsTheServerOnce() throws Exception {
        // Starting copies the director's level into DataStore.properties in lower case and opens
        // the port.
        assertEquals(0, Tools.run(work, "StartStorageControl").code);
        assertEquals("warning", Tools.load(Tools.TPC_HOME.resolve("device/conf/DataStore.properties")).getProperty("srm.level"));
        Tools.awaitPort(port, true);
        // The pid is kept so the second start can be shown to leave the running server alone.
        String pid = Tools.read(Tools.TPC_HOME.resolve("device/server.pid"));

        long mark = Tools.size(RUNTIME_LOG);
        // A second start still exits 0, logs that the server is already started and leaves the pid
        // file unchanged.
        assertEquals(0, Tools.run(work, "StartStorageControl").code);
        assertTrue(Tools.logSince(RUNTIME_LOG, mark).contains("Storage Control server already started."));
        assertEquals(pid, Tools.read(Tools.TPC_HOME.resolve("device/server.pid")));
    }

    @Test
    public void stopStopsARunningServerOnly() throws Exception {
        Tools.startServer(port);
        // Stopping closes the port and removes the pid file. A second stop exits 0 and only logs
        // that the server was already stopped.
        assertEquals(0, Tools.run(work, "StopStorageControl").code);
        assertFalse(Tools.listening(port));
        assertFalse(Files.exists(Tools.TPC_HOME.resolve("device/server.pid")));

        long mark = Tools.size(RUNTIME_LOG);
        assertEquals(0, Tools.run(work, "StopStorageControl").code);
        assertTrue(Tools.logSince(RUNTIME_LOG, mark).contains("Storage Control server already stopped."));
    }

    @Test
    public void statusReportsTheServersAnswerToTheLogin() throws Exception {
        Tools.startServer(port);
        // The tree's own user and password log in and give Active. Without -u and -pw the login is
        // refused with 3 until the director's settings are synced, as the last check of the sync
        // test shows.
        Tools.Result active = status("-u", "db2inst1", "-pw", "oldpass");
        assertEquals("Active\n", active.out);
        assertEquals(0, active.code);
        Tools.Result directorLogin = status();
        assertEquals("Bad userid or password\n", directorLogin.out);
        assertEquals(3, directorLogin.code);
        // -silent suppresses the printed word but keeps exit code 3.
        Tools.Result silent = status("-silent", "-u", "db2inst1", "-pw", "wrong");
        assertEquals("", silent.out);
        assertEquals(3, silent.code);
    }

    @Test
    public void statusTellsNothingListeningFromSomethingElseAnswering() throws Exception {
        // Nothing listens yet, so the status is Inactive with exit 1.
        Tools.Result inactive = status();
        assertEquals("Inactive\n", inactive.out);
        assertEquals(1, inactive.code);
        // A plain socket that answers HELLO is something other than the server answering, which
        // gives Pending with exit 2. join waits until that one connection has been served.
        try (ServerSocket other = new ServerSocket(port)) {
            Thread answerer = answerOnce(other, "HELLO");
            Tools.Result pending = status();
            assertEquals("Pending\n", pending.out);
            assertEquals(2, pending.code);
            answerer.join();
        }
    }

    @Test
    public void statusRejectsAnUnknownArgument() throws Exception {
        Tools.Result r = status("-x");
        assertEquals(1, r.code);
        assertEquals("", r.out);
        assertEquals("Invalid argument: -x\n", r.err);
    }

    @Test(timeout = 60000)
    public void statusWithRefreshPrintsEachChange() throws Exception {
        // -r keeps SCStatus running and prints a new line whenever the status changes. The 60 s
        // timeout bounds the blocking readLine calls.
        Process p = Tools.command(work, Map.of(), "SCStatus", "-i", "127.0.0.1", "-p", String.valueOf(port), "-r").start();
        // The socket is created unbound and bound only after the first Inactive line, so the
        // change to Pending happens while the tool watches.
        try (ServerSocket other = new ServerSocket()) {
            BufferedReader out = new BufferedReader(new InputStreamReader(p.getInputStream()));
            assertEquals("Inactive", out.readLine());
            other.bind(new java.net.InetSocketAddress("127.0.0.1", port));
            answerOnce(other, "HELLO");
            assertEquals("Pending", out.readLine());
            assertTrue(p.isAlive());
        } finally {
            // The -r process never ends by itself, so it is killed and given up to 10 s to exit.
            p.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    private static Thread answerOnce(ServerSocket server, String answer) {
        // The thread accepts one connection, sends the answer with a line end (the PrintWriter
        // flushes on println) and closes it. An exception ends only this thread.
        Thread t = new Thread(() -> {
            try (Socket s = server.accept()) {
                new PrintWriter(s.getOutputStream(), true).println(answer);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        return t;
    }

    @Test
    public void changeSyncsPasswordPortAndUserSoTheDirectorLoginWorks() throws Exception {
        Tools.startServer(port);
        // With no flag after the two homes, the password, port and user are all synced.
        assertEquals(0, Tools.run(work, "ChangeTPCDB2Properties", director.toString(), Tools.TPC_HOME.toString()).code);

        Properties tsnm = Tools.load(TSNM);
        // The password in tsnmdbparms must decrypt with SRMCrypto to the director's password, and
        // the JDBC URL must carry port 50001.
        assertEquals("Passw0rd9", SRMCrypto.decrypt(tsnm.getProperty("tivoli.sanmgmt.jdbc.dbPassword")));
        assertEquals("jdbc:db2://localhost:50001/TPCDB", tsnm.getProperty("tivoli.sanmgmt.jdbc.dbURL"));
        assertEquals("root", tsnm.getProperty("tivoli.sanmgmt.jdbc.dbUser"));
        assertEquals("root", tsnm.getProperty("tivoli.sanmgmt.jdbc.dbAdmin"));
        Properties ivar = Tools.load(IVAR);
        // The expected value is computed by encrypting the same text again, so the assertion holds
        // only if DESEncrypter gives the same output for the same input.
        assertEquals(DESEncrypter.encrypt("Passw0rd9"), ivar.getProperty("varDBAdmPW"));
        assertEquals(DESEncrypter.encrypt("Passw0rd9"), ivar.getProperty("varDBUsrPW"));
        assertEquals("50001", ivar.getProperty("varDBPort"));
        for (String key : new String[] {"varDBAdmUsr", "varDBUsrID", "varWSAdmUsrID"}) {
            assertEquals("root", ivar.getProperty(key));
        }
        assertEquals("root", Tools.load(SOAP).getProperty("com.ibm.SOAP.loginUserid"));
        // After the sync, a status check without -u and -pw logs in and reports Active.
        assertEquals("Active\n", status().out);
    }

    @Test
    public void changeWithOneFlagLeavesTheOtherSettings() throws Exception {
        // -p alone updates only the password. The URL keeps port 50000, the admin and SOAP users
        // stay db2inst1, and admin.login is written as the user and the new password on two lines.
        assertEquals(0, Tools.run(work, "ChangeTPCDB2Properties", director.toString(), Tools.TPC_HOME.toString(), "-p").code);
        Properties tsnm = Tools.load(TSNM);
        assertEquals("Passw0rd9", SRMCrypto.decrypt(tsnm.getProperty("tivoli.sanmgmt.jdbc.dbPassword")));
        assertEquals("jdbc:db2://localhost:50000/TPCDB", tsnm.getProperty("tivoli.sanmgmt.jdbc.dbURL"));
        assertEquals("db2inst1", tsnm.getProperty("tivoli.sanmgmt.jdbc.dbAdmin"));
        assertEquals("db2inst1", Tools.load(SOAP).getProperty("com.ibm.SOAP.loginUserid"));
        assertEquals("root\nPassw0rd9\n", Tools.read(Tools.TPC_HOME.resolve("device/conf/admin.login")));
    }

    @Test
    public void changeWritesNothingWhenNothingDiffersOrNothingIsInstalled() throws Exception {
        // After a first sync, a second sync with nothing different must leave both timestamps at
        // epoch 0, which shows that neither file was rewritten.
        assertEquals(0, Tools.run(work, "ChangeTPCDB2Properties", director.toString(), Tools.TPC_HOME.toString()).code);
        FileTime old = FileTime.fromMillis(0);
        Files.setLastModifiedTime(TSNM, old);
        Files.setLastModifiedTime(IVAR, old);
        assertEquals(0, Tools.run(work, "ChangeTPCDB2Properties", director.toString(), Tools.TPC_HOME.toString()).code);
        assertEquals(old, Files.getLastModifiedTime(TSNM));
        assertEquals(old, Files.getLastModifiedTime(IVAR));

        // In a fresh tree, neither a non-DB2 provider nor a missing version.txt may change
        // tsnmdbparms by a single byte.
        Tools.storageTree(port);
        String before = Tools.read(TSNM);
        Path props = director.resolve("lwi/conf/overrides/database.properties");
        Tools.write(props, Tools.read(props).replace("DB2Provider", "DerbyProvider"));
        assertEquals(0, Tools.run(work, "ChangeTPCDB2Properties", director.toString(), Tools.TPC_HOME.toString()).code);
        Files.delete(Tools.TPC_HOME.resolve("version.txt"));
        Tools.write(props, Tools.read(props).replace("DerbyProvider", "DB2Provider"));
        assertEquals(0, Tools.run(work, "ChangeTPCDB2Properties", director.toString(), Tools.TPC_HOME.toString()).code);
        assertEquals(before, Tools.read(TSNM));
    }
}
