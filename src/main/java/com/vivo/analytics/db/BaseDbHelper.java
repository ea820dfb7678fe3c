/*
 * Encrypted-database base on SQLCipher's SQLiteOpenHelper, built with no cursor factory. The open
 * methods form a chain: openReadDb calls openReadableDatabase, which opens with a constant
 * passphrase argument, so overriding the inner method also changes the outer one. Subclasses
 * supply onCreate, and both createTables and dropAllTablesAndRecreate end up running it on the
 * given database.
 */
package com.vivo.analytics.db;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;

/**
 * 加密数据库的基类。子类用两套名字打开数据库（openReadDb / openReadableDatabase 等），默认实现互相转交
 */
public abstract class BaseDbHelper extends SQLiteOpenHelper {

    protected BaseDbHelper(Context context, String name, int version) {
        super(context, name, null, version);
        // 子类构造时即迁移旧数据库，需先加载 sqlcipher
        SQLiteDatabase.loadLibs(context);
    }

    protected SQLiteDatabase openReadDb() {
        return openReadableDatabase();
    }

    protected SQLiteDatabase openWriteDb() {
        return openWritableDatabase();
    }

    protected SQLiteDatabase openReadableDatabase() {
        return getReadableDatabase("");
    }

    protected SQLiteDatabase openWritableDatabase() {
        return getWritableDatabase("");
    }

    public void dropAllTablesAndRecreate(SQLiteDatabase db) {
        createTables(db);
    }

    public void createTables(SQLiteDatabase db) {
        onCreate(db);
    }
}
