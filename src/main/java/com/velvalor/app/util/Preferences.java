/*
 * Wraps one SharedPreferences file, named after the app's package and opened in private mode,
 * behind a lazily created shared instance. init must run before any getter or setter, because both
 * fields stay null until then; TobBarActivity.onCreate calls it on each screen creation. Each
 * setter writes one value and applies it asynchronously, and each getter returns a fixed default
 * for an absent key.
 */
package com.velvalor.app.util;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {

    public final static String SERVER_TYPE = "SERVER_TYPE";

    private volatile static Preferences instance;
    public static Preferences getInstance() {
        if (instance == null) {
            instance = new Preferences();
        }
        return instance;
    }

    Preferences() {
    }

    private SharedPreferences mPreferences;
    private SharedPreferences.Editor mEditor;

    public void init(Context context){
        mPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        // One editor is kept for all writes; each setter applies right after its put, so no change
        // waits between calls.
        mEditor = mPreferences.edit();
    }

    public void setStringPreferences(String key, String value) {
        mEditor.putString(key, value);
        mEditor.apply();
    }

    public void setIntPreferences(String key, int value) {
        mEditor.putInt(key, value);
        mEditor.apply();
    }

    /**
     * Takes a primitive long, so a long or int argument is stored with putLong. A null Long argument
     * throws NullPointerException when unboxed.
     */
    public void setLongPreferences(String key, long value) {
        mEditor.putLong(key, value);
        mEditor.apply();
    }

    public void setBooleanPreferences(String key, boolean value) {
        mEditor.putBoolean(key, value);
        mEditor.apply();
    }

    public void setFloatPreferences(String key, float value) {
        mEditor.putFloat(key, value);
        mEditor.apply();
    }


    public String getStringPreferences(String key) {
        // Absent keys read as empty string, 0, 0L, false or 0.0f, so a stored default value cannot
        // be told apart from a missing key.
        return mPreferences.getString(key, "");
    }

    public int getIntPreferences(String key) {
        return mPreferences.getInt(key, 0);
    }

    public long getLongPreferences(String key) {
        return mPreferences.getLong(key, 0L);
    }

    public boolean getBooleanPreferences(String key) {
        return mPreferences.getBoolean(key, false);
    }

    public float getFloatPreferences(String key) {
        return mPreferences.getFloat(key, 0.0f);
    }
}
