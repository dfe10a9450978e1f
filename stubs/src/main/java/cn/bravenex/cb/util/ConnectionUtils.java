package cn.bravenex.cb.util;

import cn.bravenex.jbcc.Connection;

/**
 * Stand-in for the maker's library (not available here): the JVM's one chain connection, with
 * the configured connection account.
 */
public class ConnectionUtils {

    private static Connection connection;

    private ConnectionUtils() {
    }

    public static synchronized Connection getConnection() {
        if (connection == null) {
            connection = new Connection(TdcbConfig.getInstance().getConnectionAccount());
        }
        return connection;
    }

}
