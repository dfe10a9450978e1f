package cn.bravenex.api.rpc;

public class CeConnectionUtils {

    private static volatile CeConnection con = null;

    private CeConnectionUtils() {

    }

    /**
     * Synchronized lazy creation: at most one CeConnection exists per class loader. Every caller
     * waits while the first one is built, for up to the reply timeout.
     */
    public static synchronized CeConnection getConnection() {
        if (con == null) {
            con = new CeConnection();
        }
        return con;
    }

}
