package com.sysalio.datavault;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.IOException;

/**
 * One SQLiteOpenHelper per database and table name. Its names come from DataVault's static
 * fields at construction, so a DataVault must have set them first; it keeps its table name.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final int DATABASE_VERSION = 1;
    private static final String ID = "pk_id";
    private static final String DATA = "data";
    private static final String INIT_VECTOR = "init_vector";

    /** the helper of the most recently named database and table **/
    private static DatabaseHelper instance = null;
    String createStringTable;
    final String tableName;

    private DatabaseHelper(Context context) {
        super(context, DataVault.getDatabaseName(), null, DATABASE_VERSION);
        this.tableName = DataVault.getTableName();
        // ON CONFLICT REPLACE makes an insert with an existing pk_id replace that row, which is
        // how storeData overwrites an entry.
        this.createStringTable = "CREATE TABLE IF NOT EXISTS " + this.tableName + "(" + ID + " TEXT, " + DATA + " BLOB, " + INIT_VECTOR + " BLOB, UNIQUE(" + ID + ") ON CONFLICT REPLACE)";
    }

    public static DatabaseHelper getInstance(Context context) {
        // A DataVault of other names gets a helper of its own; earlier DataVaults keep theirs.
        if (DatabaseHelper.instance == null || !DataVault.getDatabaseName().equals(DatabaseHelper.instance.getDatabaseName())
                || !DataVault.getTableName().equals(DatabaseHelper.instance.tableName)) {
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
    public void onOpen(SQLiteDatabase db) {
        // onCreate runs only for a new database file, so a table of another name in an existing
        // database is made here.
        this.onCreate(db);
    }
    
	@Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // A version bump drops the table, so every stored entry is lost.
        db.execSQL("DROP TABLE IF EXISTS " + this.tableName);
        this.onCreate(db);
        db.close();
    }

    public void cleanTable() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.execSQL("DROP TABLE IF EXISTS " + this.tableName);
        this.onCreate(db);
        db.close();
    }
    
	public void insertValues(ContentValues contentValues) throws IOException {
        SQLiteDatabase db = this.getWritableDatabase();
        long rowId = db.insert(this.tableName, null, contentValues);
        db.close();
        if (rowId == -1) {
            throw new IOException("No row inserted");
        }
    }

    public void deleteValues(String entryName) throws IOException {
        SQLiteDatabase db = this.getWritableDatabase();
        // entryName must already be sanitized by the caller. A name with no row deletes zero rows
        // and does not throw.
        String whereClause = ID + "='" + entryName + "'";
        int rowsDeleted;
        rowsDeleted = db.delete(this.tableName, whereClause, null);
        if (rowsDeleted == -1) {
            throw new IOException("No rows deleted");
        }
        db.close();
    }
}
