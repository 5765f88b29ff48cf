package pelnerel.busstop.utilities;

import android.content.Context;

import java.io.File;
import java.io.IOException;

/**
 * Holds the one DatabaseHelper of the process. ApplicationClass calls init(Context) at start; every
 * other class reaches the database through getInstance().getHelper(). It is also the way to
 * DatabaseHelper's package-private backup, restore and reset methods.
 */
public class DatabaseManager {

    private static DatabaseManager instance;

    private final DatabaseHelper helper;

    private DatabaseManager(Context context) {
        helper = new DatabaseHelper(context);
    }

    /**
     * Each call replaces the instance with a new helper. getInstance returns null until init has
     * run.
     */
    public static synchronized void init(Context context) {
        instance = new DatabaseManager(context);
    }

    /**
     * Both methods are synchronized on the class, so a thread calling this sees the instance set
     * by init.
     */
    public static synchronized DatabaseManager getInstance() {
        return instance;
    }

    public DatabaseHelper getHelper() {
        return helper;
    }

    /**
     * Empties the form and session tables but keeps the database open, so the caller can download
     * new data into it straight away. (DatabaseHelper.deleteDb would end the process.)
     */
    public void deleteAndResetDatabase() {
        helper.deleteTableAndResetDatabase();
    }

    public File backupDb(Context context) {
        return helper.backupDb(context);
    }

    /**
     * Copies the backup over the live database and ends the process, so the next start opens it.
     */
    public void restoreDb(File backupFile) throws IOException {
        helper.restoreDb(backupFile);
    }
}
