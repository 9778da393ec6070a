// A stand-in for the ORM library's From, written from the app's callers.
package com.activeandroid.query;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * One SELECT on a model's table, built in place: each call changes this object and returns it.
 * Arguments are bound as the columns store them (Boolean as 0/1, Date as millis).
 */
public final class From {
    private final TableInfo mTable;
    private final String mColumns;
    private final StringBuilder mWhere = new StringBuilder();
    private final List<Object> mArgs = new ArrayList<>();
    private String mOrderBy;

    From(TableInfo table, String columns) {
        mTable = table;
        mColumns = columns;
    }

    /**
     * Same as {@link #and}: the first condition starts the WHERE clause.
     */
    public From where(String clause, Object... args) {
        return and(clause, args);
    }

    public From and(String clause, Object... args) {
        return append(" AND ", clause, args);
    }

    public From or(String clause, Object... args) {
        return append(" OR ", clause, args);
    }

    private From append(String operator, String clause, Object[] args) {
        if (mWhere.length() > 0) mWhere.append(operator);
        mWhere.append(clause);
        Collections.addAll(mArgs, args);
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public <T extends Model> List<T> execute() {
        return load(mColumns, "");
    }

    /**
     * The first row, or null.
     */
    public <T extends Model> T executeSingle() {
        List<T> models = load(mColumns, " LIMIT 1");
        return models.isEmpty() ? null : models.get(0);
    }

    public int count() {
        try (Cursor cursor = query("COUNT(*)", "")) {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        }
    }

    private <T extends Model> List<T> load(String columns, String limit) {
        List<T> models = new ArrayList<>();
        try (Cursor cursor = query(columns, limit)) {
            while (cursor.moveToNext()) {
                // Each row becomes a new object here, whereas the library reuses an object it
                // already caches for the same table and id.
                T model = mTable.load(cursor);
                if (model != null) models.add(model);
            }
        }
        return models;
    }

    private Cursor query(String columns, String limit) {
        String sql = "SELECT " + columns + " FROM " + mTable.name
                + (mWhere.length() > 0 ? " WHERE " + mWhere : "")
                + (mOrderBy != null ? " ORDER BY " + mOrderBy : "") + limit;
        return ActiveAndroid.getDatabase(mTable).rawQueryWithFactory((db, driver, editTable, query) -> {
            for (int i = 0; i < mArgs.size(); i++) {
                Object value = TableInfo.toSqlValue(mArgs.get(i));
                if (value == null) {
                    query.bindNull(i + 1);
                } else if (value instanceof Long) {
                    // Long values are bound as integers here, whereas the library passes every
                    // argument to rawQuery as a string.
                    query.bindLong(i + 1, (Long) value);
                } else {
                    query.bindString(i + 1, (String) value);
                }
            }
            return new SQLiteCursor(driver, editTable, query);
        }, sql, null, null);
    }
}
