package cn.bravenex.cb.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Stand-in for the maker's library (not available here): text kept as the Base64 of its gzip.
 */
public class ZipUtils {

    private ZipUtils() {
    }

    public static String gZip(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (GZIPOutputStream gzip = new GZIPOutputStream(out)) {
            gzip.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }

    public static String gUnzip(String zipped) throws IOException {
        try (GZIPInputStream gzip = new GZIPInputStream(
            new ByteArrayInputStream(Base64.getDecoder().decode(zipped)))) {
            return new String(gzip.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            throw new IOException("Not a zipped text.", e);
        }
    }

}
