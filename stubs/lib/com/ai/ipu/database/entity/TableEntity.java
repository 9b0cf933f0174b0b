package com.ai.ipu.database.entity;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's table metadata, which cannot be had: the columns by UPPER-CASE name.
 */
public class TableEntity {
    private final Map<String, ColumnEntity> columns = new HashMap<>();

    public Map<String, ColumnEntity> getColumns() {
        return columns;
    }
}
