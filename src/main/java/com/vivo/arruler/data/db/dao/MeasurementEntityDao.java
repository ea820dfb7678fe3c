/*
 * Maps MeasurementEntity objects to rows of the MEASUREMENT_ENTITY table for greenDAO. The
 * Properties list, the CREATE TABLE statement, the bind indices and the cursor offsets all follow
 * one column order, so a column change has to be made in all four places together. The time value
 * is the primary key and doubles as the SQLite rowid. Writes bind an entity's fields into a
 * statement, and reads build or refill an entity from a cursor starting at a given offset.
 */
package com.vivo.arruler.data.db.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.vivo.arruler.data.db.entity.MeasurementEntity;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

public class MeasurementEntityDao extends AbstractDao<MeasurementEntity, Long> {

    public static final String TABLENAME = "MEASUREMENT_ENTITY";

    /** Column properties of the MEASUREMENT_ENTITY table. */
    public static class Properties {
        /**
         * Each Property holds ordinal, Java type, field name, primary-key flag and column name,
         * and the ordinal must match the cursor offset used in readEntity. Only Time is marked as
         * the key, and it is stored in the _id column.
         */
        public static final Property Time = new Property(0, long.class, "time", true, "_id");
        public static final Property Type = new Property(1, int.class, "type", false, "TYPE");
        public static final Property Name = new Property(2, String.class, "name", false, "NAME");
        public static final Property TempName = new Property(3, String.class, "tempName", false, "TEMP_NAME");
        public static final Property ScreenshotPath = new Property(4, String.class, "screenshot_path", false, "SCREENSHOT_PATH");
        public static final Property PointLength = new Property(5, String.class, "point_lengh", false, "POINT_LENGH");
        public static final Property BodyHeight = new Property(6, int.class, "body_height", false, "BODY_HEIGHT");
        public static final Property RectLength = new Property(7, int.class, "rect_length", false, "RECT_LENGTH");
        public static final Property RectWidth = new Property(8, int.class, "rect_width", false, "RECT_WIDTH");
        public static final Property RectDiagonal = new Property(9, int.class, "rect_diagonal", false, "RECT_DIAGONAL");
        public static final Property BodyArmLength = new Property(10, int.class, "body_arm_length", false, "BODY_ARM_LENGTH");
        public static final Property BodyShoulderWidth = new Property(11, int.class, "body_shoulder_width", false,
                "BODY_SHOULDER_WIDTH");
        public static final Property BodyBust = new Property(12, int.class, "body_bust", false, "BODY_BUST");
        public static final Property BodyWaist = new Property(13, int.class, "body_waist", false, "BODY_WAIST");
        public static final Property BodyHip = new Property(14, int.class, "body_hip", false, "BODY_HIP");
        /**
         * The boolean is kept in an INTEGER column holding 1 or 0.
         */
        public static final Property IsCheck = new Property(15, boolean.class, "isCheck", false, "IS_CHECK");
    }

