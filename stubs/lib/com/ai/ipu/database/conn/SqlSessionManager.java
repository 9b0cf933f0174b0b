package com.ai.ipu.database.conn;

import com.ai.ipu.basic.file.PropertiesHelper;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's session manager, which cannot be had: one open JDBC connection per thread and
 * connection name, auto-commit off, from the name's url, user and password in database.properties.
 */
public final class SqlSessionManager {
    private static final ThreadLocal<Map<String, Connection>> CONNECTIONS = ThreadLocal.withInitial(HashMap::new);

    private SqlSessionManager() {
    }

    public static Connection getConnection(String connName) throws IOException, SQLException {
        Connection conn = CONNECTIONS.get().get(connName);
        if (conn == null) {
            conn = openConnection(connName);
            conn.setAutoCommit(false);
            CONNECTIONS.get().put(connName, conn);
        }
        return conn;
    }

    /**
     * Opens a new connection from the name's settings, which the caller owns.
     */
    public static Connection openConnection(String connName) throws IOException, SQLException {
        PropertiesHelper config = new PropertiesHelper("database.properties");
        return DriverManager.getConnection((String) config.get(connName + ".url"),
                (String) config.get(connName + ".user"), (String) config.get(connName + ".password"));
    }

    public static void commitAll() throws SQLException {
        for (Connection conn : CONNECTIONS.get().values()) {
            conn.commit();
        }
    }

    public static void rollbackAll() {
        for (Connection conn : CONNECTIONS.get().values()) {
            try {
                conn.rollback();
            } catch (SQLException e) {
                // 回滚失败时继续回滚其余连接
            }
        }
    }
}
