/*
 * Robolectric tests for moving and disposing equipment in group 9. Each test starts FieldLogin's
 * server, opens the pre-assessment screen with PreAssessmentActivityTest.open("21") and drives its
 * Equipment Code field. The helpers type a prefix and count the filtered suggestions, pick a
 * single match, and click edit to build EditEquipmentActivity from the intent that click started.
 * The editor's result is handed back with receiveResult, and the checks then compare the server's
 * stored location, the screen's fields and the suggestion count. Class hooks turn on real spinner
 * selection for the whole class and clear it afterwards.
 */
package pelnerel.busstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.busstop.manage.R;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import pelnerel.busstop.Models.XmlModels.Locations;
import pelnerel.busstop.utilities.DatabaseManager;
import standin.server.AssetServer;

/** Equipment (group 9): moving or disposing the chosen equipment from the pre-assessment screen. */
@RunWith(RobolectricTestRunner.class)
public class EditEquipmentActivityTest {

    /**
     * Stays null until a test starts the server, which stopServer checks.
     */
    private AssetServer server;

    /** Spinners tell their listener once a selection is laid out, as on a device, not also on setSelection. */
    @BeforeClass
    public static void realSpinnerSelection() {
        // Robolectric reads this system property, so it is set before any test of the class runs.
        System.setProperty("robolectric.useRealSpinnerSelection", "true");
    }

    @AfterClass
    public static void shadowSpinnerSelection() {
        // Cleared so that test classes run later in the same JVM get the default spinner
        // behaviour.
        System.clearProperty("robolectric.useRealSpinnerSelection");
    }

    @After
    public void stopServer() {
        // A test that fails before FieldLogin.start leaves server null.
        if (server != null) {
            server.stop();
        }
    }

    private static AutoCompleteTextView codeInput(PreAssessmentActivity activity) {
        // The code field is the autoText view inside the row labelled Equipment Code.
        return PreAssessmentActivityTest.fields(activity).get("Equipment Code").findViewById(R.id.autoText);
    }