    public MeasurementEntityDao(DaoConfig config, MeasurementEntitySession daoSession) {
        super(config, daoSession);
    }

    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS and does nothing
        // for an existing table. With false it fails in that case.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // _id is declared INTEGER PRIMARY KEY, which makes it an alias of the SQLite rowid. Text
        // columns allow NULL, while numeric columns are NOT NULL to match the primitive fields.
        db.execSQL("CREATE TABLE " + constraint + "\"MEASUREMENT_ENTITY\" (" + //
                "\"_id\" INTEGER PRIMARY KEY NOT NULL ," + // 0: time
                "\"TYPE\" INTEGER NOT NULL ," + // 1: type
                "\"NAME\" TEXT," + // 2: name
                "\"TEMP_NAME\" TEXT," + // 3: tempName
                "\"SCREENSHOT_PATH\" TEXT," + // 4: screenshotPath
                "\"POINT_LENGH\" TEXT," + // 5: pointLength
                "\"BODY_HEIGHT\" INTEGER NOT NULL ," + // 6: bodyHeight
                "\"RECT_LENGTH\" INTEGER NOT NULL ," + // 7: rectLength
                "\"RECT_WIDTH\" INTEGER NOT NULL ," + // 8: rectWidth
                "\"RECT_DIAGONAL\" INTEGER NOT NULL ," + // 9: rectDiagonal
                "\"BODY_ARM_LENGTH\" INTEGER NOT NULL ," + // 10: bodyArmLength
                "\"BODY_SHOULDER_WIDTH\" INTEGER NOT NULL ," + // 11: bodyShoulderWidth
                "\"BODY_BUST\" INTEGER NOT NULL ," + // 12: bodyBust
                "\"BODY_WAIST\" INTEGER NOT NULL ," + // 13: bodyWaist
                "\"BODY_HIP\" INTEGER NOT NULL ," + // 14: bodyHip
                "\"IS_CHECK\" INTEGER NOT NULL );"); // 15: isCheck
    }

    public static void dropTable(Database db, boolean ifExists) {
        // With ifExists false, dropping a table that does not exist raises an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"MEASUREMENT_ENTITY\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, MeasurementEntity entity) {
        // The statement may be reused across entities, so bindings are cleared first. A null
        // string then stays unbound and is written as SQL NULL rather than a value left over from
        // the previous entity.
        stmt.clearBindings();
        // Bind indices are 1-based, one higher than the column ordinal: time (ordinal 0) goes to
        // index 1, and isCheck (ordinal 15) goes to index 16.
        stmt.bindLong(1, entity.getTime());
        stmt.bindLong(2, entity.getType());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String tempName = entity.getTempName();
        if (tempName != null) {
            stmt.bindString(4, tempName);
        }
 
        String screenshotPath = entity.getScreenshotPath();
        if (screenshotPath != null) {
            stmt.bindString(5, screenshotPath);
        }
 
        String pointLength = entity.getPointLength();
        if (pointLength != null) {
            stmt.bindString(6, pointLength);
        }
        stmt.bindLong(7, entity.getBodyHeight());
        stmt.bindLong(8, entity.getRectLength());
        stmt.bindLong(9, entity.getRectWidth());
        stmt.bindLong(10, entity.getRectDiagonal());
        stmt.bindLong(11, entity.getBodyArmLength());
        stmt.bindLong(12, entity.getBodyShoulderWidth());
        stmt.bindLong(13, entity.getBodyBust());
        stmt.bindLong(14, entity.getBodyWaist());
        stmt.bindLong(15, entity.getBodyHip());
        // true is stored as 1 and false as 0.
        stmt.bindLong(16, entity.getIsCheck() ? 1L: 0L);
    }

    /**
     * Performs the same binding as the DatabaseStatement overload but for the raw Android
     * statement, so the two must be kept identical.
     */
    @Override
    protected final void bindValues(SQLiteStatement stmt, MeasurementEntity entity) {
        stmt.clearBindings();
        stmt.bindLong(1, entity.getTime());
        stmt.bindLong(2, entity.getType());
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(3, name);
        }
 
        String tempName = entity.getTempName();
        if (tempName != null) {
            stmt.bindString(4, tempName);
        }
 
        String screenshotPath = entity.getScreenshotPath();
        if (screenshotPath != null) {
            stmt.bindString(5, screenshotPath);
        }
 
        String pointLength = entity.getPointLength();
        if (pointLength != null) {
            stmt.bindString(6, pointLength);
        }
        stmt.bindLong(7, entity.getBodyHeight());
        stmt.bindLong(8, entity.getRectLength());
        stmt.bindLong(9, entity.getRectWidth());
        stmt.bindLong(10, entity.getRectDiagonal());
        stmt.bindLong(11, entity.getBodyArmLength());
        stmt.bindLong(12, entity.getBodyShoulderWidth());
        stmt.bindLong(13, entity.getBodyBust());
        stmt.bindLong(14, entity.getBodyWaist());
        stmt.bindLong(15, entity.getBodyHip());
        stmt.bindLong(16, entity.getIsCheck() ? 1L: 0L);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor row, which need not be 0 when
        // a query selects other columns first.
        return cursor.getLong(offset + 0);
    }    

    @Override
    public MeasurementEntity readEntity(Cursor cursor, int offset) {
        // Arguments follow the constructor's column order. String columns are checked with isNull
        // so that SQL NULL becomes a Java null rather than being read as text, while numeric
        // columns are read directly since the schema makes them NOT NULL. isCheck comes out true
        // for any nonzero stored value.
        MeasurementEntity entity = new MeasurementEntity( //
            cursor.getLong(offset + 0), // time
            cursor.getInt(offset + 1), // type
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // name
            cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3), // tempName
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // screenshotPath
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // pointLength
            cursor.getInt(offset + 6), // bodyHeight
            cursor.getInt(offset + 7), // rectLength
            cursor.getInt(offset + 8), // rectWidth
            cursor.getInt(offset + 9), // rectDiagonal
            cursor.getInt(offset + 10), // bodyArmLength
            cursor.getInt(offset + 11), // bodyShoulderWidth
            cursor.getInt(offset + 12), // bodyBust
            cursor.getInt(offset + 13), // bodyWaist
            cursor.getInt(offset + 14), // bodyHip
            cursor.getShort(offset + 15) != 0 // isCheck
        );
        return entity;
    }
     
    /**
     * Refills an existing entity in place with the same column mapping as the constructor path, so
     * the two readers must stay in step.
     */
    @Override
    public void readEntity(Cursor cursor, MeasurementEntity entity, int offset) {
        entity.setTime(cursor.getLong(offset + 0));
        entity.setType(cursor.getInt(offset + 1));
        entity.setName(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setTempName(cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3));
        entity.setScreenshotPath(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setPointLength(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setBodyHeight(cursor.getInt(offset + 6));
        entity.setRectLength(cursor.getInt(offset + 7));
        entity.setRectWidth(cursor.getInt(offset + 8));
        entity.setRectDiagonal(cursor.getInt(offset + 9));
        entity.setBodyArmLength(cursor.getInt(offset + 10));
        entity.setBodyShoulderWidth(cursor.getInt(offset + 11));
        entity.setBodyBust(cursor.getInt(offset + 12));
        entity.setBodyWaist(cursor.getInt(offset + 13));
        entity.setBodyHip(cursor.getInt(offset + 14));
        entity.setIsCheck(cursor.getShort(offset + 15) != 0);
    }
        
    @Override
    protected final Long updateKeyAfterInsert(MeasurementEntity entity, long rowId) {
        // Because _id aliases the rowid, the returned rowId equals the bound time; inserting with
        // time 42 gives rowId 42, so this write leaves the entity unchanged. The returned value
        // serves as the entity's key.
        entity.setTime(rowId);
        return rowId;
    }
    
    @Override
    public Long getKey(MeasurementEntity entity) {
        // A null entity yields a null key rather than an exception.
        if(entity != null) {
            return entity.getTime();
        } else {
            return null;
        }
    }

    @Override    
    protected final boolean isEntityUpdateable() {
        // true lets greenDAO run update and refresh on these entities.
        return true;
    }
    
    @Override
    public boolean hasKey(MeasurementEntity entity) {
        // Always throws, because the key is a primitive long and has no absent state to check.
        throw new UnsupportedOperationException("Unsupported for entities with a non-null key");
    }

}
