/*
 * Works on each DAO class in the order given, taking the table name and column list from
 * greenDAO's DaoConfig. A table that did not exist yet is simply created; any other has its shared
 * columns carried over through the temporary table.
 */
package com.vivo.arruler.data.db.dbhelp;

import android.database.Cursor;
import android.text.TextUtils;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Schema upgrade that keeps the data: each table is renamed to a temporary one, created anew from its DAO, and the
 * columns both versions have are copied back.
 */
public class DbMigrator {
    private static final DbMigrator INSTANCE = new DbMigrator();

    public static DbMigrator getInstance() {
        return INSTANCE;
    }

    @SafeVarargs
    public final void migrate(Database db, Class<? extends AbstractDao<?, ?>>... daoClasses) {
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            DaoConfig config = new DaoConfig(db, daoClass);
            String tempTable = config.tablename + "_TEMP";
            List<String> oldColumns = getColumns(db, config.tablename);
            // Clears any leftover temporary table of that name so the rename cannot collide.
            db.execSQL("DROP TABLE IF EXISTS \"" + tempTable + "\"");
            if (!oldColumns.isEmpty()) {
                db.execSQL("ALTER TABLE \"" + config.tablename + "\" RENAME TO \"" + tempTable + "\"");
            }
            try {
                // Calls the DAO's static createTable(Database, boolean); the old table has been
                // renamed away by now, so ifNotExists true still builds the new schema.
                daoClass.getMethod("createTable", Database.class, boolean.class).invoke(null, db, true);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + config.tablename, e);
            }
            if (oldColumns.isEmpty()) {
                continue;
            }
            List<String> common = new ArrayList<>(Arrays.asList(config.allColumns));
            // Keeps the new columns the old table also has, in new-schema order: for old _id,
            // NAME, AGE and new _id, NAME, CITY, it copies _id and NAME, CITY gets its default,
            // and AGE is lost.
            common.retainAll(oldColumns);
            if (!common.isEmpty()) {
                String columns = "\"" + TextUtils.join("\",\"", common) + "\"";
                db.execSQL("INSERT INTO \"" + config.tablename + "\" (" + columns + ") SELECT " + columns
                        + " FROM \"" + tempTable + "\"");
            }
            db.execSQL("DROP TABLE \"" + tempTable + "\"");
        }
    }

    private static List<String> getColumns(Database db, String table) {
        List<String> columns = new ArrayList<>();
        Cursor cursor = db.rawQuery("PRAGMA table_info(\"" + table + "\")", null);
        try {
            while (cursor.moveToNext()) {
                columns.add(cursor.getString(cursor.getColumnIndex("name")));
            }
        } finally {
            cursor.close();
        }
        return columns;
    }
}