    /** Types the prefix and returns how many suggestions the code field offers for it. */
    private static int suggest(AutoCompleteTextView input, String prefix) throws InterruptedException {
        // Passing false keeps the view from starting its own filtering, so the only filter pass is
        // the one started below.
        input.setText(prefix, false);
        // A one-element array lets the lambda write the count; -1 marks that no result has come
        // yet.
        int[] count = {-1};
        ((ArrayAdapter<?>) input.getAdapter()).getFilter().filter(prefix, filtered -> count[0] = filtered);
        // Filtering delivers its count through the main looper, so the loop idles it every 5 ms
        // for up to 5 seconds. It fails with "no suggestions" if no count arrives.
        long end = System.currentTimeMillis() + 5000;
        while (count[0] < 0) {
            assertTrue("no suggestions", System.currentTimeMillis() < end);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return count[0];
    }

    /** Picks the equipment from the code field's suggestions, as a tap on the suggestion does. */
    private static void pick(PreAssessmentActivity activity, String code) throws InterruptedException {
        AutoCompleteTextView input = codeInput(activity);
        // Exactly one suggestion must match, so list position 0 is that equipment.
        assertEquals(1, suggest(input, code));
        // The dropdown is shown and the looper idled so the list exists before a selection is set;
        // performCompletion then applies that item.
        input.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        input.setListSelection(0);
        input.performCompletion();
    }

    /** Clicks the edit button and runs EditEquipmentActivity with the intent it started. */
    private static EditEquipmentActivity edit(PreAssessmentActivity activity) {
        PreAssessmentActivityTest.fields(activity).get("Equipment Code").findViewById(R.id.editButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        // The edit button must start its activity for result with request code 186.
        assertEquals(186, started.requestCode);
        // The editor is built from the exact intent the button sent, so it gets the extras the
        // pre-assessment screen put in.
        EditEquipmentActivity editor = Robolectric.buildActivity(EditEquipmentActivity.class, started.intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return editor;
    }

    /** Submits the editor and hands its result back to the pre-assessment screen. */
    private static void submit(EditEquipmentActivity editor, PreAssessmentActivity activity) throws Exception {
        ((EditText) editor.findViewById(R.id.commentEditText)).setText("Moved by the test");
        editor.findViewById(R.id.submitButton).performClick();
        // Lets the submit's work finish before checking that the editor closed.
        FieldLogin.settle();
        // A successful submit finishes the editor with RESULT_OK.
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The first Intent only names the activity; the data handed back is the editor's own
        // result intent.
        shadowOf(activity).receiveResult(new Intent(activity, EditEquipmentActivity.class), Activity.RESULT_OK,
                shadowOf(editor).getResultIntent());
        FieldLogin.settle();
    }

    private static void select(EditEquipmentActivity editor, int spinner, String item) {
        Spinner view = editor.findViewById(spinner);
        for (int i = 0; i < view.getCount(); i++) {
            // Matches on the item's toString and selects every matching position, so the last
            // match wins. With no match the selection stays as it was.
            if (view.getItemAtPosition(i).toString().equals(item)) {
                view.setSelection(i);
            }
        }
        // Idling lets the selection listener, which fires on layout under real spinner selection,
        // run before the next select.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Map<String, ?> fields, String label) {
        // The label must map to a TextView; a missing label throws NullPointerException.
        return ((TextView) fields.get(label)).getText().toString();
    }

    @Test
    public void editMovesOrDisposesTheChosenEquipment() throws Exception {
        server = FieldLogin.start(9);
        PreAssessmentActivity activity = PreAssessmentActivityTest.open("21");
        // Three codes start with EQ before anything changes; the disposal below brings this to 2.
        assertEquals(3, suggest(codeInput(activity), "EQ"));

        pick(activity, "EQ300");
        Map<String, ?> fields = PreAssessmentActivityTest.fields(activity);
        assertEquals("Air compressor AC-2", text(fields, "Description"));
        assertEquals("Building", text(fields, "Location Type"));
        // After a pick the screen's edit button reads Edit location.
        assertEquals("Edit location", ((Button) activity.findViewById(R.id.editButton)).getText().toString());

        // The editor opens on the equipment's place; it is moved to a bus.
        EditEquipmentActivity editor = edit(activity);
        // The editor opens on EQ300's current place: Building, North Depot, Workshop - 1.
        assertEquals("EQ300", ((TextView) editor.findViewById(R.id.equipmentAutoCompleteTextView)).getText().toString());
        assertEquals("Building", ((Spinner) editor.findViewById(R.id.locationTypeSpinner)).getSelectedItem().toString());
        assertEquals("North Depot", ((Spinner) editor.findViewById(R.id.locationSubTypeSpinner)).getSelectedItem().toString());
        assertEquals("Workshop - 1", ((Spinner) editor.findViewById(R.id.locationSpinner)).getSelectedItem().toString());
        // A subtype left on the placeholder is asked for, not sent.
        select(editor, R.id.locationSubTypeSpinner, "-Select-");
        ((EditText) editor.findViewById(R.id.commentEditText)).setText("Moved by the test");
        editor.findViewById(R.id.submitButton).performClick();
        FieldLogin.settle();
        // The toast shows and the editor stays open, so the same editor is then given a full
        // selection.
        assertEquals("Select Location Sub type", ShadowToast.getTextOfLatestToast());
        assertFalse(editor.isFinishing());
        select(editor, R.id.locationTypeSpinner, "Vehicle");
        select(editor, R.id.locationSubTypeSpinner, "Bus");
        select(editor, R.id.locationSpinner, "Bus 102");
        submit(editor, activity);

        // The move reaches both the server and the pre-assessment fields.
        assertEquals("Vehicle", server.location("EQ300").get("LocationType"));
        assertEquals("Bus", server.location("EQ300").get("LocationSubtype"));
        assertEquals("Bus 102", server.location("EQ300").get("Location"));
        assertEquals("Vehicle", text(fields, "Location Type"));
        assertEquals("Bus", text(fields, "Location Subtype"));
        assertEquals("Bus 102", text(fields, "Location"));

        // Disposing: the server keeps "0" for the place, and the equipment leaves the suggestions.
        pick(activity, "EQ200");
        editor = edit(activity);
        // Disposing changes no spinner; only the checkbox is ticked before submit adds the
        // comment.
        editor.findViewById(R.id.disposeCheckBox).performClick();
        submit(editor, activity);

        // Worked case: EQ200 is disposed, the server stores type "0", the code field is cleared,
        // suggestions drop from 3 to 2, and Location Type goes blank.
        assertEquals("0", server.location("EQ200").get("LocationType"));
        assertEquals("", codeInput(activity).getText().toString());
        assertEquals(2, suggest(codeInput(activity), "EQ"));
        assertEquals("", text(fields, "Location Type"));
        // The local equipment list no longer holds EQ200 either.
        for (Locations left : DatabaseManager.getInstance().getHelper().getAllEquipmentCode()) {
            assertTrue(left.getLocationCode(), !left.getLocationCode().equals("EQ200"));
        }

        // A typed code, not picked from the suggestions, opens its own equipment; a disposed one none.
        codeInput(activity).setText("EQ300");
        // A code set as text without a pick still opens EQ300 in the editor.
        assertEquals("EQ300", ((TextView) edit(activity).findViewById(R.id.equipmentAutoCompleteTextView)).getText().toString());
        codeInput(activity).setText("EQ200");
        activity.findViewById(R.id.editButton).performClick();
        assertEquals("Equipment has been disposed.", ShadowToast.getTextOfLatestToast());
        // No activity was started for the disposed code.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    /** A location type that is null, empty or "0" means disposed: the equipment leaves the suggestions. */
    @Test
    public void disposedRuleCoversNullEmptyAndZeroType() throws Exception {
        server = FieldLogin.start(9);
        PreAssessmentActivity activity = PreAssessmentActivityTest.open("21");
        Map<String, ?> fields = PreAssessmentActivityTest.fields(activity);
        // Pairs of code and returned type. EQ100 is picked twice: first it keeps Building, then it
        // is disposed with an empty type.
        String[][] results = {{"EQ100", "Building"}, {"EQ100", ""}, {"EQ200", null}, {"EQ300", "0"}};
        // The number of EQ suggestions before the loop runs.
        int left = 3;
        for (String[] result : results) {
            pick(activity, result[0]);
            Intent data = new Intent();
            // A null type is sent by leaving the extra out.
            if (result[1] != null) {
                data.putExtra("KEY_LOCATION_TYPE", result[1]);
            }
            // Calls the result handler directly, without opening the editor.
            activity.updateLocationFromResult(data);
            FieldLogin.settle();
            // Trace: Building keeps 3, then the empty type drops it to 2, null to 1 and "0" to 0.
            if (!"Building".equals(result[1])) {
                left--;
                assertEquals(result[0], "", text(fields, "Location Type"));
            } else {
                assertEquals("Building", text(fields, "Location Type"));
            }
            assertEquals(result[0], left, suggest(codeInput(activity), "EQ"));
        }
    }
}
