/*
 * Checks what Parser records in default preferences after SaveModelToDb: the FORMS_SAVED flag, and
 * each form's version as a float stored under its form id. download fetches a group's FormData
 * over SOAP from the local AssetServer and reads it with Simple XML; DatabaseHelperTest reuses it
 * together with NO_PROGRESS. The test runs three imports in order, raising a form version before
 * the second and third, and drops the Locations table before the last one so a failed import can
 * be compared with the saved state.
 */
package pelnerel.busstop.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.serialization.PropertyInfo;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.simpleframework.xml.core.Persister;

import java.util.Collections;

import pelnerel.busstop.Models.XmlModels.FormData;
import pelnerel.busstop.ProgressListener;
import standin.server.AssetServer;

/** Parser's record of what was imported: FORMS_SAVED and each form's version, under its form id. */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {

    /**
     * Listener that ignores every progress call, for callers that only need the import to finish.
     */
    public static final ProgressListener NO_PROGRESS = (table, current, max) -> { };

    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private AssetServer server;

    @Before
    public void startServer() throws Exception {
        server = AssetServer.start(0);
        prefs.edit().putString("WebServiceURL", server.serviceUrl()).putString("WebServiceUsername", "acme-service")
                .putString("WebServicePassword", "svc-7Hq2").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A group's FormData, fetched and read as GroupSelectionDialog does. */
    public static FormData download(Context context, String groupId) throws Exception {
        PropertyInfo param = new PropertyInfo();
        param.setName("groupId");
        param.setValue(groupId);
        // SoapHandler sends this to the URL and credentials in default preferences; the reply is
        // the result text, the group's FormData XML.
        String reply = new SoapHandler(context).callSoapMethod("http://tempuri.org/GetFormData", "GetFormData", Collections.singletonList(param));
        // Passing false turns off strict reading, so XML with no matching field in FormData is
        // skipped instead of failing the read.
        return new Persister().read(FormData.class, reply, false);
    }

    @Test
    public void versionsAreRecordedOnlyForACompleteImport() throws Exception {
        Parser parser = new Parser(app);
        parser.SaveModelToDb(download(app, "1"), NO_PROGRESS, 1);
        assertTrue(prefs.getBoolean("FORMS_SAVED", false));
        // Form 12 is at version 1 and form 14 at version 2, each stored as a float under its id.
        assertEquals(1.0f, prefs.getFloat("12", 0), 0);
        assertEquals(2.0f, prefs.getFloat("14", 0), 0);

        // Serving a higher version for form 12 makes the next import record 1.5.
        server.setFormVersion("12", "1.5");
        parser.SaveModelToDb(download(app, "1"), NO_PROGRESS, 1);
        assertEquals(1.5f, prefs.getFloat("12", 0), 0);

        // The next import fails at its first location: nothing of it counts as saved.
        DatabaseManager.getInstance().getHelper().getWritableDatabase().execSQL("DROP TABLE Locations");
        server.setFormVersion("12", "1.6");
        parser.SaveModelToDb(download(app, "1"), NO_PROGRESS, 1);
        assertFalse(prefs.getBoolean("FORMS_SAVED", true));
        // Version 1.6 is not recorded: form 12 still reads 1.5, and FORMS_SAVED is cleared instead
        // of staying true from the earlier import.
        assertEquals(1.5f, prefs.getFloat("12", 0), 0);
    }
}
