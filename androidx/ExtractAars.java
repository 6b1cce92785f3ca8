/*
 * Flattens the classes of the AARs in the folder args[0] into the folder args[1]. Each AAR is
 * opened as a zip, and its embedded jars are read as nested zip streams without being unpacked to
 * disk. Every file entry is then written to the same relative path under args[1].
 */
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/** Copies the classes of each AAR in args[0] (its classes.jar and libs/*.jar) into the folder args[1]. */
public class ExtractAars {
    public static void main(String[] args) throws Exception {
        Path out = Path.of(args[1]);
        for (File aar : new File(args[0]).listFiles((dir, name) -> name.endsWith(".aar"))) {
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry jar : zip.stream().toList()) {
                    String name = jar.getName();
                    if (!name.equals("classes.jar") && !(name.startsWith("libs/") && name.endsWith(".jar"))) continue;
                    try (ZipInputStream classes = new ZipInputStream(zip.getInputStream(jar))) {
                        for (ZipEntry entry; (entry = classes.getNextEntry()) != null; ) {
                            if (entry.isDirectory() || entry.getName().equals("META-INF/MANIFEST.MF")) continue;
                            Path target = out.resolve(entry.getName());
                            Files.createDirectories(target.getParent());
                            // Files.copy reads only up to the end of the current entry. When two
                            // jars hold the same path, the later one overwrites the earlier.
                            Files.copy(classes, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                }
            }
        }
    }
}
