package com.ai.ipu.database.entity;

/**
 * Stand-in for the maker's column metadata, which cannot be had: a column's java.sql.Types type and size.
 */
public class ColumnEntity {
    private final int type;
    private final int size;

    public ColumnEntity(int type, int size) {
        this.type = type;
        this.size = size;
    }

    public int getType() {
        return type;
    }

    public int getSize() {
        return size;
    }
}
