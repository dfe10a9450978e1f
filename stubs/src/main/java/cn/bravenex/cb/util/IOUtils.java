package cn.bravenex.cb.util;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;

/**
 * Stand-in for the maker's library (not available here): files carried as Base64 text.
 */
public class IOUtils {

    private IOUtils() {
    }

    /**
     * The Base64 of the file's bytes, or null when there is no such file.
     */
    public static String getBytes(String path) {
        Path file = Paths.get(path);
        if (!Files.isRegularFile(file)) {
            return null;
        }
        try {
            return Base64.getEncoder().encodeToString(Files.readAllBytes(file));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Writes the bytes of the Base64 content to path, making dir first.
     */
    public static void generateFile(String content, String dir, String path) {
        try {
            Files.createDirectories(Paths.get(dir));
            Files.write(Paths.get(path), Base64.getDecoder().decode(content));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

}
