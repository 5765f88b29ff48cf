/*
 * Prepares a Robolectric test for screens that need a logged-in user with one group's forms on the
 * device. start() launches the local server on a free port and writes the login settings into
 * default shared preferences. It then fetches GetFormData for the group over SOAP, parses the XML
 * into FormData and saves it through Parser. Last, it reroutes AsyncTask execution onto a thread
 * pool. settle() then drives the main looper until the shared counter of running tasks reaches
 * zero, so start() must come before settle().
 */
package pelnerel.busstop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.ksoap2.serialization.PropertyInfo;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.simpleframework.xml.core.Persister;

import java.io.StringReader;
import java.util.Collections;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import pelnerel.busstop.Models.XmlModels.FormData;
import pelnerel.busstop.utilities.Parser;
import pelnerel.busstop.utilities.SoapHandler;
import standin.server.AssetServer;

/**
 * Test helper: the server stand-in with the settings a login leaves (user jdoe, id 42) and a group's
 * forms downloaded and stored the way a group switch stores them (GetFormData through the Parser).
 */
final class FieldLogin {

    private static final ExecutorService BACKGROUND = Executors.newCachedThreadPool();
    /**
     * Count of AsyncTask bodies handed to the overridden executor that have not finished. It is
     * raised before the hand-off, so settle() never reads zero while a task is queued but not yet
     * started.
     */
    private static final AtomicInteger running = new AtomicInteger();

    private FieldLogin() {
    }

    static AssetServer start(int groupId) throws Exception {
        // Port 0 lets the server choose a free port; its URLs are then read back into the
        // preferences below.
        AssetServer server = AssetServer.start(0);
        Context app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the settings are in place before SoapHandler reads the
        // service URL and credentials a few lines down.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("UserLoggedin", true)
                .putString("WebServiceURL", server.serviceUrl())
                .putString("WebSiteURL", server.webSiteUrl())
                .putString("WebServiceUsername", "acme-service")
                .putString("WebServicePassword", "svc-7Hq2")
                .putString("SupervisorId", "42")
                .putString("SupervisorName", "jdoe")
                .putInt("GroupId", groupId)
                .commit();
        PropertyInfo param = new PropertyInfo();
        param.setName("groupId");
        param.setValue(String.valueOf(groupId));
        // Runs synchronously on the test thread against the service URL just stored; the reply is
        // the raw XML of the group's forms.
        String reply = new SoapHandler(app).callSoapMethod("http://tempuri.org/GetFormData", "GetFormData",
                Collections.singletonList(param));
        // With strict set to false, Persister skips elements and attributes FormData does not map
        // instead of failing.
        FormData formData = new Persister().read(FormData.class, new StringReader(reply), false);
        // The progress callback is ignored, and the save runs before the executor override, so it
        // is never counted as background work.
        new Parser(app).SaveModelToDb(formData, (message, completed, total) -> { }, groupId);
        // From here on each AsyncTask body runs on a pool thread, while its results still go to
        // the paused main looper for settle() to deliver.
        ShadowPausedAsyncTask.overrideExecutor(command -> {
            running.incrementAndGet();
            BACKGROUND.execute(() -> {
                try {
                    command.run();
                } finally {
                    // In a finally block, so a task that throws still lowers the count and
                    // settle() does not wait out its deadline.
                    running.decrementAndGet();
                }
            });
        });
        return server;
    }

    /**
     * Runs the main looper until no AsyncTask started since start() is left running and their
     * results are delivered (20 s at most).
     */
    static void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            // Read before idling because a callback run by idle() can start a new task. For
            // example, before=0, then idle() runs an onPostExecute that submits another task, so
            // running becomes 1 and the loop goes round again.
            int before = running.get();
            shadowOf(Looper.getMainLooper()).idle();
            if (before == 0 && running.get() == 0) {
                return;
            }
            assertTrue("background work still running", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}
