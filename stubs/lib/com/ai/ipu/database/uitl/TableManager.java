package com.ai.ipu.database.uitl;

import com.ai.ipu.database.conn.SqlSessionManager;
import com.ai.ipu.database.entity.ColumnEntity;
import com.ai.ipu.database.entity.TableEntity;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Stand-in for the maker's table reader, which cannot be had: reads a table's columns from JDBC metadata.
 */
public final class TableManager {
    private TableManager() {
    }

    public static TableEntity takeTableEntity(String connName, String tableName) throws IOException, SQLException {
        TableEntity tableEntity = new TableEntity();
        Connection conn = SqlSessionManager.getConnection(connName);
        try (ResultSet rs = conn.getMetaData().getColumns(conn.getCatalog(), null, tableName, null)) {
            while (rs.next()) {
                tableEntity.getColumns().put(rs.getString("COLUMN_NAME").toUpperCase(),
                        new ColumnEntity(rs.getInt("DATA_TYPE"), rs.getInt("COLUMN_SIZE")));
            }
        }
        return tableEntity;
    }
}
