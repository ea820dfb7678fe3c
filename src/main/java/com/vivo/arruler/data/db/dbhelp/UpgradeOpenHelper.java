/*
 * Opens the measurement database and decides what happens to existing rows when the schema version
 * changes: a higher version migrates the measurement table, anything else rebuilds the schema.
 */
package com.vivo.arruler.data.db.dbhelp;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.vivo.arruler.data.db.dao.DaoMaster;
import com.vivo.arruler.data.db.dao.MeasurementEntityDao;

import org.greenrobot.greendao.database.Database;

public class UpgradeOpenHelper extends DaoMaster.DevOpenHelper {
    public UpgradeOpenHelper(Context context, String name,
                             SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
    }

    @Override
    public void onUpgrade(final Database db, int oldVersion, int newVersion) {
        if (newVersion > oldVersion) {
            // migrate the existing data before the database is used
            DbMigrator.getInstance().migrate(db, MeasurementEntityDao.class);
        } else {
            // Drops every table, skipping any that do not exist, and recreates the schema, so all
            // stored measurements are lost.
            DaoMaster.dropAllTables(db, true);
            onCreate(db);
        }
    }
}
