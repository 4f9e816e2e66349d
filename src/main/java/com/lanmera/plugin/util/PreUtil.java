/*
 * Reads and writes int and string values in one private SharedPreferences file, so int and string
 * keys share a single namespace.
 */
package com.lanmera.plugin.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreUtil {
    private static final String PREFF_FILE = "PREFF_FILE" ;

    /**
     * Returns kDefault when the key is absent; a key stored as a string makes getInt throw
     * ClassCastException.
     */
    public static int getInt(Context context, String key, int kDefault){
        SharedPreferences pref = context.getSharedPreferences(PREFF_FILE, Context.MODE_PRIVATE);
        return pref.getInt(key, kDefault);
    }

    /**
     * apply() updates memory at once and writes to disk asynchronously, so a later getInt sees the
     * value immediately.
     */
    public static void setInt(Context context, String key, int value){
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFF_FILE, Context.MODE_PRIVATE).edit();
        editor.putInt(key, value);
        editor.apply();
    }

    public static String getString(Context context, String key, String kDefault){
        SharedPreferences pref = context.getSharedPreferences(PREFF_FILE, Context.MODE_PRIVATE);
        return pref.getString(key, kDefault);
    }

    public static void setString(Context context, String key, String value){
        SharedPreferences.Editor editor = context.getSharedPreferences(PREFF_FILE, Context.MODE_PRIVATE).edit();
        editor.putString(key, value);
        editor.apply();
    }
}
