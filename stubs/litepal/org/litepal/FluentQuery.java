// Stand-in for LitePal (org.litepal), which no registry here serves. It has only the members the
// app calls, over Android's own SQLite.
package org.litepal;

import android.database.Cursor;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * A query built by LitePal.where(...), optionally ordered, and run by find.
 */
public class FluentQuery {
    private final String[] conditions;
    private String orderBy;

    FluentQuery(String[] conditions) {
        this.conditions = conditions;
    }

    /**
     * column is an ORDER BY term such as "itime desc"; it is SQL text, not a value.
     */
    public FluentQuery order(String column) {
        orderBy = column;
        return this;
    }

    public <T> List<T> find(Class<T> modelClass) {
        List<T> rows = new ArrayList<T>();
        Cursor cursor = LitePal.database(modelClass).query(LitePal.tableName(modelClass), null,
                LitePal.selection(conditions), LitePal.selectionArgs(conditions), null, null, orderBy);
        try {
            List<Field> fields = LitePal.columns(modelClass);
            while (cursor.moveToNext()) {
                T row = modelClass.getDeclaredConstructor().newInstance();
                ((LitePalSupport) row).id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                for (Field field : fields) {
                    int index = cursor.getColumnIndexOrThrow(field.getName());
                    Class<?> type = field.getType();
                    if (cursor.isNull(index)) {
                        continue;
                    }
                    if (type == String.class) {
                        field.set(row, cursor.getString(index));
                    } else if (type == int.class) {
                        field.setInt(row, cursor.getInt(index));
                    } else if (type == long.class) {
                        field.setLong(row, cursor.getLong(index));
                    } else if (type == boolean.class) {
                        field.setBoolean(row, cursor.getInt(index) != 0);
                    }
                }
                rows.add(row);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("LitePal stand-in: cannot read " + modelClass.getName(), e);
        } finally {
            cursor.close();
        }
        return rows;
    }
}
