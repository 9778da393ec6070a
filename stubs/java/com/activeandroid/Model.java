// A stand-in for the ORM library's Model, written from the app's callers.
package com.activeandroid;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.activeandroid.content.ContentProvider;

/**
 * A row of its class's table. Subclasses need a public no-arg constructor to be loaded. Saves and
 * deletes notify {@link ContentProvider#createUri(Class, Long)} of the row.
 */
public abstract class Model {
    /**
     * The row id, null until saved or loaded.
     */
    Long mId;

    public Long getId() {
        return mId;
    }

    /**
     * Inserts the row, or replaces the row with this id, and returns the id.
     */
    public Long save() {
        TableInfo table = TableInfo.of(getClass());
        long id = ActiveAndroid.getDatabase(table).insertWithOnConflict(table.name, null,
                table.toValues(this), SQLiteDatabase.CONFLICT_REPLACE);
        if (id == -1) throw new SQLException("Saving a row of " + table.name + " failed");
        mId = id;
        notifyChange();
        return mId;
    }

    /**
     * Deletes the row. The object keeps its id, so it still equals other copies of the row.
     */
    public void delete() {
        TableInfo table = TableInfo.of(getClass());
        ActiveAndroid.getDatabase(table).delete(table.name, table.idName + " = ?",
                new String[]{String.valueOf(mId)});
        notifyChange();
    }

    private void notifyChange() {
        ActiveAndroid.getContext().getContentResolver()
                .notifyChange(ContentProvider.createUri(getClass(), mId), null);
    }

    /**
     * Equal when both are the same row of the same table. Unsaved objects equal only themselves.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Model) || mId == null) return false;
        Model other = (Model) obj;
        return mId.equals(other.mId)
                && TableInfo.of(getClass()).name.equals(TableInfo.of(other.getClass()).name);
    }

    @Override
    public int hashCode() {
        return mId == null ? super.hashCode() : 31 * TableInfo.of(getClass()).name.hashCode() + mId.hashCode();
    }
}
