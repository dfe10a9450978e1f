package cn.bravenex.api.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.Properties;

/**
 * Settings from system.properties on the class path. A JVM system property of the same key wins
 * over the file.
 */
public class SystemConfig {

    /**
     * The file is read once, when the class loads. A read failure there makes the class unusable
     * for the rest of the JVM.
     */
    private static final SystemConfig INSTANCE = new SystemConfig();

    private final Properties properties = new Properties();

    private SystemConfig() {
        try (InputStream in = SystemConfig.class.getClassLoader()
            .getResourceAsStream("system.properties")) {
            // When the file is missing, the properties stay empty and only JVM system properties
            // give values.
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static SystemConfig getInstance() {
        return INSTANCE;
    }

    private String get(String key) {
        // The system property is looked up on every call, so System.setProperty takes effect
        // without a reload.
        return System.getProperty(key, properties.getProperty(key));
    }

    /**
     * The CE node addresses, comma separated in the setting.
     */
    public String[] getCeIpTables() {
        // Spaces around entries are dropped: "a, b" gives ["a", "b"].
        return Arrays.stream(get("ce.iptables").split(",")).map(String::trim)
            .toArray(String[]::new);
    }

    /**
     * How long, in ms, to wait for the CE nodes' replies, and at most for all of them to connect.
     */
    public long getTimeout() {
        // An unset or non-numeric value throws NumberFormatException.
        return Long.parseLong(get("ce.timeout"));
    }

    public String getSuperAddress() {
        return get("super.address");
    }

    public String getSuperPassword() {
        return get("super.password");
    }

}
