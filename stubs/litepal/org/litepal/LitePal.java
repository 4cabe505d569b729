// Stand-in for LitePal (org.litepal), which no registry here serves. It has only the members the
// app calls, over Android's own SQLite.
package org.litepal;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Entry point of the stand-in. Each model class gets one table named after the class, with an
 * automatic "id" primary key and one column per non-static field. Conditions are written as in
 * LitePal, a clause followed by its values ("did = ?", did), and the values always go to SQLite as
 * parameters.
 */
public class LitePal {
    private static final String DB_NAME = "litepal.db";

    private static SQLiteDatabase db;
    private static final Set<String> tables = new HashSet<String>();

    /**
     * Opens (or creates) the database in the app's database folder. Called once by the
     * Application before any model is used; calling it again reopens the database.
     */
    public static synchronized void initialize(Context context) {
        if (db != null) {
            db.close();
        }
        db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE, null);
        tables.clear();
    }

    public static <T> List<T> findAll(Class<T> modelClass) {
        return new FluentQuery(new String[0]).find(modelClass);
    }

    public static FluentQuery where(String... conditions) {
        return new FluentQuery(conditions);
    }

    /**
     * With no conditions every row of the model's table is deleted. Returns the number of rows
     * deleted.
     */
    public static int deleteAll(Class<?> modelClass, String... conditions) {
        return database(modelClass).delete(tableName(modelClass), selection(conditions), selectionArgs(conditions));
    }

    /**
     * The database, with the table of modelClass created if it does not exist yet.
     */
    static synchronized SQLiteDatabase database(Class<?> modelClass) {
        if (db == null) {
            throw new IllegalStateException("LitePal.initialize(Context) has not been called");
        }
        String table = tableName(modelClass);
        if (!tables.contains(table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"" + table + "\" (id INTEGER PRIMARY KEY AUTOINCREMENT");
            for (Field field : columns(modelClass)) {
                sql.append(", \"").append(field.getName()).append("\" ").append(columnType(field));
            }
            sql.append(")");
            db.execSQL(sql.toString());
            tables.add(table);
        }
        return db;
    }

    static String tableName(Class<?> modelClass) {
        return modelClass.getSimpleName();
    }

    /**
     * The non-static fields of the model and of its superclasses below LitePalSupport, made
     * accessible.
     */
    static List<Field> columns(Class<?> modelClass) {
        List<Field> fields = new ArrayList<Field>();
        for (Class<?> c = modelClass; c != null && c != LitePalSupport.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) || field.isSynthetic()) {
                    continue;
                }
                field.setAccessible(true);
                fields.add(field);
            }
        }
        return fields;
    }

    private static String columnType(Field field) {
        Class<?> type = field.getType();
        if (type == String.class) {
            return "TEXT";
        }
        if (type == int.class || type == long.class || type == boolean.class) {
            return "INTEGER";
        }
        throw new IllegalArgumentException("LitePal stand-in: unsupported field type " + type.getName() + " of " + field);
    }

    static String selection(String[] conditions) {
        return conditions.length > 0 ? conditions[0] : null;
    }

    static String[] selectionArgs(String[] conditions) {
        if (conditions.length < 2) {
            return null;
        }
        String[] args = new String[conditions.length - 1];
        System.arraycopy(conditions, 1, args, 0, args.length);
        return args;
    }
}
