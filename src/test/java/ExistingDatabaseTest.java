/*
 * Runs CheckInstallRequirements and CheckUninstall against a copy of the stubs db2 tree that holds
 * a TPCDB directory, a director home whose database.properties names that copy, and the
 * storage-server tree at Tools.TPC_HOME. Each check receives the director path, a silent flag and
 * a force flag, and may receive a yes/no answer on standard input. The assertions expect exit 0
 * when TPCDB was removed or was never there, 1 on failure and 2 when the answer is no, and the
 * tests inspect text appended to the logs under /var/log. Any server a test starts is stopped
 * afterwards through its pid file.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** CheckInstallRequirements and CheckUninstall against the DB2 and storage-server stand-ins. */
public class ExistingDatabaseTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * These logs are fixed system files that persist across runs, so tests read only the text
     * added after a recorded size.
     */
    private static final Path INSTALL_LOG = Path.of("/var/log/SCinst.log");
    private static final Path UNINSTALL_LOG = Path.of("/var/log/SCuninst.log");
    /**
     * The prompt on stderr begins with this text whenever the check asks before removing.
     */
    private static final String EXISTING = "A TPCDB database already exists. It must be removed";

    private Path work;
    private Path director;
    private Path tpcdb;
    private int port;

    /** A DB2 home holding TPCDB, a director home pointing at it, and the storage-server tree. */
    @Before
    public void layOut() throws Exception {
        work = tmp.getRoot().toPath();
        Path db2 = work.resolve("db2");
        // COPY_ATTRIBUTES keeps the scripts' execute permissions in the copy.
        Tools.copyTree(Tools.STUBS.resolve("db2"), db2);
        // Tests delete or relink this directory to make TPCDB look absent or broken.
        tpcdb = Files.createDirectories(db2.resolve("databases/TPCDB"));
        director = work.resolve("director");
        Tools.write(director.resolve("lwi/conf/overrides/database.properties"),
                "rcs.dbprovider = DB2Provider\nrcs.dbuser = root\nrcs.DbmsDatabaseAppHome = " + db2 + "\n");
        // storageTree stops any server still running from a previous test and writes this port
        // into the fresh tree's InstallVariable.properties.
        port = Tools.freePort();
        Tools.storageTree(port);
    }

    @After
    public void stop() throws Exception {
        // This acts only when a pid file exists, so tests that never start the server are
        // unaffected.
        Tools.stopServer();
    }

    private Tools.Result check(String tool, String answer, String silent, String force) throws Exception {
        // The environment map is empty, so only the inherited environment applies. A null answer
        // writes nothing, and stdin is closed at once.
        return Tools.run(work, java.util.Map.of(), answer, tool, director.toString(), silent, force);
    }

    private void assertRemoved() {
        // Removal means that both TPCDB and the whole storage-server home are gone.
        assertFalse(Files.exists(tpcdb));
        assertFalse(Files.exists(Tools.TPC_HOME));
    }

    private void assertKept() {
        // Kept means that TPCDB and the tree's version.txt both still exist.
        assertTrue(Files.exists(tpcdb));
        assertTrue(Files.exists(Tools.TPC_HOME.resolve("version.txt")));
    }

    @Test
    public void installCheckAsksThenStopsTheServerAndRemovesDatabaseAndTree() throws Exception {
        // Because the server is running beforehand, the check must log an attempt to kill it, and
        // the port must close within Tools.awaitPort's wait.
        Tools.startServer(port);
        long mark = Tools.size(INSTALL_LOG);
        Tools.Result r = check("CheckInstallRequirements", "y\n", "0", "0");
        assertEquals(0, r.code);
        assertTrue(r.err.startsWith(EXISTING));
        assertRemoved();
        Tools.awaitPort(port, false);
        String log = Tools.logSince(INSTALL_LOG, mark);
        // The appended log must begin with a dd/mm/yyyy hh:mm:ss stamp, then INFO and the class
        // name twice. (?s) lets .* cross line breaks, so the whole appended text can match.
        assertTrue(log, log.matches("(?s)\\d\\d/\\d\\d/\\d{4} \\d\\d:\\d\\d:\\d\\d INFO CheckForExistingTPCDB CheckForExistingTPCDB .*"));
        assertTrue(log.contains("Attempting to kill TPC Server process"));
    }

    @Test
    public void installCheckWithForceRemovesWithoutAsking() throws Exception {
        // With silent and force both set to 1 no answer is needed, and stderr stays empty.
        Tools.Result r = check("CheckInstallRequirements", "", "1", "1");
        assertEquals(0, r.code);
        assertEquals("", r.err);
        assertRemoved();
    }

    @Test
    public void installCheckFailsWhenTheDropFails() throws Exception {
        // Catalogued, but its files are gone: db2 lists TPCDB and cannot drop it.
        Files.delete(tpcdb);
        // The link points at work/gone, which is never created, so the link dangles and the check
        // must exit 1.
        Files.createSymbolicLink(tpcdb, work.resolve("gone"));
        Tools.Result r = check("CheckInstallRequirements", "", "1", "1");
        assertEquals(1, r.code);
        assertTrue(r.err.contains("installation requirements check failed"));
    }

    @Test
    public void installCheckStopsWhenTheAnswerIsNo() throws Exception {
        // Answering n stops the check with exit 2 and leaves the database and the tree in place.
        Tools.Result r = check("CheckInstallRequirements", "n\n", "0", "0");
        assertEquals(2, r.code);
        assertTrue(r.err.contains("so the Storage Control installation has been stopped."));
        assertKept();
    }

    @Test
    public void installCheckInSilentModeNeedsTheForceFlag() throws Exception {
        // Silent mode without force and with no input gives exit 1 and both messages, and nothing
        // is removed.
        Tools.Result r = check("CheckInstallRequirements", null, "1", "0");
        assertEquals(1, r.code);
        assertTrue(r.err.contains("In silent mode it is removed only when the force flag is given."));
        assertTrue(r.err.contains("installation requirements check failed"));
        assertKept();
    }

    @Test
    public void installCheckPassesWithoutTpcdbAndFailsWithoutSettings() throws Exception {
        // With TPCDB deleted the check passes silently and leaves the tree.
        Files.delete(tpcdb);
        Tools.Result none = check("CheckInstallRequirements", null, "0", "0");
        assertEquals(0, none.code);
        assertEquals("", none.err);
        assertTrue(Files.exists(Tools.TPC_HOME.resolve("version.txt")));

        // Once the settings file is gone the check fails even with force given.
        Files.delete(director.resolve("lwi/conf/overrides/database.properties"));
        Tools.Result missing = check("CheckInstallRequirements", null, "0", "1");
        assertEquals(1, missing.code);
        assertTrue(missing.err.contains("installation requirements check failed"));
    }

    @Test
    public void uninstallCheckRemovesOrStopsWithItsOwnMessages() throws Exception {
        // The three outcomes run in sequence over the same layout: the no answer leaves everything
        // in place for the yes answer that follows, and the settings are deleted last.
        Tools.Result no = check("CheckUninstall", "n\n", "0", "0");
        assertEquals(2, no.code);
        assertTrue(no.err.contains("so the Storage Control uninstallation has been stopped."));
        assertKept();

        long mark = Tools.size(UNINSTALL_LOG);
        assertEquals(0, check("CheckUninstall", "y\n", "0", "0").code);
        assertRemoved();
        assertTrue(Tools.logSince(UNINSTALL_LOG, mark).contains("Dropping the existing TPCDB..."));

        Files.delete(director.resolve("lwi/conf/overrides/database.properties"));
        Tools.Result missing = check("CheckUninstall", null, "1", "1");
        assertEquals(1, missing.code);
        assertTrue(missing.err.contains("uninstallation requirements check failed"));
    }
}
