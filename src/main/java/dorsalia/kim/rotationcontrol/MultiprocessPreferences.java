/*
 * Exposes the app's default SharedPreferences through a ContentProvider, so that code in any
 * process can read and write them by content URI. Reader builds URIs of the form
 * authority/key/type, and query answers with a one-column cursor that holds the value, or has no
 * row when the key is absent, which the cursor helpers turn into the caller's default. Editor
 * collects values in a ContentValues, and commit sends them to insert, which stores each one by
 * its runtime type. The static authority, matcher and base URI are filled lazily by init, either
 * from the provider's onCreate or from the first URI a client builds.
 */
package dorsalia.kim.rotationcontrol;

import android.annotation.SuppressLint;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.preference.PreferenceManager;

import androidx.annotation.NonNull;

import java.util.Map;

/**
 * Class supports multiprocess preferences
 *
 */
@SuppressWarnings("ConstantConditions")
public class MultiprocessPreferences extends ContentProvider {

    public static String AUTHORITY;
    public static Uri contentUri;
    /**
     * Match code returned for any URI with exactly two path segments under the authority; every
     * other URI is rejected by query, insert and delete.
     */
    private static final int PREFS = 0x10000;
    private static UriMatcher uriMatcher;

    /**
     * Closes the cursor after reading. A missing cursor or an empty one, meaning the key is
     * absent, yields defValue; otherwise any stored int above zero reads as true, matching the 1
     * or 0 that query writes.
     */
    private static boolean getBooleanFromCursor(Cursor cursor, boolean defValue){
        if(cursor == null) return defValue;
        if(cursor.moveToFirst()) defValue = cursor.getInt(0) > 0;
        cursor.close();
        return defValue;
    }

    /**
     * Calls init first if needed, so a client can build URIs before the provider's onCreate has
     * run in its process. Appends the key and the type name as the two path segments that query
     * reads back.
     */
    private static final Uri buildUri(Context context, String key, String type){
        if(contentUri == null) init(context);
        return contentUri.buildUpon().appendPath(key).appendPath(type).build();
    }

    /**
     * Collects values locally, and nothing reaches the preferences until commit. commit uses
     * placeholder segments only to satisfy the two-segment URI match, because insert takes keys
     * from the ContentValues and not from the path.
     */
    public static class Editor{
        private ContentValues values = new ContentValues();
        Context context;
        private Editor(Context context) {
            this.context = context;
        }

        public void commit(){
            context.getContentResolver().insert(buildUri(context, "key", "type"), values);
        }

        public Editor putBoolean(String key, boolean value){
            values.put(key, value);
            return this;
        }

        public Editor putInt(String key, int value){
            values.put(key, value);
            return this;
        }

        public Editor putString(String key, String value){
            values.put(key, value);
            return this;
        }

    }

    /**
     * Get reader.
     *
     * @param context the context to get reader.
     * @return the reader.
     */
    public static Reader reader(Context context) {
        return new Reader(context);
    }

    /**
     * Same read pattern as the boolean helper: no cursor or no row gives defValue, and the cursor
     * is closed either way.
     */
    private static int getIntFromCursor(Cursor cursor, int defValue) {
        if (cursor == null) return defValue;
        if (cursor.moveToFirst()) defValue = cursor.getInt(0);
        cursor.close();
        return defValue;
    }

    private static String getStringFromCursor(Cursor cursor, String defValue) {
        if (cursor == null) return defValue;
        if (cursor.moveToFirst()) defValue = cursor.getString(0);
        cursor.close();
        return defValue;
    }

    public static class Reader {
        private Context context;

        private Reader(Context context) {
            this.context = context;
        }

        public Editor edit() {
            return new Editor(context);
        }

        public int getInt(String key, int defValue) {
            return getIntFromCursor(context.getContentResolver().query(
                    buildUri(context, key, "integer"),
                    null, null, null, null), defValue);
        }

        public String getString(String key, String defValue) {
            return getStringFromCursor(context.getContentResolver().query(
                    buildUri(context, key, "string"),
                    null, null, null, null), defValue);
        }

        public boolean getBoolean(String key, boolean defValue) {
            return getBooleanFromCursor(context.getContentResolver().query(
                    buildUri(context, key, "boolean"),
                    null, null, null, null), defValue);
        }
    }

    /**
     * Sets the fixed authority, registers the two-segment wildcard pattern and builds the base
     * URI. Both onCreate and buildUri guard their call, so a second run only rebuilds the same
     * values.
     */
    private static void init(Context context){
        AUTHORITY = "dorsalia.kim.rotationcontrol.PREFFERENCE_AUTHORITY";
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(AUTHORITY, "*/*", PREFS);
        contentUri = Uri.parse("content://" + AUTHORITY);
    }

    @Override
    public boolean onCreate(){
        if(uriMatcher == null) init(getContext());
        return true;
    }

    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder){
        int match = uriMatcher.match(uri);
        if(match != PREFS) throw new IllegalArgumentException("Unsupported uri " + uri);
        final String key = uri.getPathSegments().get(0);
        final String type = uri.getPathSegments().get(1);
        MatrixCursor cursor = new MatrixCursor(new String[]{key});
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext());
        if(!pref.contains(key)) return cursor;
        MatrixCursor.RowBuilder rowBuilder = cursor.newRow();
        if("boolean".equals(type)){
            rowBuilder.add(pref.getBoolean(key, false) ? 1 : 0);
        } else if("integer".equals(type)){
            rowBuilder.add(pref.getInt(key, 0));
        } else if("long".equals(type)){
            rowBuilder.add(pref.getLong(key, 0L));
        } else if("float".equals(type)){
            rowBuilder.add(pref.getFloat(key, 0.0f));
        } else if("string".equals(type)){
            rowBuilder.add(pref.getString(key, null));
        }
        else throw new IllegalArgumentException("Unsupported type " + uri);
        return cursor;
    }

    @Override
    public String getType(@NonNull Uri uri){
        return "vnd.android.cursor.item/vnd."+AUTHORITY+".item";
    }

    @Override
    public Uri insert(@NonNull Uri uri, ContentValues contentValues){
        int match = uriMatcher.match(uri);
        if(match != PREFS) throw new IllegalArgumentException("Unsupported uri " + uri);
        SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit();
        for(Map.Entry<String, Object> entry : contentValues.valueSet()){
            Object value = entry.getValue();
            String key = entry.getKey();
            if(value == null) edit.remove(key);
            else if(value instanceof Boolean) edit.putBoolean(key, (Boolean) value);
            else if(value instanceof Long) edit.putLong(key, (Long) value);
            else if(value instanceof Integer) edit.putInt(key, (Integer) value);
            else if(value instanceof Float) edit.putFloat(key, (Float) value);
            else if(value instanceof String) edit.putString(key, (String) value);
            else throw new IllegalArgumentException("Unsupported type " + uri);
        }
        edit.apply();
        return null;
    }

    @SuppressLint("ApplySharedPref")
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        int match = uriMatcher.match(uri);
        if(match != PREFS) throw new IllegalArgumentException("Unsupported uri " + uri);
        PreferenceManager.getDefaultSharedPreferences(getContext().getApplicationContext()).edit().clear().commit();
        return 0;
    }

    @Override
    public int update(@NonNull Uri uri, ContentValues contentValues, String selection, String[] selectionArgs){
        throw new UnsupportedOperationException();
    }
}
