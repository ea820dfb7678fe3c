/*
 * Stand-in for SQLCipher's net.sqlcipher.Cursor (the real library is native and built for Android devices only):
 * the cursor the stand-in SQLiteDatabase hands back, an android.database.Cursor.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
