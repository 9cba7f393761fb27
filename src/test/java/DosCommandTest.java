/*
 * Tests DosCommand by running it as a child java process whose PATH puts the scripts in stubs/bin
 * ahead of the inherited path, so the commands each step invokes resolve to those scripts.
 * NET_GROUPS_DIR points those scripts at a groups directory: the assertions treat each group as a
 * directory and each member as a file inside it. Before each test, layOut writes a
 * database.properties under a temporary director home. Each test then runs one step with the
 * director path as its first argument and checks the exit code, the output and the files left
 * behind.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** DosCommand's steps, run through the stand-ins of the Windows commands. */
public class DosCommandTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Path work;
    private Path director;
    private Path groups;
    private Map<String, String> env;

    @Before
    public void layOut() throws Exception {
        work = tmp.getRoot().toPath();
        director = work.resolve("director");
        groups = work.resolve("groups");
        // The stubs are joined to the inherited PATH with ':', so the child still finds java and
        // ordinary commands after the scripts; Tools.command only adds these entries to the
        // child's environment.
        env = Map.of("PATH", Tools.STUBS.resolve("bin") + ":" + System.getenv("PATH"), "NET_GROUPS_DIR", groups.toString());
        // The default settings give addUserGroup a provider, user and password. Any later settings
        // call rewrites the whole file, so none of these keys survive it.
        settings("rcs.dbprovider = DB2Provider\nrcs.dbuser = db2admin\nrcs.dbpassword = UGFzc3cwcmQ5\n");
    }

    private void settings(String text) throws Exception {
        Tools.write(director.resolve("lwi/conf/overrides/database.properties"), text);
    }

    /**
     * The argument list comes out as DosCommand, the director path, then the step name and its own
     * arguments, in that order; no standard input is given.
     */
    private Tools.Result step(String... args) throws Exception {
        String[] all = new String[args.length + 2];
        all[0] = "DosCommand";
        all[1] = director.toString();
        System.arraycopy(args, 0, all, 2, args.length);
        return Tools.run(work, env, null, all);
    }

    @Test
    public void addUserGroupCreatesTheGroupWithBothUsers() throws Exception {
        // The group directory must hold a member file for the configured user and one for the
        // account running the test.
        assertEquals(0, step("addUserGroup").code);
        assertTrue(Files.exists(groups.resolve("TPCAdmin/db2admin")));
        assertTrue(Files.exists(groups.resolve("TPCAdmin").resolve(System.getProperty("user.name"))));
        // A second run over an existing group and existing members must still exit 0.
        assertEquals(0, step("addUserGroup").code);
    }

    @Test
    public void addUserGroupRefusesAnUnsafeDbUser() throws Exception {
        // With a semicolon in the user name the step exits 1, and the current user is never added
        // to the group.
        settings("rcs.dbuser = db2admin;reboot\n");
        assertEquals(1, step("addUserGroup").code);
        assertFalse(Files.exists(groups.resolve("TPCAdmin").resolve(System.getProperty("user.name"))));
    }

    @Test
    public void removeGroupDeletesTheGroupOrSaysItFailed() throws Exception {
        Files.createDirectories(groups.resolve("TPCAdmin"));
        // The group exists beforehand, so the first removal exits 0 and deletes its directory.
        Tools.Result removed = step("removeGroup");
        assertEquals(0, removed.code);
        assertFalse(Files.exists(groups.resolve("TPCAdmin")));
        // The group is already gone, so the second removal must exit 1 and print exactly this line
        // on stderr.
        Tools.Result failed = step("removeGroup");
        assertEquals(1, failed.code);
        assertEquals("The TPCAdmin user group could not be removed.\n", failed.err);
    }

    @Test
    public void isManagedDb2OnlyForTrue() throws Exception {
        // Only TRUE is asserted to give 0; the value "yes" and a file without the key both give 1.
        settings("rcs.ManagedDB2 = TRUE\n");
        assertEquals(0, step("isManagedDB2").code);
        settings("rcs.ManagedDB2 = yes\n");
        assertEquals(1, step("isManagedDB2").code);
        settings("rcs.dbuser = db2admin\n");
        assertEquals(1, step("isManagedDB2").code);
    }

    @Test
    public void etpcInstallRunsTheInstallerWithTheResponseFile() throws Exception {
        Path db2 = Files.createDirectories(work.resolve("db2"));
        // The backslashes make this a single file named db2\bin\db2cmd.exe directly in work, not a
        // nested path; it links to the db2cmd.exe script under stubs.
        Files.createSymbolicLink(work.resolve("db2\\bin\\db2cmd.exe"), Tools.STUBS.resolve("db2/bin/db2cmd.exe"));
        settings("rcs.dbprovider = DB2Provider\nrcs.dbuser = db2admin\nrcs.dbpassword = UGFzc3cwcmQ5\nrcs.DbmsDatabaseAppHome = " + db2 + "\n");
        // No setupISPC.iss exists yet, so the step exits 1 and its log says the options file can't
        // be read.
        assertEquals(1, step("eTPCInstall").code);
        assertTrue(Tools.read(work.resolve("logeTPC.txt")).contains("cannot read the options file"));

        // ETPCInstall writes setupISPC.iss into work, the directory both tools run in, so the
        // repeated step succeeds and logs the user line from it.
        assertEquals(0, Tools.run(work, "ETPCInstall", director.toString()).code);
        assertEquals(0, step("eTPCInstall").code);
        assertTrue(Tools.read(work.resolve("logeTPC.txt")).contains("\nvarDBAdmUsr=db2admin\n"));
    }

    @Test
    public void etpcInstallRefusesAnUnsafeDb2Home() throws Exception {
        // An ampersand after the home path makes the step exit 1 without writing any log.
        settings("rcs.DbmsDatabaseAppHome = " + work.resolve("db2") + "&reboot\n");
        // A response file is present, so the refusal comes from the unsafe home value and not from
        // a missing file.
        Files.write(work.resolve("setupISPC.iss"), "-V varDBPort=1\n".getBytes());
        assertEquals(1, step("eTPCInstall").code);
        assertFalse(Files.exists(work.resolve("logeTPC.txt")));
    }

    @Test
    public void installStatusAndAdminCheckReadTheStatusFile() throws Exception {
        Path status = director.resolve("log/install/installeTPC.status");
        // The same status file drives both steps: InstallStatus=0 gives exit 0 from each, and
        // InstallStatus=3 gives exit 1 from each.
        Tools.write(status, "InstallStatus=0\n");
        assertEquals(0, step("getInstallStatus").code);
        assertEquals(0, step("isRunningAsAdmin").code);
        Tools.write(status, "InstallStatus=3\n");
        assertEquals(1, step("getInstallStatus").code);
        assertEquals(1, step("isRunningAsAdmin").code);
    }

    @Test
    public void getLocalHostNamePrintsThisHostsAddress() throws Exception {
        Tools.Result r = step("getLocalHostName");
        assertEquals(0, r.code);
        // The expected output is this host's address as Java resolves it, followed by a newline.
        assertEquals(InetAddress.getLocalHost().getHostAddress() + "\n", r.out);
    }

    @Test
    public void seteTpcLoggingLevelCopiesTheDirectorLevel() throws Exception {
        // The director's level WARNING must replace srm.level=info in the storage home's
        // DataStore.properties, written in lower case.
        Tools.write(director.resolve("lwi/conf/overrides/logging.properties"), ".level=WARNING\n");
        Path store = Tools.write(work.resolve("etpc/device/conf/DataStore.properties"), "srm.level=info\n");
        assertEquals(0, step("seteTPCLoggingLevel", work.resolve("etpc").toString()).code);
        assertTrue(Tools.read(store).contains("srm.level=warning\n"));
    }

    @Test
    public void unknownStepsAndMissingArgumentsFail() throws Exception {
        // An unknown step name exits 1, and so does a run whose only argument is the director
        // path.
        assertEquals(1, step("formatDisk").code);
        assertEquals(1, Tools.run(work, "DosCommand", director.toString()).code);
    }
}
