package database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

import dorsalia.kim.rotationcontrol.TrialManager;

/**
 * One session on the app database: open, run statements, close.
 * tab1 holds the mode buttons of the notification and the floating menu, tab2 the per-app rules.
 */
public class RotationDatabase extends SQLiteOpenHelper {

    private SQLiteDatabase db;

    public RotationDatabase(Context context) {
        super(context, "rotation.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table tab1 (_action text, _show integer, _order integer);");
        db.execSQL("create table tab2 (_pkg_name text, _app_name text, _action text);");

        // Every mode starts as a button, in the order of the mode list.
        ArrayList<TrialManager.ModeInfo> modeList = TrialManager.getModeList();
        for (TrialManager.ModeInfo info : modeList) {
            ContentValues cv = new ContentValues();
            cv.put("_action", info.action);
            cv.put("_show", info.enabled ? 1 : 0);
            cv.put("_order", info.order);
            db.insert("tab1", null, cv);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public void open(boolean writable) {
        db = writable ? getWritableDatabase() : getReadableDatabase();
    }

    public Cursor rawQuery(String sql) {
        return db.rawQuery(sql, null);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void insert(String table, ContentValues values) {
        db.insert(table, null, values);
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }
}
