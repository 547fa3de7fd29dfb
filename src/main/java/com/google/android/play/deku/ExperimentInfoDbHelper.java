/*
 * Stores two experiment values, treatment_info and sidekick_rendered, in the row with _id 1 of a
 * local SQLite table and exposes them as a cursor. The setters validate their input and write one
 * column each through writeColumn. queryExperimentInfo reads both values through readColumn and
 * maps them to the 0/1 columns the caller asks for. Every path catches Throwable and logs, so
 * callers see 0, no change or a null cursor rather than an exception.
 */
package com.google.android.play.deku;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.Arrays;

public final class ExperimentInfoDbHelper extends SQLiteOpenHelper {
    public ExperimentInfoDbHelper(Context context) {
        // Schema version 1; raising it runs onUpgrade, which discards the stored values.
        super(context, "sidekick_experiment_info.db", null, 1);
    }

    /**
     * Reads one integer column from row 1. It returns 0 when the row is missing, the query fails
     * or the database cannot be opened. That matches the column default, so a value never written
     * and a value written as 0 read the same. The cursor is closed on every path.
     */
    private final int readColumn(String column) {
        try {
            SQLiteDatabase readableDatabase = getReadableDatabase();
            Cursor cursor = null;
            try {
                try {
                    cursor = readableDatabase.query("experiment_info", new String[]{column}, "_id = ?", new String[]{"1"}, null, null, null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            int value = cursor.getInt(0);
                            cursor.close();
                            return value;
                        }
                    }
                } catch (Throwable e) {
                    Log.e("SidekickExperimentInfoM", "Failed to get column during query: " + column, e);
                }
                if (cursor != null) {
                    cursor.close();
                }
                return 0;
            } catch (Throwable th) {
                if (cursor != null) {
                    cursor.close();
                }
                throw th;
            }
        } catch (Throwable e2) {
            Log.e("SidekickExperimentInfoM", "Failed to get column: ".concat(column), e2);
            return 0;
        }
    }

    /**
     * Updates the column in row 1 inside a transaction and inserts a row when the update changed
     * none. The insert sets only this column, so the other column takes its default 0. In an empty
     * table SQLite assigns 1 to the INTEGER PRIMARY KEY, so later updates hit that row.
     */
    private final void writeColumn(String column, int newState) {
        try {
            SQLiteDatabase writableDatabase = getWritableDatabase();
            ContentValues contentValues = new ContentValues();
            contentValues.put(column, newState);
            writableDatabase.beginTransaction();
            try {
                try {
                    if (writableDatabase.update("experiment_info", contentValues, "_id = ?", new String[]{"1"}) == 0) {
                        writableDatabase.insert("experiment_info", null, contentValues);
                    }
                    // Reached only when the update and any insert succeeded. If either throws, the
                    // catch skips this line and endTransaction in the finally rolls the change
                    // back.
                    writableDatabase.setTransactionSuccessful();
                    Log.i("SidekickExperimentInfoM", "Updated table successfully, column: " + column + " to " + newState);
                } catch (Throwable e) {
                    Log.e("SidekickExperimentInfoM", "Failed during transaction, column: " + column, e);
                }
            } finally {
                writableDatabase.endTransaction();
            }
        } catch (Throwable e2) {
            Log.e("SidekickExperimentInfoM", "Failed to update column: ".concat(column), e2);
        }
    }

    /**
     * A treatment_info of 1 means in treatment and 2 means in control; 0 sets both flags to 0.
     * Example: treatment_info 2 and sidekick_rendered 1 with the default projection yield the
     * single row (0, 1, 1).
     */
    public final Cursor queryExperimentInfo(String[] projection) {
        try {
            int treatmentInfo = readColumn("treatment_info");
            boolean sidekickRendered = readColumn("sidekick_rendered") == 1;
            // A null projection selects all three columns, in this order.
            if (projection == null) {
                projection = new String[]{"in_treatment", "in_control", "sidekick_rendered"};
            }
            Log.i("SidekickExperimentInfoM", "Sidekick query: " + Arrays.toString(projection));
            MatrixCursor matrixCursor = new MatrixCursor(projection);
            MatrixCursor.RowBuilder newRow = matrixCursor.newRow();
            for (String column : projection) {
                switch (column) {
                    case "in_treatment":
                        newRow.add(treatmentInfo == 1 ? 1 : 0);
                        break;
                    case "in_control":
                        newRow.add(treatmentInfo == 2 ? 1 : 0);
                        break;
                    case "sidekick_rendered":
                        newRow.add(sidekickRendered ? 1 : 0);
                        break;
                    default:
                        Log.w("SidekickExperimentInfoM", "Unknown column: " + column);
                        newRow.add(null);
                        break;
                }
            }
            return matrixCursor;
        } catch (Throwable e) {
            Log.e("SidekickExperimentInfoM", "query failed.", e);
            return null;
        }
    }

    public final void setTreatmentInfo(int newState) {
        // Only 0, 1 and 2 are stored; any other value is logged and ignored, and the previous
        // state stays.
        if (newState != 1 && newState != 2 && newState != 0) {
            Log.e("SidekickExperimentInfoM", "Unknown experiment state: " + newState);
            return;
        }
        writeColumn("treatment_info", newState);
    }

    public final void setSidekickRendered(boolean sidekickRendered) {
        // Stored as 1 or 0, and readers treat only 1 as rendered.
        writeColumn("sidekick_rendered", sidekickRendered ? 1 : 0);
    }

    @Override
    public final void onCreate(SQLiteDatabase sQLiteDatabase) {
        try {
            // Both columns are NOT NULL DEFAULT 0, so a row inserted with only one column gives
            // the other the value 0.
            sQLiteDatabase.execSQL("CREATE TABLE experiment_info (_id INTEGER PRIMARY KEY, treatment_info INTEGER NOT NULL DEFAULT 0, sidekick_rendered INTEGER NOT NULL DEFAULT 0)");
        } catch (Throwable e) {
            Log.e("SidekickExperimentInfoM", "Failed to create table", e);
        }
    }

    @Override
    public final void onUpgrade(SQLiteDatabase sQLiteDatabase, int oldVersion, int newVersion) {
        try {
            // Drops all stored data and recreates an empty table, whatever the old and new
            // versions are.
            sQLiteDatabase.execSQL("DROP TABLE IF EXISTS experiment_info");
            onCreate(sQLiteDatabase);
        } catch (Throwable e) {
            Log.e("SidekickExperimentInfoM", "Failed to upgrade table", e);
        }
    }
}
