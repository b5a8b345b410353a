/*
 * Keeps one row as column values, filled from a cursor by laad, plus a second set holding only the
 * columns changed through set since the last save. saveDataToDatabase updates just those columns
 * in the row whose key equals getID(); saveDataToDatabaseForced inserts or replaces the whole row.
 * A missing integer reads as 0, and booleans are stored as 1 or 0.
 */
package com.elrerel.defaultClasses;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

/**
 * One row of a table of the app's database, its values kept by column name. A setter records the
 * values it changes, so saveDataToDatabase writes only those; saveDataToDatabaseForced writes the
 * whole row.
 */
public abstract class BaseObject {

    private final String tabel;
    private final String sleutel;
    private final ContentValues waarden = new ContentValues();
    private final ContentValues wijzigingen = new ContentValues();

    protected BaseObject(String tabel, String sleutel) {
        this.tabel = tabel;
        this.sleutel = sleutel;
    }

    String getTabel() {
        return tabel;
    }

    String getSleutel() {
        return sleutel;
    }

    void laad(Cursor cursor) {
        // Adds or replaces every column of the cursor's current row; recorded changes are left as
        // they are.
        DatabaseUtils.cursorRowToContentValues(cursor, waarden);
    }

    public int getID() {
        return getInt(sleutel);
    }

    public void saveDataToDatabase() {
        if (wijzigingen.size() > 0) {
            // The WHERE clause uses the key held in waarden, so an object whose key was never
            // loaded or set matches key 0.
            BaseModel.getDatabase().update(tabel, wijzigingen, sleutel + " = ?", new String[] {String.valueOf(getID())});
            // Cleared only after the update has run, so the next save writes only newer changes.
            wijzigingen.clear();
        }
    }

    public void saveDataToDatabaseForced() {
        // CONFLICT_REPLACE deletes a conflicting row and inserts this one, so columns absent from
        // waarden get their defaults.
        BaseModel.getDatabase().insertWithOnConflict(tabel, null, waarden, SQLiteDatabase.CONFLICT_REPLACE);
        wijzigingen.clear();
    }

    protected int getInt(String kolom) {
        Integer waarde = waarden.getAsInteger(kolom);
        // A missing, null or non-numeric value reads as 0.
        return null == waarde ? 0 : waarde;
    }

    protected boolean getBoolean(String kolom) {
        return getInt(kolom) != 0;
    }

    protected String getString(String kolom) {
        // Unlike getInt, a missing column gives null.
        return waarden.getAsString(kolom);
    }

    protected void set(String kolom, int waarde) {
        waarden.put(kolom, waarde);
        wijzigingen.put(kolom, waarde);
    }

    /**
     * Goes through the int setter, so the change is recorded as 1 or 0.
     */
    protected void set(String kolom, boolean waarde) {
        set(kolom, waarde ? 1 : 0);
    }

    protected void set(String kolom, String waarde) {
        waarden.put(kolom, waarde);
        wijzigingen.put(kolom, waarde);
    }
}
