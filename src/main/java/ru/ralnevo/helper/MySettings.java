/*
 * Typed read and write access to the app's settings, all kept in one private SharedPreferences
 * file whose name comes from a string resource. Each public getter or setter takes its key from a
 * string resource and delegates to a private helper, which opens the file and either reads with a
 * fixed fallback or writes and commits at once. The fallbacks (empty string, -1 for numbers, false
 * for booleans) double as "not stored yet" markers: setDefaultSettings tests them to seed missing
 * values, and callers test -1 to detect a missing trial start time.
 */
package ru.ralnevo.helper;

import android.content.Context;
import android.content.SharedPreferences;

import ru.ralnevo.satcontrol.MainActivity;
import ru.ralnevo.satcontrolldemo.R;

public class MySettings {

    // Get, Set login
    public static String getLogin(Context context) {
        return getStringValue(context, context.getString(R.string.settingslogin));
    }

    public static void setLogin(Context context, String login) {
        setStringValue(context, context.getString(R.string.settingslogin), login);
    }

    // -- Get, Set Demo

    // Get, Set IsDemo
    public static boolean getIsDemo(Context context) {
        // Reads false until setIsDemo has stored a value.
        return getBooleanValue(context, context.getString(R.string.settingsIsDemo));
    }

    public static void setIsDemo(Context context, boolean value) {
        setBooleanValue(context, context.getString(R.string.settingsIsDemo), value);
    }

    // Get, Set TimeStart
    public static long getTimeStart(Context context) {
        // Returns -1 when no start time has been stored; MainActivity.Demo uses that to choose
        // between recording the trial start and checking it.
        return getLongValue(context, context.getString(R.string.timeStart));
    }

    public static void setTimeStart(Context context, long value) {
        setLongValue(context, context.getString(R.string.timeStart), value);
    }

    // -- Get, Set Language

    public static final String LANGUAGE_ENG = "en_US";
    /**
     * These codes are what gets stored; MainActivity maps LANGUAGE_ENG to the "en" locale and any
     * other stored value, including the empty fallback, to "ru".
     */
    public static final String LANGUAGE_RUS = "ru_RU";

    public static String getLanguage(Context context) {
        return getStringValue(context, context.getString(R.string.settingslanguage));
    }

    public static void setLanguage(Context context, String language) {
        setStringValue(context, context.getString(R.string.settingslanguage), language);
    }

    // -- Get, Set password

    public static String getPassword(Context context) {
        return getStringValue(context, context.getString(R.string.settingsPassword));
    }

    public static void setPassword(Context context, String password) {
        setStringValue(context, context.getString(R.string.settingsPassword), password);
    }

    // -- Get, Set showDialog

    public static void setShowDemo(Context context, int value) {
        setIntValue(context, context.getString(R.string.show_dialog_demo), value);
    }

    public static int getShowDemo(Context context) {
        // Returns -1 when nothing is stored, which setDefaultSettings replaces with
        // MainActivity.SHOW_DEMO.
        return getIntValue(context, context.getString(R.string.show_dialog_demo));
    }

    // -- Set default settings --

    /**
     * Fill in the settings that are not stored yet
     */
    public static void setDefaultSettings(Context context) {
        // Each check compares against the getter's fallback, so only missing or empty values are
        // written; login and password are written back as the same empty string, which stores the
        // key without changing what the getters return.
        String defaultValue = "";

        if (getLogin(context).equals(defaultValue))
            setLogin(context, defaultValue);
        if (getPassword(context).equals(defaultValue))
            setPassword(context, defaultValue);
        // A missing language becomes Russian, so a first launch uses the Russian locale and
        // background.
        if (getLanguage(context).equals(""))
            setLanguage(context, LANGUAGE_RUS);
        if (getShowDemo(context) == -1)
            setShowDemo(context, MainActivity.SHOW_DEMO);
    }


    // -- private methods for work with SharedPreferences
    private static void setIntValue(Context context, String propertyName, int value) {
        SharedPreferences sPref = context.getSharedPreferences(context.getString(R.string.FileSettings), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putInt(propertyName, value);
        // commit() writes synchronously before returning, so a following getter sees the value;
        // its success result is not checked.
        ed.commit();
    }

    private static void setLongValue(Context context, String propertyName, long value) {
        SharedPreferences sPref = context.getSharedPreferences(context.getString(R.string.FileSettings), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putLong(propertyName, value);
        ed.commit();
    }

    private static long getLongValue(Context context, String propertyName) {
        SharedPreferences sPref = context.getSharedPreferences(context.getString(R.string.FileSettings), Context.MODE_PRIVATE);
        // -1 is the fallback for a missing key, so a stored -1 reads the same as no value.
        long result = sPref.getLong(propertyName, -1);
        return result;
    }

    private static int getIntValue(Context context, String propertyName) {
        SharedPreferences sPref = context.getSharedPreferences(context.getString(R.string.FileSettings), Context.MODE_PRIVATE);
        int result = sPref.getInt(propertyName, -1);
        return result;
    }

    private static String getStringValue(Context context, String propertyName) {
        SharedPreferences sPref = context.getSharedPreferences(context.getString(R.string.FileSettings), Context.MODE_PRIVATE);
        // Missing strings read as the empty string rather than null, so callers call equals or
        // length on the result directly.
        String result = sPref.getString(propertyName, "");
        return result;
    }

    private static void setStringValue(Context context, String propertyName, String value) {
        SharedPreferences sPref = context.getSharedPreferences(context.getString(R.string.FileSettings), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putString(propertyName, value);
        ed.commit();
    }

    private static boolean getBooleanValue(Context context, String propertyName) {
        SharedPreferences sPref = context.getSharedPreferences(context.getString(R.string.FileSettings), Context.MODE_PRIVATE);
        boolean result = sPref.getBoolean(propertyName, false);
        return result;
    }

    private static void setBooleanValue(Context context, String propertyName, boolean value) {
        SharedPreferences sPref = context.getSharedPreferences(context.getString(R.string.FileSettings), Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = sPref.edit();
        ed.putBoolean(propertyName, value);
        ed.commit();
    }
}
