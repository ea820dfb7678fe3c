/*
 * Stand-in for SQLCipher's net.sqlcipher.SQLException: thrown when the stand-in SQLiteOpenHelper cannot open its
 * database.
 */
package net.sqlcipher;

public class SQLException extends RuntimeException {
    public SQLException(String message, Throwable cause) {
        super(message, cause);
    }
}
