package com.vivo.analytics.util;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.IOException;

import net.sqlcipher.database.SQLiteDatabase;

/**
 * 数据库帮助类
 */
public final class SQLiteUtils {

    /**
     * The constant TAG.
     */
    private static final String TAG = "SQLiteUtils";

    /**
     * Database 是否存在指定 table
     *
     * @param aDatabase  the a database
     * @param aTableName the a table name
     * @return the boolean
     */
    public static boolean tableExists(SQLiteDatabase aDatabase, String aTableName) {
        // Never throws and returns true only for a positive count. Null inputs, query errors and a
        // zero count all give false. The name is trimmed and bound as a parameter.
        if (aTableName == null) {
            return false;
        }

        if (aDatabase == null) {
            return false;
        }

        Cursor _CheckCursor = null;
        try {
            String _SQL = "select count(*) as c from Sqlite_master  where type ='table' and name =?";
            // 查询表是否存在
            _CheckCursor = aDatabase.rawQuery(_SQL, new String[]{aTableName.trim()});
            if (_CheckCursor.moveToNext()) {
                int _Count = _CheckCursor.getInt(0);
                if (_Count > 0) {
                    return true;
                }
            }
        } catch (Exception ex) {
            //nothing to do
        } finally {
            // 关闭游标
            if (_CheckCursor != null) {
                try {
                    _CheckCursor.close();
                } catch (Exception ex) {
                    // nothing to do...
                }
            }
        }

        return false;
    }

    /**
     * 数据库加密迁移
     *
     * @param context   the context
     * @param dbName    the db name
     * @param prefix    the prefix
     * @param password  the password
     * @param encryptDB the encrypt db
     * @throws IOException the io exception
     */
    public static void migrateEncryptedDatabase(Context context, String dbName,
                                                String prefix, String password, String encryptDB) throws IOException {
        LogUtil.i(TAG, "encryptDataMigration");
        // Returns without changes when no database file exists under dbName.
        File dbFile = context.getDatabasePath(dbName);
        if (!dbFile.exists()) {
            return;
        }

        File tempFile = File.createTempFile(prefix, "tmp",
                context.getCacheDir());

        // The plain database is opened, the keyed temp file is attached, and sqlcipher_export
        // copies the schema and data into it.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), "", null, SQLiteDatabase.OPEN_READWRITE);
        db.rawExecSQL(String.format("ATTACH DATABASE '%s' AS encrypted KEY '%s';"
                , tempFile.getAbsolutePath(), password));
        db.rawExecSQL("SELECT sqlcipher_export('encrypted')");
        db.rawExecSQL("DETACH DATABASE encrypted;");

        // sqlcipher_export does not copy user_version, so it is read here and written into the
        // copy. Without this the encrypted database would report version 0.
        int version = db.getVersion();
        db.close();

        SQLiteDatabase encrypted = SQLiteDatabase.openDatabase(tempFile.getAbsolutePath(), password, null,
                SQLiteDatabase.OPEN_READWRITE);
        encrypted.setVersion(version);  //设置数据库版本号
        LogUtil.i(TAG, "encryptDataMigration version: " + version);
        encrypted.close();

        // Replaces the plain file: it is deleted, then the temp copy is moved to the encryptDB
        // name in the databases directory.
        dbFile.delete();
        tempFile.renameTo(context.getDatabasePath(encryptDB));
    }


}
