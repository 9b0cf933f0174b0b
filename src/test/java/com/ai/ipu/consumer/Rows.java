package com.ai.ipu.consumer;

import com.ai.ipu.consumer.config.CommonConfig;
import com.ai.ipu.database.conn.SqlSessionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads rows back, as strings, on a connection of its own to the configured data source.
 */
final class Rows {
    private Rows() {
    }

    static List<List<String>> of(String sql, Object... params) throws Exception {
        try (Connection conn = SqlSessionManager.openConnection(CommonConfig.getDataSource());
                PreparedStatement statement = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                statement.setObject(i + 1, params[i]);
            }
            List<List<String>> rows = new ArrayList<>();
            try (ResultSet rs = statement.executeQuery()) {
                while (rs.next()) {
                    List<String> row = new ArrayList<>();
                    for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                        row.add(rs.getString(i));
                    }
                    rows.add(row);
                }
            }
            return rows;
        }
    }

    /**
     * Waits for the rows of a message that a consumer stores; the test's timeout bounds the wait.
     */
    static List<List<String>> await(String sql, Object... params) throws Exception {
        List<List<String>> rows;
        while ((rows = of(sql, params)).isEmpty()) {
            Thread.sleep(200);
        }
        return rows;
    }
}
