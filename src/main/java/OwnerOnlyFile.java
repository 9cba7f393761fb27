import java.io.File;
import java.io.IOException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;

/**
 * Creates an empty file for a password that only its owner may read or write (where the file
 * system has POSIX permissions). A file of that name is replaced, since others may read it.
 */
class OwnerOnlyFile {

    static File create(String name) throws IOException {
        Path path = Paths.get(name);
        Files.deleteIfExists(path);
        if (FileSystems.getDefault().supportedFileAttributeViews().contains("posix")) {
            Files.createFile(path, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------")));
        } else {
            Files.createFile(path);
        }
        return path.toFile();
    }
}
