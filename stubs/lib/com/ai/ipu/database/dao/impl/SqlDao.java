package com.ai.ipu.database.dao.impl;

import com.ai.ipu.database.conn.SqlSessionManager;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the maker's DAO, which cannot be had: runs SQL whose values are #{name} placeholders, each
 * bound as a JDBC parameter from the map.
 */
public class SqlDao {
    private static final Pattern PLACEHOLDER = Pattern.compile("#\\{\\s*([^}\\s]+)\\s*}");

    private final String connName;

    public SqlDao(String connName) {
        this.connName = connName;
    }

    public int executeUpdate(String sql, Map<String, Object> param) throws IOException, SQLException {
        List<Object> values = new ArrayList<>();
        Matcher matcher = PLACEHOLDER.matcher(sql);
        while (matcher.find()) {
            values.add(param.get(matcher.group(1)));
        }
        try (PreparedStatement statement = SqlSessionManager.getConnection(connName)
                .prepareStatement(matcher.replaceAll("?"))) {
            for (int i = 0; i < values.size(); i++) {
                statement.setObject(i + 1, values.get(i));
            }
            return statement.executeUpdate();
        }
    }
}
