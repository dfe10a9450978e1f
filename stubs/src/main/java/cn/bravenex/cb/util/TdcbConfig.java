package cn.bravenex.cb.util;

import cn.bravenex.cipher.Cipher;
import cn.bravenex.cipher.Key;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Properties;

/**
 * Stand-in for the maker's library (not available here): the settings in tdcb.properties on the
 * class path.
 */
public class TdcbConfig {

    private static final TdcbConfig INSTANCE = new TdcbConfig();

    private final Properties properties = new Properties();

    private TdcbConfig() {
        try (InputStream in = TdcbConfig.class.getClassLoader()
            .getResourceAsStream("tdcb.properties")) {
            if (in != null) {
                properties.load(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static TdcbConfig getInstance() {
        return INSTANCE;
    }

    public String getConnectionToken() {
        return properties.getProperty("connection.token");
    }

    public int getCePort() {
        return Integer.parseInt(properties.getProperty("ce.port"));
    }

    public Cipher getCipher() {
        return new Cipher(Cipher.Type.valueOf(properties.getProperty("cipher")));
    }

    public Key getKey() {
        return new Key(properties.getProperty("key"));
    }

    public String getAccountKsPath() {
        return properties.getProperty("account.ks.path");
    }

    public String getConnectionAccount() {
        return properties.getProperty("connection.account");
    }

}
