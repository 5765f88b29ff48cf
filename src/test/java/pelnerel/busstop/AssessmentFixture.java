/*
 * Shared base for Robolectric assessment tests. Before each test it starts FieldLogin's server for
 * group 1 and writes the S3 endpoint and key preferences. It also grants the camera permission and
 * empties FileProvider's path cache; after each test it stops the server. A test builds a session
 * with newSession, which stores it in MainActivity.assessmentSession, and then calls open, which
 * reads the location back from that static field, so newSession must run first. The view helpers
 * search from the answers layout, and each tap or result drains the main looper so posted work
 * runs before the next assertion.
 */
package pelnerel.busstop;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.busstop.manage.R;

import org.junit.After;
import org.junit.Before;
import org.ksoap2.serialization.PropertyInfo;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import pelnerel.busstop.Models.XmlModels.AssessmentForm;
import pelnerel.busstop.Models.XmlModels.AssessmentSession;
import pelnerel.busstop.Models.XmlModels.SupervisorDetails;
import pelnerel.busstop.utilities.DatabaseManager;
import pelnerel.busstop.utilities.SoapHandler;
import pelnerel.busstop.utilities.VirtualDb;
import standin.server.AssetServer;

/**
 * FieldLogin's stand-in and group 1's forms, with the S3 settings and AWS keys a login leaves, and
 * MainActivity's session for a task of form 12 as the task and pre-assessment
 * screens fill it; plus the taps the assessment tests share.
 */
abstract class AssessmentFixture {

    /**
     * The Robolectric application that every helper uses for preferences, permissions, strings and
     * file paths.
     */
    final Application app = RuntimeEnvironment.getApplication();
    AssetServer server;

