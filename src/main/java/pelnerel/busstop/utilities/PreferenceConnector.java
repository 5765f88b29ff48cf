package pelnerel.busstop.utilities;

import android.content.Context;
import android.content.SharedPreferences;

/**
* This class is responsible for reading and writing shared preferences
*/

public class PreferenceConnector {

    /**
     * Every read and write in this class goes to this one preferences file, so a key written here
     * is only visible to callers that read through this class, not through the default shared
     * preferences.
     */
    private static final String PREF_NAME = "PEOPLE_PREFERENCES";
    private static final int MODE = Context.MODE_PRIVATE;


    /**
     * This method reads a string from preferences
     * @param context
     * @param key
     * @param defaultValue
     * @return
     */
    public static String readString(Context context, String key, String defaultValue) {
        // Returns defaultValue only when the key is absent; a key stored under another type makes
        // SharedPreferences throw ClassCastException.
        return getPreferences(context).getString(key, defaultValue);
    }

    /**
     * This method is responsible for writing string
     * @param context
     * @param key
     * @param value
     */
    public static void writeString(Context context, String key, String value) {
        // commit() writes synchronously and blocks the calling thread until the value is on disk;
        // apply() would return before the write finishes.
        getEditor(context).putString(key, value).commit();
    }


    /**
     * This method is responsible for writing integer
     * @param context
     * @param key
     * @param value
     */
    public static void writeInteger(Context context, String key, int value) {
        getEditor(context).putInt(key, value).commit();
    }

    /**
     * This method reads boolean from the shared preferences
     * @param context
     * @param key
     * @param defaultValue
     * @return
     */

    public static boolean readBoolean(Context context, String key,
                                      boolean defaultValue) {
        return getPreferences(context).getBoolean(key, defaultValue);
    }


    /**
     * This method read float
     * @param context
     * @param key
     * @param defaultValue
     * @return
     */
    public static float readFloat(Context context, String key, float defaultValue) {
        return getPreferences(context).getFloat(key, defaultValue);
    }
    /**
     * This method writes float to the shared preferences
     * @param context
     * @param key
     * @param value
     */
    public static void writeFloat(Context context, String key, float value) {
        getEditor(context).putFloat(key, value).commit();
    }

    /**
     * This method returns the shared preferences of the application
     * @param context
     * @return Shared preference
     */

    private static SharedPreferences getPreferences(Context context) {
        // A new editor is made on every call, so each write method commits exactly one key on its
        // own.
        return context.getSharedPreferences(PREF_NAME, MODE);
    }

    /**
     * This method returns the preferences editor
     * @param context
     * @return Editor used to write shared preferences
     */

    private static SharedPreferences.Editor getEditor(Context context) {
        return getPreferences(context).edit();
    }

    /**
     * This method write boolean to preferences
     * @param context
     * @param key
     * @param value
     */

    public static void writeBoolean(Context context, String key, boolean value) {
        getEditor(context).putBoolean(key, value).commit();
    }

    /**
     * This method read integer from preferences
     * @param context
     * @param key
     * @param defaultValue
     * @return  returns integer value
     */
    public static int readInteger(Context context, String key, int defaultValue) {
        return getPreferences(context).getInt(key, defaultValue);
    }


    /**
     * This method read long
     * @param context
     * @param key
     * @param defaultValue
     * @return
     */
    public static long readLong(Context context, String key, long defaultValue) {
        return getPreferences(context).getLong(key, defaultValue);
    }

    /**
     * This method writes Long
     * @param context
     * @param key
     * @param value
     */
    public static void writeLong(Context context, String key, long value) {
        getEditor(context).putLong(key, value).commit();
    }

    /**
     * The constants are named for a website but hold keys ending in companyName; they are
     * preference keys, so changing the strings makes stored values unreachable.
     */
    public static final String old_companyWebsite = "old_companyName";
    public static final String new_companyWebsite = "new_companyName";
}
