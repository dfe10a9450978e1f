package cn.bravenex.cb.util;

import java.nio.file.Paths;

/**
 * Stand-in for the maker's library (not available here).
 */
public class AddressUtils {

    private AddressUtils() {
    }

    /**
     * An account's keystore file in the configured account keystore folder.
     */
    public static String getKsFilePath(String address) {
        return Paths.get(TdcbConfig.getInstance().getAccountKsPath(), address + ".keystore")
            .toString();
    }

}