    @Before
    public void loginAndDownloadForms() throws Exception {
        // Kept in a field so stopServer can stop it; its s3Endpoint feeds the preference written
        // below.
        server = FieldLogin.start(1);
        // commit() writes synchronously, so the values are in place before any activity the test
        // opens reads them.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("S3Endpoint", server.s3Endpoint())
                .putString(app.getString(R.string.pref_BucketKey), "AKIASTANDINACME00001")
                .putString(app.getString(R.string.pref_SecretKey), "acmeStandInSecretKey0000000000000000000")
                .commit();
        // The permission is granted up front so that tapping the camera button starts the capture
        // intent takePicture expects.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // FileProvider keeps the folders it maps per process; each test has its own.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static field, so reflection must open it; get(null) reads its static
        // value.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    Object soap(String method, Object... namesAndValues) throws Exception {
        List<PropertyInfo> params = new ArrayList<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            PropertyInfo param = new PropertyInfo();
            param.setName((String) namesAndValues[i]);
            param.setValue(namesAndValues[i + 1]);
            params.add(param);
        }
        // A new SoapHandler serves each call, and whatever callSoapMethod returns is passed back
        // as it is.
        return new SoapHandler(app).callSoapMethod("http://tempuri.org/" + method, method, params);
    }

    /** The session of a task of form 12 at this location, with the header the pre-assessment collects. */
    AssessmentSession newSession(String location) {
        // Form 12 must already be in the database helper; if null comes back, the calls on form
        // below throw NullPointerException.
        AssessmentForm form = DatabaseManager.getInstance().getHelper().getAssessmentForm("12");
        AssessmentSession session = new AssessmentSession();
        // The start time uses the app's own pattern with Locale.US, so its text does not depend on
        // the device locale.
        session.setStartTime(new SimpleDateFormat(NetworkHelper.START_TIME_FORMAT, Locale.US).format(new Date()));
        session.setFormId(form.getmId());
        session.setFormName(form.getTitle());
        session.setFormType(form.getFormType());
        session.setSupervisor_name("jdoe");
        session.setSupervisor_id("42");
        session.setTaskId("101");
        session.setUniqueId(UUID.randomUUID());
        // The returned form is not kept; the line runs only for what the call does.
        new VirtualDb(app, form.getmId()).getAssessmentForm();
        session.setLocation(location);
        // Three header details in this order; only busstop_id auto-populates, and its value equals
        // the location. Wrapping in ArrayList makes the immutable List.of result modifiable.
        session.setSupervisorDetails(new ArrayList<>(List.of(
                detail("busstop_id", "Bus Stop ID", "drop_down", location), detail("address", "Address", "map", "12 Harbor Rd"),
                detail("time", "Time", "Time", "10:30 AM"))));
        session.setAssessmentMode("Collection");
        // open reads the location for its locationId extra from this static field.
        MainActivity.assessmentSession = session;
        return session;
    }

    static SupervisorDetails detail(String id, String name, String type, String value) {
        SupervisorDetails detail = new SupervisorDetails();
        detail.setDetailId(id);
        detail.setDetailName(name);
        detail.setDetailType(type);
        // The flag is stored as the strings "true" or "false", and only busstop_id gets "true".
        detail.setAutoPopulate(id.equals("busstop_id") ? "true" : "false");
        detail.setDetailValue(value);
        return detail;
    }

    AssessmentActivity open(String fromActivity) {
        Intent intent = new Intent(app, AssessmentActivity.class)
                .putExtra("fromActivity", fromActivity).putExtra("locationId", MainActivity.assessmentSession.getLocation());
        // setup() takes the activity through create, start, resume and visible; idle() then runs
        // what it posted while starting.
        AssessmentActivity activity = Robolectric.buildActivity(AssessmentActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds; background work (AsyncTasks, S3 transfers) posts there. */
    static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The deadline is 30 seconds of wall-clock time. The condition is checked once more after
        // the loop, so a timeout fails with the given message.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
            // The sleep between idles gives background threads time to post their results.
            Thread.sleep(20);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /**
     * Depth-first and pre-order: the root comes first, then each child's subtree in child order,
     * so the first match is the topmost match.
     */
    static <T extends View> List<T> views(View root, Class<T> type) {
        List<T> found = new ArrayList<>();
        if (type.isInstance(root)) found.add(type.cast(root));
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) found.addAll(views(((ViewGroup) root).getChildAt(i), type));
        }
        return found;
    }

    static <T extends TextView> T withText(View root, Class<T> type, String text) {
        for (T view : views(root, type)) {
            // contentEquals compares against the CharSequence, which may be styled text, and the
            // first match in tree order wins. When nothing matches, an AssertionError names the
            // type and the text.
            if (text.contentEquals(view.getText())) return view;
        }
        throw new AssertionError("no " + type.getSimpleName() + " \"" + text + "\"");
    }

    static View answers(Activity activity) {
        return activity.findViewById(R.id.lyt_QuesAns);
    }

    /** Taps the row of a choice list, as its row's text view passes the tap on. */
    static void choose(Activity activity, int position) {
        // Uses the first ListView under the answers layout at the moment of the call and throws
        // IndexOutOfBoundsException if there is none. The position doubles as the item id.
        ListView list = views(answers(activity), ListView.class).get(0);
        list.performItemClick(null, position, position);
        idle();
    }

    static void tap(View view) {
        view.performClick();
        idle();
    }

    /** The camera takes a picture: the app's output file gets a PNG. */
    void takePicture(Activity activity, View cameraButton) throws Exception {
        tap(cameraButton);
        // Consumes the next started-for-result intent, which the tap must have started as an
        // image-capture request.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertTrue(MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction()));
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes where the app's FileProvider maps the URI: its external Pictures folder.
        try (OutputStream out = new FileOutputStream(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()))) {
            // An 8 by 8 bitmap saved as PNG; for this lossless format the quality of 100 has no
            // effect.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Sends RESULT_OK with null data, so the app has to find the picture through its own
        // output file.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
    }

    /** The images of the Image question's row that carry an answer (the camera button doesn't). */
    static List<ImageView> photos(Activity activity) {
        List<ImageView> photos = new ArrayList<>();
        for (ImageView image : views(answers(activity), ImageView.class)) {
            // Answered images carry a tag, and untagged ones are skipped.
            if (image.getTag() != null) photos.add(image);
        }
        return photos;
    }

    static ImageView camera(Activity activity) {
        for (ImageView image : views(answers(activity), ImageView.class)) {
            // The camera button is the first untagged image whose parent is a LinearLayout; other
            // untagged images are passed over.
            if (image.getTag() == null && image.getParent() instanceof LinearLayout) return image;
        }
        throw new AssertionError("no camera button");
    }

    /** One record of the Shelter (asset 0): its choices by position, a picture if asked, then Save. */
    void answerShelter(AssessmentActivity activity, int condition, int lit, boolean picture) throws Exception {
        // Each choose call taps whichever ListView comes first at that moment, so the lit position
        // is tapped only after the condition choice has been handled and the looper idled.
        choose(activity, condition);
        choose(activity, lit);
        if (picture) takePicture(activity, camera(activity));
        tap(withText(answers(activity), Button.class, "Save"));
    }
}
