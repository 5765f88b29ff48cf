/*
 * Checks what the Application sets up before any screen runs: a table for every model the database
 * helper declares, and two notification channels with their importance. It also checks that
 * opening a version 6 database file upgrades its schema and clears the logged-in flag.
 */
package pelnerel.busstop;

import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.busstop.manage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import pelnerel.busstop.Models.XmlModels.Building;
import pelnerel.busstop.Models.XmlModels.LocationType;
import pelnerel.busstop.Models.XmlModels.Locations;
import pelnerel.busstop.Models.XmlModels.Vehicle;
import pelnerel.busstop.Models.XmlModels.VehicleType;
import pelnerel.busstop.utilities.DatabaseHelper;
import pelnerel.busstop.utilities.DatabaseManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ApplicationClassTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void appStartsWithItsTablesAndNotificationChannels() throws Exception {
        assertTrue(app instanceof ApplicationClass);

        // DatabaseManager.getInstance() is already filled here because ApplicationClass calls init
        // at start.
        DatabaseHelper helper = DatabaseManager.getInstance().getHelper();
        // MODEL_CLASSES is private, so it is read by reflection; the loop then follows whatever
        // list the helper keeps rather than a list written into the test.
        Field models = DatabaseHelper.class.getDeclaredField("MODEL_CLASSES");
        models.setAccessible(true);
        for (Class<?> model : (Class<?>[]) models.get(null)) {
            assertTrue(model.getSimpleName(), helper.getDao(model).isTableExists());
        }

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channel ids must match exactly, including the different capitalisation of the two.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("Accident Channel1").getImportance());
        assertEquals(NotificationManager.IMPORTANCE_LOW, nm.getNotificationChannel("Accident channel2").getImportance());
    }

    /** A version 6 database gets the equipment tables and location columns, and the user logs in again. */
    @Test
    public void upgradeFromVersion6AddsEquipmentTablesAndLogsOut() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        prefs.edit().putBoolean(app.getString(R.string.UserLoggedin), true).commit();
        // Writes the old file before the helper opens the database in this test, so the first
        // getWritableDatabase below finds version 6 and runs the upgrade.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("PelnerelBusStop.sqlite"), null);
        old.execSQL("CREATE TABLE locations (_ID INTEGER PRIMARY KEY AUTOINCREMENT, DESCRIPTION VARCHAR,"
                + " ADDRESS VARCHAR, LATITUDE VARCHAR, LONGITUDE VARCHAR, LOCATION_CODE VARCHAR)");
        old.setVersion(6);
        old.close();

        DatabaseHelper helper = DatabaseManager.getInstance().getHelper();
        Cursor columns = helper.getWritableDatabase().rawQuery("PRAGMA table_info(locations)", null);
        List<String> names = new ArrayList<>();
        while (columns.moveToNext()) names.add(columns.getString(1));
        columns.close();
        assertTrue(names.toString(), names.containsAll(List.of("LocationType", "LocationSubtype", "Location")));
        for (Class<?> added : new Class<?>[]{Building.class, Vehicle.class, VehicleType.class, LocationType.class}) {
            assertTrue(added.getSimpleName(), helper.getDao(added).isTableExists());
        }
        // Inserting a row checks that the Locations DAO's columns now fit the upgraded table.
        helper.getDao(Locations.class).create(new Locations());
        // The default true means only a stored false, written during the upgrade, passes.
        assertFalse(prefs.getBoolean(app.getString(R.string.UserLoggedin), true));
    }
}
