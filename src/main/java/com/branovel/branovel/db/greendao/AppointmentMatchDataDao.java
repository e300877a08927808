/*
 * greenDAO data-access object that maps AppointmentMatchData to the APPOINTMENT_MATCH_DATA table.
 * The table has four columns: the _id key, a non-null boolean stored as 0 or 1, and the nullable
 * matchid and title texts. bindValues writes an entity into a prepared statement by column
 * position, and readEntity reads a cursor row back in the same order. updateKeyAfterInsert puts
 * the new row id into the entity, so that later updates and deletes find the row. The column order
 * in Properties, createTable, bindValues and readEntity must agree.
 */
package com.branovel.branovel.db.greendao;

import android.database.Cursor;
import android.database.sqlite.SQLiteStatement;

import com.branovel.branovel.model.AppointmentMatchData;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.Property;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.database.DatabaseStatement;
import org.greenrobot.greendao.database.StandardDatabaseStatement;
import org.greenrobot.greendao.internal.DaoConfig;

// Written by hand in the form of greenDAO 3.2.2 generated code.
/**
 * DAO for table "APPOINTMENT_MATCH_DATA". Property matchId is the field matchid.
 */
public class AppointmentMatchDataDao extends AbstractDao<AppointmentMatchData, Long> {

    public static final String TABLENAME = "APPOINTMENT_MATCH_DATA";

    /**
     * Properties of entity AppointmentMatchData.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Ordinals 0..3 are column positions: bindValues uses ordinal plus 1, because statement
         * indexes start at 1, and readEntity uses offset plus ordinal.
         */
        public final static Property id = new Property(0, Long.class, "id", true, "_id");
        public final static Property isApppintment = new Property(1, boolean.class, "isApppintment", false, "IS_APPPINTMENT");
        public final static Property matchId = new Property(2, String.class, "matchid", false, "MATCHID");
        public final static Property title = new Property(3, String.class, "title", false, "TITLE");
    }


    public AppointmentMatchDataDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
    }

    /** Creates the underlying database table. */
    public static void createTable(Database db, boolean ifNotExists) {
        // With ifNotExists true, creating a table that already exists does nothing instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "\"APPOINTMENT_MATCH_DATA\" (" + //
                "\"_id\" INTEGER PRIMARY KEY ," + // 0: id
                "\"IS_APPPINTMENT\" INTEGER NOT NULL ," + // 1: isApppintment
                "\"MATCHID\" TEXT," + // 2: matchid
                "\"TITLE\" TEXT);"); // 3: title
    }

    /** Drops the underlying database table. */
    public static void dropTable(Database db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "\"APPOINTMENT_MATCH_DATA\"";
        db.execSQL(sql);
    }

    @Override
    protected final void bindValues(DatabaseStatement stmt, AppointmentMatchData entity) {
        // Clearing comes first because the statement is reused: fields that are null are left
        // unbound and must read as NULL, not as the previous entity's values.
        stmt.clearBindings();

        Long id = entity.id;
        if (id != null) {
            // A null id leaves _id unbound, so SQLite assigns the next rowid on insert, since an
            // INTEGER PRIMARY KEY column is the rowid.
            stmt.bindLong(1, id);
        }

        // The boolean is stored as 1 or 0 to fit the INTEGER NOT NULL column.
        stmt.bindLong(2, entity.isApppintment ? 1L: 0L);

        String matchid = entity.matchid;
        if (matchid != null) {
            stmt.bindString(3, matchid);
        }

        String title = entity.title;
        if (title != null) {
            stmt.bindString(4, title);
        }
    }

    @Override
    protected final void bindValues(SQLiteStatement stmt, AppointmentMatchData entity) {
        // Wraps the platform statement so that both overloads share one binding routine.
        bindValues(new StandardDatabaseStatement(stmt), entity);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        // offset is where this entity's columns start in the cursor, so every column is read
        // relative to it.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }

    @Override
    public AppointmentMatchData readEntity(Cursor cursor, int offset) {
        AppointmentMatchData entity = new AppointmentMatchData();
        readEntity(cursor, entity, offset);
        return entity;
    }

    @Override
    public void readEntity(Cursor cursor, AppointmentMatchData entity, int offset) {
        entity.id = cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
        // Reads 0 as false and any other value as true.
        entity.isApppintment = cursor.getShort(offset + 1) != 0;
        entity.matchid = cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2);
        entity.title = cursor.isNull(offset + 3) ? null : cursor.getString(offset + 3);
     }

    @Override
    protected final Long updateKeyAfterInsert(AppointmentMatchData entity, long rowId) {
        // Copies the SQLite row id into the entity, so an entity inserted with a null id can then
        // be updated or deleted by that id.
        entity.id = rowId;
        return rowId;
    }

    @Override
    public Long getKey(AppointmentMatchData entity) {
        // A null entity gives a null key instead of throwing.
        if(entity != null) {
            return entity.id;
        } else {
            return null;
        }
    }

    @Override
    public boolean hasKey(AppointmentMatchData entity) {
        // Unlike getKey, this reads the field directly, so entity must not be null.
        return entity.id != null;
    }

    @Override
    protected final boolean isEntityUpdateable() {
        // Updates are allowed and find their row by _id.
        return true;
    }

}
