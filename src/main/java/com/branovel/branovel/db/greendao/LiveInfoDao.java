/*
 * Maps LiveInfo objects to rows of the LIVE_INFO table and back, keyed by the room_num text
 * column. createTable and dropTable manage the schema, bindValues writes an entity into an insert
 * or update statement, and readKey and readEntity read a cursor row. All of them rely on one
 * column order. The Properties ordinals 0 to 17, the CREATE TABLE column list, bind index ordinal
 * + 1 and cursor position offset + ordinal must stay in step. Adding or moving a field means
 * changing all four together.
 */
package com.branovel.branovel.db.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.branovel.branovel.model.LiveInfo;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

// Written by hand in the form of greenDAO 3.2.2 generated code.
/**
 * DAO for table "LIVE_INFO". Key: room_num; saveTime is the time the room was last watched.
 */
public class LiveInfoDao extends AbstractDao<LiveInfo, String> {

    /**
     * Must match the quoted table name written literally in createTable and dropTable, which do
     * not read this constant.
     */
    public static final String TABLENAME = "LIVE_INFO";

    /**
     * Properties of entity LiveInfo.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * The true flag marks column 0 as the primary key; each Property's ordinal is its column
         * position within the entity's part of a cursor row.
         */
        public final static Property room_num = new Property(0, String.class, "room_num", true, "ROOM_NUM");
        public final static Property title = new Property(1, String.class, "title", false, "TITLE");
        public final static Property nickname = new Property(2, String.class, "nickname", false, "NICKNAME");
        public final static Property img = new Property(3, String.class, "img", false, "IMG");
        public final static Property head_pic = new Property(4, String.class, "head_pic", false, "HEAD_PIC");
        public final static Property count = new Property(5, String.class, "count", false, "COUNT");
        /**
         * follow and saveTime are primitives, so their columns are NOT NULL and they are always
         * bound; every other field is a nullable TEXT column.
         */
        public final static Property follow = new Property(6, int.class, "follow", false, "FOLLOW");
        public final static Property ticket = new Property(7, String.class, "ticket", false, "TICKET");
        public final static Property live_type = new Property(8, String.class, "live_type", false, "LIVE_TYPE");
        public final static Property match = new Property(9, String.class, "match", false, "MATCH");
        public final static Property status = new Property(10, String.class, "status", false, "STATUS");
        public final static Property sex = new Property(11, String.class, "sex", false, "SEX");
        public final static Property url = new Property(12, String.class, "url", false, "URL");
        public final static Property uuid = new Property(13, String.class, "uuid", false, "UUID");
        public final static Property notice = new Property(14, String.class, "notice", false, "NOTICE");
        public final static Property flv_hd = new Property(15, String.class, "flv_hd", false, "FLV_HD");
        public final static Property flv_sd = new Property(16, String.class, "flv_sd", false, "FLV_SD");
        public final static Property saveTime = new Property(17, long.class, "saveTime", false, "SAVE_TIME");
    }


    /**
     * Built by DaoSession with that session's cloned config, which carries the identity scope for
     * this DAO.
     */
    public LiveInfoDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true the statement becomes CREATE TABLE IF NOT EXISTS, so it can run
        // against a database that already has the table without failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"LIVE_INFO\" (" + //
                "\"ROOM_NUM\" TEXT PRIMARY KEY NOT NULL ," + // 0: room_num
                "\"TITLE\" TEXT," + // 1: title
                "\"NICKNAME\" TEXT," + // 2: nickname
                "\"IMG\" TEXT," + // 3: img
                "\"HEAD_PIC\" TEXT," + // 4: head_pic
                "\"COUNT\" TEXT," + // 5: count
                "\"FOLLOW\" INTEGER NOT NULL ," + // 6: follow
                "\"TICKET\" TEXT," + // 7: ticket
                "\"LIVE_TYPE\" TEXT," + // 8: live_type
                "\"MATCH\" TEXT," + // 9: match
                "\"STATUS\" TEXT," + // 10: status
                "\"SEX\" TEXT," + // 11: sex
                "\"URL\" TEXT," + // 12: url
                "\"UUID\" TEXT," + // 13: uuid
                "\"NOTICE\" TEXT," + // 14: notice
                "\"FLV_HD\" TEXT," + // 15: flv_hd
                "\"FLV_SD\" TEXT," + // 16: flv_sd
                "\"SAVE_TIME\" INTEGER NOT NULL );"); // 17: saveTime
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        // ifExists true turns a missing table into a no-op rather than an SQL error.
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"LIVE_INFO\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, LiveInfo entity) {
        // The statement is reused, and a null field is simply skipped below. Clearing first
        // therefore matters: without it, a skipped slot would keep the value bound for the
        // previous entity instead of NULL.
        stmt.clearBindings();

        // Bind indexes are 1-based, one above the Property ordinal: room_num with ordinal 0 binds
        // at 1, and saveTime with ordinal 17 binds at 18.
        String room_num = entity.room_num;
        if (room_num != null) {
            stmt.bindString(1, room_num);
        }

        String title = entity.title;
        if (title != null) {
            stmt.bindString(2, title);
        }

        String nickname = entity.nickname;
        if (nickname != null) {
            stmt.bindString(3, nickname);
        }

        String img = entity.img;
        if (img != null) {
            stmt.bindString(4, img);
        }

        String head_pic = entity.head_pic;
        if (head_pic != null) {
            stmt.bindString(5, head_pic);
        }

        String count = entity.count;
        if (count != null) {
            stmt.bindString(6, count);
        }

        // Primitive int, bound unconditionally since there is no null case to skip.
        stmt.bindLong(7, entity.follow);

        String ticket = entity.ticket;
        if (ticket != null) {
            stmt.bindString(8, ticket);
        }

        String live_type = entity.live_type;
        if (live_type != null) {
            stmt.bindString(9, live_type);
        }

        String match = entity.match;
        if (match != null) {
            stmt.bindString(10, match);
        }

        String status = entity.status;
        if (status != null) {
            stmt.bindString(11, status);
        }

        String sex = entity.sex;
        if (sex != null) {
            stmt.bindString(12, sex);
        }

        String url = entity.url;
        if (url != null) {
            stmt.bindString(13, url);
        }

        String uuid = entity.uuid;
        if (uuid != null) {
            stmt.bindString(14, uuid);
        }

        String notice = entity.notice;
        if (notice != null) {
            stmt.bindString(15, notice);
        }

        String flv_hd = entity.flv_hd;
        if (flv_hd != null) {
            stmt.bindString(16, flv_hd);
        }

        String flv_sd = entity.flv_sd;
        if (flv_sd != null) {
            stmt.bindString(17, flv_sd);
        }

        // Index 18 is the last of the 18 columns.
        stmt.bindLong(18, entity.saveTime);
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, LiveInfo entity) {
        // Wraps the platform statement so both bind paths share the one mapping above.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public String readKey(Cursor cursor, int offset) {
        // The key is column 0 of the entity's columns; offset lets those columns start anywhere in
        // a wider cursor row.
        return cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
    }

    @Override
    public LiveInfo readEntity(Cursor cursor, int offset) {
        // Creates a fresh LiveInfo and fills it through the three-argument readEntity, so the
        // column mapping lives in one place.
        LiveInfo entity = new LiveInfo();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, LiveInfo entity, int offset) {
        // Each field reads column offset + ordinal, and NULL text becomes a null field; with
        // offset 0, a NULL in column 2 leaves nickname null.
        entity.room_num = cursor.isNull(offset + 0) ? null : cursor.getString(offset + 0);
        entity.title = cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1);
        entity.nickname = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.img = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
        entity.head_pic = cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4);
        entity.count = cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5);
        // There is no isNull check here because FOLLOW and SAVE_TIME are NOT NULL columns,
        // matching the primitive fields.
        entity.follow = cursor.getInt(offset + 6);
        entity.ticket = cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7);
        entity.live_type = cursor.isNull(offset + 8) ? null : cursor.getString(offset + 8);
        entity.match = cursor.isNull(offset + 9) ? null : cursor.getString(offset + 9);
        entity.status = cursor.isNull(offset + 10) ? null : cursor.getString(offset + 10);
        entity.sex = cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11);
        entity.url = cursor.isNull(offset + 12) ? null : cursor.getString(offset + 12);
        entity.uuid = cursor.isNull(offset + 13) ? null : cursor.getString(offset + 13);
        entity.notice = cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14);
        entity.flv_hd = cursor.isNull(offset + 15) ? null : cursor.getString(offset + 15);
        entity.flv_sd = cursor.isNull(offset + 16) ? null : cursor.getString(offset + 16);
        entity.saveTime = cursor.getLong(offset + 17);
     }

    @Override
    protected final String updateKeyAfterInsert(LiveInfo entity, long rowId) {
        // rowId is ignored because the key is the room_num text the caller set, not SQLite's row
        // id, so nothing on the entity changes after insert.
        return entity.room_num;
    }

    @Override
    public String getKey(LiveInfo entity) {
        // A null entity yields a null key instead of throwing.
        if(entity != null) {
            return entity.room_num;
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(LiveInfo entity) {
        // Returns true only when room_num is set; unlike getKey, this expects a non-null entity.
        return entity.room_num != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Allows update and refresh calls on this entity type through the base DAO.
        return true;
    }

}
