package com.sysalio.datavault;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * One SQLiteOpenHelper per process. Its database and table names come from DataVault's static
 * fields at construction, so a DataVault must have set them first.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String ID = "pk_id";
    private static final String DATA = "data";
    private static final String INIT_VECTOR = "init_vector";

    /** singleton pattern **/
    private static DatabaseHelper instance = null;
    String createStringTable;

    private DatabaseHelper(Context context) {
        super(context, DataVault.getDatabaseName(), null, DATABASE_VERSION);
        // ON CONFLICT REPLACE makes an insert with an existing pk_id replace that row, which is
        // how storeData overwrites an entry.
        this.createStringTable = "CREATE TABLE " + DataVault.getTableName() + "(" + ID + " TEXT, " + DATA + " BLOB, " + INIT_VECTOR + " BLOB, UNIQUE(" + ID + ") ON CONFLICT REPLACE)";
    }

    public static DatabaseHelper getInstance(Context context) {
        if (DatabaseHelper.instance == null) {
            // The application context is kept so the singleton does not hold on to an Activity.
            DatabaseHelper.instance = new DatabaseHelper(context.getApplicationContext());
        }
        return DatabaseHelper.instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // create table here
        db.execSQL(this.createStringTable);
    }
    
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version bump drops the table, so every stored entry is lost.
        db.execSQL("DROP TABLE IF EXISTS " + DataVault.getTableName());
        this.onCreate(db);
        db.close();
    }

    public void cleanTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + DataVault.getTableName());
        this.onCreate(db);
        db.close();
    }
    
	public void insertValues(ContentValues contentValues) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.insert(DataVault.getTableName(), null, contentValues);
        db.close();
    }

    public void deleteValues(String entryName) throws IOException {
        SQLiteDatabase db = this.getWritableDatabase();
        // entryName must already be sanitized by the caller. A name with no row deletes zero rows
        // and does not throw.
        String whereClause = ID + "='" + entryName + "'";
        int rowsDeleted;
        rowsDeleted = db.delete(DataVault.getTableName(), whereClause, null);
        if (rowsDeleted == -1) {
            throw new IOException("No rows deleted");
        }
        db.close();
    }
}
