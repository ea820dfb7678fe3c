/*
 * Sets up greenDAO access to the single MEASUREMENT_ENTITY table at schema version 1. The
 * constructor registers the one DAO class, which fills the config map that every session later
 * clones, so a DaoMaster must exist before any session is made. The nested open helpers create the
 * table for a new database, and the development helper drops and recreates it on upgrade,
 * discarding all stored rows.
 */
package com.vivo.arruler.data.db.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import org.greenrobot.greendao.AbstractDaoMaster;
import org.greenrobot.greendao.AbstractDaoSession;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseOpenHelper;
import org.greenrobot.greendao.database.StandardDatabase;
import org.greenrobot.greendao.identityscope.IdentityScopeType;

public class DaoMaster extends AbstractDaoMaster {
    /**
     * Passed to the open helper, and raising it makes Android call onUpgrade for databases created
     * at an older version.
     */
    public static final int SCHEMA_VERSION = 1;

    @Override
    public AbstractDaoSession newSession() {
        return createSession();
    }

    @Override
    public AbstractDaoSession newSession(IdentityScopeType type) {
        return createSession(type);
    }

    public DaoMaster(SQLiteDatabase db) {
            this(new StandardDatabase(db));
    }

    public DaoMaster(Database db) {
        super(db, SCHEMA_VERSION);
        // This must run before createSession, because the session looks up this DAO's config in
        // daoConfigMap and gets null without it.
        registerDaoClass(MeasurementEntityDao.class);
    }

    public MeasurementEntitySession createSession() {
        return new MeasurementEntitySession(db, IdentityScopeType.Session, daoConfigMap);
    }

    public MeasurementEntitySession createSession(IdentityScopeType type) {
        return new MeasurementEntitySession(db, type, daoConfigMap);
    }

    /**
     * Creates underlying database table using DAOs.
     */
    public static void createAllTables(Database db, boolean ifNotExists) {
            MeasurementEntityDao.createTable(db, ifNotExists);
    }

    /** Drops underlying database table using DAOs. */
    public static void dropAllTables(Database db, boolean ifExists) {
            MeasurementEntityDao.dropTable(db, ifExists);
    }

    /** Drops all tables on upgrade and recreates them. */
    public static class DevOpenHelper extends OpenHelper {
            public DevOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory);
        }

        @Override
        public void onUpgrade(Database db, int oldVersion, int newVersion) {
            Log.i("greenDAO", "Upgrading schema from version " + oldVersion + " to " + newVersion + " by dropping all tables");
            // Passing true keeps the drop from failing when the table is absent, but every
            // existing measurement is lost before onCreate rebuilds the empty table.
            dropAllTables(db, true);
            onCreate(db);
        }
    }

    public static abstract class OpenHelper extends DatabaseOpenHelper {
            public OpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
            super(context, name, factory, SCHEMA_VERSION);
        }

        @Override
        public void onCreate(Database db) {
            Log.i("greenDAO", "Creating tables for schema version " + SCHEMA_VERSION);
            // Passing false is enough because onCreate runs only for a newly created database, and
            // an existing table would make the statement fail.
            createAllTables(db, false);
        }
    }
}
