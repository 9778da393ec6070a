// Part of a stand-in for the ORM library, written from the app's callers: how a model class maps
// to its table.
package com.activeandroid;

import android.content.ContentValues;
import android.database.Cursor;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The table of a model class, read from its {@link Table} and {@link Column} annotations. Strings
 * are TEXT; Boolean (0/1), Integer, Long and Date (millis) fields, boxed or primitive, are
 * INTEGER.
 */
public final class TableInfo {
    private static final Map<Class<?>, TableInfo> CACHE = new ConcurrentHashMap<>();

    public final String name;
    final String idName;
    final String createSql;
    private final Class<? extends Model> mType;
    private final Map<String, Field> mColumns = new LinkedHashMap<>();

    public static TableInfo of(Class<? extends Model> type) {
        TableInfo table = CACHE.get(type);
        if (table == null) {
            table = new TableInfo(type);
            CACHE.put(type, table);
        }
        return table;
    }

    private TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        mType = type;
        name = table.name();
        idName = table.id();
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                .append(" (").append(idName).append(" INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column == null) continue;
                String columnName = column.name().isEmpty() ? field.getName() : column.name();
                field.setAccessible(true);
                mColumns.put(columnName, field);
                sql.append(", ").append(columnName)
                        .append(field.getType() == String.class ? " TEXT" : " INTEGER");
                if (column.unique()) {
                    sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict());
                }
            }
        }
        createSql = sql.append(')').toString();
    }

    /**
     * A value as SQLite stores it: a Long, a String or null.
     */
    public static Object toSqlValue(Object value) {
        if (value == null || value instanceof String || value instanceof Long) return value;
        if (value instanceof Boolean) return (Boolean) value ? 1L : 0L;
        if (value instanceof Date) return ((Date) value).getTime();
        if (value instanceof Integer) return ((Integer) value).longValue();
        // Any other type throws here, while the library can also store Float, Double, byte arrays,
        // enums and references to other models.
        throw new IllegalArgumentException("Unsupported value type " + value.getClass());
    }

    ContentValues toValues(Model model) {
        ContentValues values = new ContentValues();
        if (model.mId != null) values.put(idName, model.mId);
        try {
            for (Map.Entry<String, Field> column : mColumns.entrySet()) {
                Object value = toSqlValue(column.getValue().get(model));
                if (value == null) {
                    values.putNull(column.getKey());
                } else if (value instanceof Long) {
                    values.put(column.getKey(), (Long) value);
                } else {
                    values.put(column.getKey(), (String) value);
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return values;
    }

    /**
     * A model from the cursor's current row, filling the fields of the columns it holds (others
     * keep the no-arg constructor's values). Returns null for a row whose id is NULL, as an
     * aggregate over no rows gives.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> T load(Cursor cursor) {
        int idIndex = cursor.getColumnIndex(idName);
        if (idIndex >= 0 && cursor.isNull(idIndex)) return null;
        try {
            Model model = mType.getDeclaredConstructor().newInstance();
            if (idIndex >= 0) model.mId = cursor.getLong(idIndex);
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                Field field = mColumns.get(cursor.getColumnName(i));
                if (field == null) continue;
                Class<?> type = field.getType();
                if (cursor.isNull(i)) {
                    if (!type.isPrimitive()) field.set(model, null);
                } else if (type == String.class) {
                    field.set(model, cursor.getString(i));
                } else if (type == Boolean.class || type == boolean.class) {
                    field.set(model, cursor.getLong(i) != 0);
                } else if (type == Integer.class || type == int.class) {
                    field.set(model, cursor.getInt(i));
                } else if (type == Long.class || type == long.class) {
                    field.set(model, cursor.getLong(i));
                } else if (type == Date.class) {
                    field.set(model, new Date(cursor.getLong(i)));
                } else {
                    throw new IllegalArgumentException("Unsupported column type " + type);
                }
            }
            return (T) model;
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
