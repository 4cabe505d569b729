// Stand-in for LitePal (org.litepal), which no registry here serves. It has only the members the
// app calls, over Android's own SQLite.
package org.litepal;

import android.content.ContentValues;

import java.lang.reflect.Field;

/**
 * Base class of the models. A model that was never saved has id 0.
 */
public class LitePalSupport {
    long id;

    /**
     * Inserts the row when id is 0, otherwise updates the row with this id. Returns whether a row
     * was written.
     */
    public boolean save() {
        ContentValues values = new ContentValues();
        try {
            for (Field field : LitePal.columns(getClass())) {
                Object value = field.get(this);
                if (value == null) {
                    values.putNull(field.getName());
                } else if (value instanceof String) {
                    values.put(field.getName(), (String) value);
                } else if (value instanceof Boolean) {
                    values.put(field.getName(), (Boolean) value ? 1 : 0);
                } else {
                    values.put(field.getName(), ((Number) value).longValue());
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("LitePal stand-in: cannot read " + getClass().getName(), e);
        }

        String table = LitePal.tableName(getClass());
        if (id == 0) {
            long rowId = LitePal.database(getClass()).insert(table, null, values);
            if (rowId == -1) {
                return false;
            }
            id = rowId;
            return true;
        }
        return LitePal.database(getClass()).update(table, values, "id = ?", new String[]{String.valueOf(id)}) > 0;
    }

    /**
     * Deletes the row with this id and resets id to 0. Returns the number of rows deleted, 0 for a
     * model that was never saved.
     */
    public int delete() {
        if (id == 0) {
            return 0;
        }
        int rows = LitePal.database(getClass()).delete(LitePal.tableName(getClass()), "id = ?", new String[]{String.valueOf(id)});
        id = 0;
        return rows;
    }
}
