// A stand-in for the ORM library's Select, written from the app's callers.
package com.activeandroid.query;

import android.text.TextUtils;

import com.activeandroid.Model;
import com.activeandroid.TableInfo;

/**
 * Selects the given columns (result columns such as "MAX(updated)" allowed), or all of them.
 */
public final class Select {
    private final String mColumns;

    public Select(String... columns) {
        mColumns = columns.length == 0 ? "*" : TextUtils.join(", ", columns);
    }

    public From from(Class<? extends Model> type) {
        return new From(TableInfo.of(type), mColumns);
    }
}
