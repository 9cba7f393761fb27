/*
 * Runs tools that need no running server, each as its own java process in a temporary folder, and
 * checks their exit codes, printed output and the files they write. directorWith builds a director
 * home whose database.properties holds a provider, a user, the stored password and a port.
 * storageHome builds a storage home whose tsnmdbparms.properties holds a password encrypted with
 * SRMCrypto, optionally with a version.txt. Files that carry passwords are checked for rw-------
 * permissions.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.tivoli.itsrm.tools.eTPCinstaller.SRMCrypto;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Properties;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The tools that need no server: each run as its users run it. */
public class StandaloneToolsTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The stored form of "Passw0rd9": Base64 of the password. */
    private static final String STORED = "UGFzc3cwcmQ5";

    private Path work() {
        return tmp.getRoot().toPath();
    }

    /** Files that hold a password are readable by their owner alone. */
    private void assertOwnerOnly(String name) throws Exception {
        // This needs a file system with POSIX attributes; without one, getPosixFilePermissions
        // throws UnsupportedOperationException.
        assertEquals("rw-------", PosixFilePermissions.toString(Files.getPosixFilePermissions(work().resolve(name))));
    }

    private Path directorWith(String provider) throws Exception {
        // Every call writes to the same director path, so a later call replaces the provider set
        // by an earlier one.
        Path home = work().resolve("director");
        Tools.write(home.resolve("lwi/conf/overrides/database.properties"),
                "rcs.dbprovider = " + provider + "\nrcs.dbuser = db2admin\nrcs.dbpassword = " + STORED + "\nrcs.dbport = 50001\n");
        return home;
    }

    @Test
    public void etpcInstallWritesTheResponseFileWithTheReEncryptedPassword() throws Exception {
        Tools.Result r = Tools.run(work(), "ETPCInstall", directorWith("DB2Provider").toString());
        assertEquals(0, r.code);
        String iss = Tools.read(work().resolve("setupISPC.iss"));
        assertTrue(iss.contains("-V varDBAdmUsr=db2admin\n"));
        assertTrue(iss.contains("-V varDBPort=50001\n"));
        // (?s) lets the pattern span the whole file, so replaceAll leaves only the captured run of
        // non-space characters after -V varDBAdmPW=.
        String encrypted = iss.replaceAll("(?s).*-V varDBAdmPW=(\\S*).*", "$1");
        // The padding '=' is written as the entity &#61;, so the value ends with two entities and
        // contains no bare '='.
        assertTrue(encrypted.endsWith("&#61;&#61;"));
        assertFalse(encrypted.contains("="));
        // Putting '=' back must let SRMCrypto.decrypt recover the plain password.
        assertEquals("Passw0rd9", SRMCrypto.decrypt(encrypted.replace("&#61;", "=")));
        // encpfile keeps the stored form exactly as it appears in the settings; trim drops the
        // line end.
        assertEquals(STORED, Tools.read(work().resolve("encpfile")).trim());
        assertOwnerOnly("encpfile");
        assertOwnerOnly("setupISPC.iss");
    }

    @Test
    public void etpcInstallRefusesOtherProvidersAndMissingSettings() throws Exception {
        // A provider other than DB2Provider exits 1, and a director with no settings exits 10.
        // Neither run writes the response file.
        assertEquals(1, Tools.run(work(), "ETPCInstall", directorWith("DerbyProvider").toString()).code);
        assertEquals(10, Tools.run(work(), "ETPCInstall", work().resolve("nowhere").toString()).code);
        assertFalse(Files.exists(work().resolve("setupISPC.iss")));
    }

    @Test
    public void passwordToolsDecodeEncryptAndDecrypt() throws Exception {
        // The three tools form a round trip: DecrDbPasswd decodes the stored form, EncDirDbPasswd
        // encrypts it in the &#61; style, and DecrTPCDbPasswd gets back the same plain text.
        assertEquals("Passw0rd9\n", Tools.run(work(), "DecrDbPasswd", STORED).out);
        String encrypted = Tools.run(work(), "EncDirDbPasswd", STORED).out.trim();
        assertTrue(encrypted.endsWith("&#61;&#61;"));
        assertEquals("Passw0rd9\n", Tools.run(work(), "DecrTPCDbPasswd", encrypted).out);
    }

    @Test
    public void passwordToolsReportInputTheyCannotRead() throws Exception {
        // '*' is not a Base64 character, so EncDirDbPasswd prints the exception on stdout, then
        // INVALID.
        Tools.Result enc = Tools.run(work(), "EncDirDbPasswd", "not*base64");
        assertTrue(enc.out.startsWith("Exception in main: "));
        assertTrue(enc.out.endsWith("\nINVALID\n"));
        // This is the stored form repeated three times. Decrypting it throws, yet the tool exits 0
        // and reports the exception on stdout.
        Tools.Result dec = Tools.run(work(), "DecrTPCDbPasswd", "UGOby3izjfN2LUPjp9dumaX7AZPtl3evsfP3");
        assertEquals(0, dec.code);
        assertTrue(dec.out.startsWith("Exception in DecrTPCDbPasswd: "));
    }

    @Test
    public void getPropertyPrintsTheSystemPropertyAndNeedsAName() throws Exception {
        // The -D option comes before the class name, so it becomes a JVM system property. With no
        // property name the tool exits 245.
        assertEquals("blue\n", Tools.run(work(), "-Dsc.colour=blue", "GetProperty", "sc.colour").out);
        assertEquals(245, Tools.run(work(), "GetProperty").code);
    }

    @Test
    public void checkSpaceComparesTotalWithRequired() throws Exception {
        // Equal values pass with 0; a total one below the required value gives 255.
        assertEquals(0, Tools.run(work(), "CheckSpace", "500", "500").code);
        assertEquals(255, Tools.run(work(), "CheckSpace", "499", "500").code);
    }

    @Test
    public void checkDbPropertiesRejectsRemoteAndNonDb2() throws Exception {
        // A REMOTE location or the type ORACLE gives 2, while DB2UDB with LOCAL gives 0.
        assertEquals(2, Tools.run(work(), "CheckDBProperties", "-c", "DB2", "-l", "REMOTE").code);
        assertEquals(2, Tools.run(work(), "CheckDBProperties", "-c", "ORACLE").code);
        assertEquals(0, Tools.run(work(), "CheckDBProperties", "-c", "DB2UDB", "-l", "LOCAL").code);
    }

    @Test
    public void displayMessageFillsInItsValues() throws Exception {
        Tools.Result r = Tools.run(work(), "DisplayMessage", "INVALID_ARGUMENT", "-x");
        // The value -x is filled into the INVALID_ARGUMENT message, which is printed on stderr.
        assertEquals("Invalid argument: -x\n", r.err);
    }

    private Path storageHome(boolean installed) throws Exception {
        Path home = work().resolve("tpc");
        Tools.write(home.resolve("device/conf/tsnmdbparms.properties"),
                "tivoli.sanmgmt.jdbc.dbUser=root\ntivoli.sanmgmt.jdbc.dbPassword=" + SRMCrypto.encrypt("old pass") + "\n");
        // SCMigrateDB writes its option files only when version.txt exists.
        if (installed) {
            Tools.write(home.resolve("version.txt"), "5.1\n");
        }
        return home;
    }

    private Tools.Result migrate(Path director, Path storage) throws Exception {
        // The -D options name the backup directory and the two option files as system properties
        // of the child JVM.
        return Tools.run(work(), "-DBACKUPDIR=" + work().resolve("backup"), "-DBACKUPFILE=" + work().resolve("b.opt"),
                "-DRESTOREFILE=" + work().resolve("r.opt"), "SCMigrateDB", director.toString(), storage.toString());
    }

    @Test
    public void scMigrateDbWritesTheBackupAndRestoreOptions() throws Exception {
        // The backup options take the storage home's old user and decrypted password; the restore
        // options take the director's user and password.
        assertEquals(0, migrate(directorWith("DB2Provider"), storageHome(true)).code);
        Properties backup = Tools.load(work().resolve("b.opt"));
        assertEquals("backup", backup.getProperty("MIGRATION_OPERATION"));
        assertEquals("root", backup.getProperty("DB_USER"));
        assertEquals("old pass", backup.getProperty("DB_PASSWORD"));
        assertEquals("/root/sqllib/bin", backup.getProperty("DB2_BIN_PATH"));
        assertEquals(work().resolve("backup") + "/backup.info", backup.getProperty("MIGRATE_INFO_FILE"));
        Properties restore = Tools.load(work().resolve("r.opt"));
        assertEquals("restore", restore.getProperty("MIGRATION_OPERATION"));
        assertEquals("db2admin", restore.getProperty("DB_USER"));
        assertEquals("Passw0rd9", restore.getProperty("DB_PASSWORD"));
        assertOwnerOnly("b.opt");
        assertOwnerOnly("r.opt");
    }

    @Test
    public void scMigrateDbDoesNothingWithoutAnInstalledDb2Configuration() throws Exception {
        // A home without version.txt, or a provider other than DB2Provider, still exits 0 but
        // writes neither option file.
        assertEquals(0, migrate(directorWith("DB2Provider"), storageHome(false)).code);
        assertEquals(0, migrate(directorWith("DerbyProvider"), storageHome(true)).code);
        assertFalse(Files.exists(work().resolve("b.opt")));
        assertFalse(Files.exists(work().resolve("r.opt")));
        // Without the storage home argument the tool exits 255 and prints nothing on stderr.
        Tools.Result r = Tools.run(work(), "SCMigrateDB", directorWith("DB2Provider").toString());
        assertEquals(255, r.code);
        assertEquals("", r.err);
    }
}
