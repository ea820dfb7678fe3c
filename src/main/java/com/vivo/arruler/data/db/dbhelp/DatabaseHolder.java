/*
 * Opens the measurement database once and keeps one shared greenDAO session for the whole process;
 * initialize must run before getSession, which otherwise returns null.
 */
package com.vivo.arruler.data.db.dbhelp;

import android.database.sqlite.SQLiteDatabase;

import com.vivo.arruler.data.application.MyApplication;
import com.vivo.arruler.data.db.dao.DaoMaster;
import com.vivo.arruler.data.db.dao.MeasurementEntitySession;

public class DatabaseHolder {

    private static MeasurementEntitySession session;

    public static void initialize() {
        UpgradeOpenHelper upgradeOpenHelper = new UpgradeOpenHelper(MyApplication.getContext(), "arrulur.db", null);
        // Requesting a writable database is what makes the helper create the tables or run its
        // upgrade before the session is built.
        SQLiteDatabase database = upgradeOpenHelper.getWritableDatabase();
        DaoMaster daoMaster = new DaoMaster(database);
        session = daoMaster.createSession();
    }

    public static MeasurementEntitySession getSession() {
        return session;
    }
}
