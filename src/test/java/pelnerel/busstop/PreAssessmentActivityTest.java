/*
 * Robolectric tests of the pre-assessment screen, which shows the header fields for a new
 * assessment and sends the location code to the server before the assessment opens. open()
 * prepares MainActivity.assessmentSession, loads the form into VirtualDb and stores its row id as
 * SelectedFormID, then builds the screen; fields() maps each header label to its input; start()
 * types a code and taps the container's last child. Each test then reads the alert the server's
 * answer produced, the intent that was started and the static session. Tests that start a server
 * through FieldLogin stop it in the @After hook.
 */
package pelnerel.busstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DialogFragment;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.busstop.manage.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import pelnerel.busstop.Models.XmlModels.AssessmentForm;
import pelnerel.busstop.Models.XmlModels.AssessmentSession;
import pelnerel.busstop.Models.XmlModels.AssetItemQuestion;
import pelnerel.busstop.Models.XmlModels.EventSessions;
import pelnerel.busstop.Models.XmlModels.Option;
import pelnerel.busstop.Models.XmlModels.Orders;
import pelnerel.busstop.Models.XmlModels.SupervisorDetails;
import pelnerel.busstop.utilities.DatabaseManager;
import pelnerel.busstop.utilities.VirtualDb;
import standin.server.AssetServer;

/** The pre-assessment screen: its header fields and what Start leads to for each server answer. */
@RunWith(RobolectricTestRunner.class)
public class PreAssessmentActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    private AssetServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Opens the screen for a form without a fixed code, prepared the way a form task does it. */
    static PreAssessmentActivity open(String formId) throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The form is looked up by its form id, but the session and the preference get its
        // database row id (getmId).
        AssessmentForm form = DatabaseManager.getInstance().getHelper().getAssessmentForm(formId);
        MainActivity.assessmentSession = new AssessmentSession();
        MainActivity.assessmentSession.setFormId(form.getmId());
        MainActivity.assessmentSession.setFormType(form.getFormType());
        new VirtualDb(app, form.getmId()).getAssessmentForm();
        // The screen reads its form through this preference; an id with no form behind it closes
        // the screen, as missingFormClosesTheScreen shows.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("SelectedFormID", form.getmId()).commit();
        PreAssessmentActivity activity = Robolectric.buildActivity(PreAssessmentActivity.class).setup().get();
        FieldLogin.settle();
        return activity;
    }

    /** The input of each header row by its label. */
    static Map<String, View> fields(PreAssessmentActivity activity) {
        Map<String, View> fields = new HashMap<>();
        LinearLayout container = activity.findViewById(R.id.lyt_container);
        // Only LinearLayout children count as header rows, so other children of the container,
        // such as the Start control, are skipped.
        for (int i = 0; i < container.getChildCount(); i++) {
            if (container.getChildAt(i) instanceof LinearLayout) {
                ViewGroup row = (ViewGroup) container.getChildAt(i);
                // A row's first child holds the label at index 0 and its second child holds the
                // input at index 0. If two rows share a label, the later row wins.
                String label = ((TextView) ((ViewGroup) row.getChildAt(0)).getChildAt(0)).getText().toString();
                fields.put(label, ((ViewGroup) row.getChildAt(1)).getChildAt(0));
            }
        }
        return fields;
    }

    static void start(PreAssessmentActivity activity, String code, String codeLabel) throws Exception {
        View field = fields(activity).get(codeLabel);
        // A code field is either a plain EditText or a wrapper whose autoText view takes the
        // input. A label that is not on the screen gives a NullPointerException.
        EditText input = field instanceof EditText ? (EditText) field : (EditText) field.findViewById(R.id.autoText);
        input.setText(code);
        LinearLayout container = activity.findViewById(R.id.lyt_container);
        // The container's last child is the Start control.
        container.getChildAt(container.getChildCount() - 1).performClick();
        FieldLogin.settle();
    }

    private static void clickOk() throws Exception {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        FieldLogin.settle();
    }

    private static String detail(String id) {
        // Returns the value of the first detail with a matching id, or null if there is none.
        for (SupervisorDetails detail : MainActivity.assessmentSession.getSupervisorDetails()) {
            if (detail.getDetailId().equals(id)) {
                return detail.getDetailValue();
            }
        }
        return null;
    }

    /** The selected option of each question of the session's event sessions, by type and id. */
    private static Map<String, Option> answers() {
        Map<String, Option> answers = new HashMap<>();
        for (EventSessions session : MainActivity.assessmentSession.getEventSessions()) {
            for (AssetItemQuestion question : session.getFormQuestions()) {
                // Keys look like "MultipleChoice Q1". A question with the same type and id in a
                // later event session replaces the earlier one.
                answers.put(question.getQuesType() + " " + question.getQuestionID(), question.getSelectedOption());
            }
        }
        return answers;
    }

    @Test
    public void headerRowsAndStartOpenTheAssessment() throws Exception {
        server = FieldLogin.start(1);
        // The screen is reached the way a user reaches it, through the first task's icon in the
        // task list, so the task's location and id come with the intent.
        TasklistActivity tasks = TasklistActivityTest.open();
        TasklistActivityTest.clickTask(tasks, 0, 0);
        PreAssessmentActivity activity = Robolectric.buildActivity(PreAssessmentActivity.class,
                shadowOf(tasks).getNextStartedActivity()).setup().get();
        FieldLogin.settle();

        assertEquals("Bus Stop Survey", ((TextView) activity.findViewById(R.id.textViewAssessmentFormName)).getText().toString());
        Map<String, View> fields = fields(activity);
        // Eight header rows for form 12. The location and inspector fields are filled in and
        // disabled.
        assertEquals(8, fields.size());
        assertEquals("BS002", ((AutoCompleteTextView) fields.get("Bus Stop ID")).getText().toString());
        assertFalse(fields.get("Bus Stop ID").isEnabled());
        assertEquals("jdoe", ((EditText) fields.get("Inspector")).getText().toString());
        assertFalse(fields.get("Inspector").isEnabled());
        assertEquals("42", ((EditText) fields.get("Inspector ID")).getText().toString());
        // The date row shows today's date, formatted with the default locale.
        assertEquals(new SimpleDateFormat("dd/MMM/yyyy", Locale.getDefault()).format(new Date()),
                ((TextView) fields.get("Date")).getText().toString());
        Spinner workOrder = (Spinner) fields.get("Work Order");
        // Four entries, counting the "Select" placeholder at position 0.
        assertEquals(4, workOrder.getCount());
        assertEquals("Inspection", ((Orders) workOrder.getSelectedItem()).getOrder());

        fields.get("Time").performClick();
        shadowOf(Looper.getMainLooper()).idle();
        TimePickerDialog picker = (TimePickerDialog) ((DialogFragment) activity.getFragmentManager().findFragmentByTag("timePicker")).getDialog();
        // 15:05 is shown in 12-hour form with spaced colons, as "03 : 05 PM".
        picker.updateTime(15, 5);
        picker.getButton(TimePickerDialog.BUTTON_POSITIVE).performClick();
        assertEquals("03 : 05 PM", ((TextView) fields.get("Time")).getText().toString());

        // BS002 has no assessment yet: the server answers "Success" and the assessment opens.
        LinearLayout container = activity.findViewById(R.id.lyt_container);
        container.getChildAt(container.getChildCount() - 1).performClick();
        FieldLogin.settle();
        Intent assessment = shadowOf(activity).getNextStartedActivity();
        assertEquals(AssessmentActivity.class.getName(), assessment.getComponent().getClassName());
        assertEquals("BS002", assessment.getStringExtra("locationId"));
        assertEquals("FormDetailActivity", assessment.getStringExtra("fromActivity"));
        assertTrue(activity.isFinishing());
        // The task id and the location come from the task. The address is filled in when Start
        // succeeds, and work_order_type "1" is the id of the selected "Inspection" order.
        assertEquals("101", MainActivity.assessmentSession.getTaskId());
        assertEquals("BS002", MainActivity.assessmentSession.getLocation());
        assertEquals("12 Harbor Rd", detail("address"));
        assertEquals("jdoe", detail("user_name"));
        assertEquals("03 : 05 PM", detail("time"));
        assertEquals("1", detail("work_order_type"));
    }

    @Test
    public void serverAnswersDecideTheNextStep() throws Exception {
        server = FieldLogin.start(1);

        // No code: nothing is asked.
        PreAssessmentActivity activity = open("12");
        start(activity, "", "Bus Stop ID");
        // An empty code sets an error on the field, and nothing is started.
        assertEquals("Field Required", ((EditText) fields(activity).get("Bus Stop ID")).getError().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Collection form, unknown code: the user confirms a new location.
        start(activity, "BS009", "Bus Stop ID");
        assertEquals("Location is new for system. Would you like to continue?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickOk();
        // Confirming the new location marks the session as new and sets its mode to Collection.
        assertTrue(MainActivity.assessmentSession.isLocationNew());
        assertEquals("Collection", MainActivity.assessmentSession.getAssessmentMode());
        assertEquals("BS009", shadowOf(activity).getNextStartedActivity().getStringExtra("locationId"));

        // Maintenance form, no earlier assessment: the server's alert, and OK closes the screen.
        activity = open("14");
        // A maintenance form opens with "Preventive" selected and the Component spinner at its
        // first position.
        assertEquals("Preventive", ((Orders) ((Spinner) fields(activity).get("Maintenance")).getSelectedItem()).getOrder());
        assertEquals(0, ((Spinner) fields(activity).get("Component")).getSelectedItemPosition());
        start(activity, "BS002", "Bus Stop ID");
        assertEquals("No Condition Assessment done before for BS002.",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickOk();
        // OK on this alert closes the screen without starting the assessment.
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());

        // Maintenance form, validated assessment (code typed in lower case): its answers are fetched
        // and the assessment opens.
        activity = open("14");
        start(activity, "bs001", "Bus Stop ID");
        Intent assessment = shadowOf(activity).getNextStartedActivity();
        assertEquals(AssessmentActivity.class.getName(), assessment.getComponent().getClassName());
        // The typed lower-case code reaches the assessment in upper case.
        assertEquals("BS001", assessment.getStringExtra("locationId"));
        assertEquals(2, MainActivity.assessmentSession.getEventSessions().size());
        // Questions of this form that the collection did not ask are attached empty.
        assertEquals("Fair", answers().get("MultipleChoice Q1").getOption());
        assertEquals("", answers().get("TwoChoice Q9").getOption());
        // The empty answer also has isSelected 0.
        assertEquals(Integer.valueOf(0), answers().get("TwoChoice Q9").getIsSelected());

        // Maintenance form where the last (pending) assessment was a maintenance one: OK continues
        // it, so its answers come with isContinue true (false would ask for a validated one).
        activity = open("14");
        start(activity, "BS004", "Bus Stop ID");
        assertEquals("Last assessment is done on 20-Jun-2024. Would you like to continue?",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        clickOk();
        assessment = shadowOf(activity).getNextStartedActivity();
        assertEquals(AssessmentActivity.class.getName(), assessment.getComponent().getClassName());
        assertEquals("BS004", assessment.getStringExtra("locationId"));
        assertEquals("Poor", answers().get("MultipleChoice Q1").getOption());
        // Text answers carry their text in the option, just like chosen options.
        assertEquals("Roof half replaced", answers().get("Text Q10").getOption());
    }

    /** A validated collection is reopened with the last assessment's answer on every question. */
    @Test
    public void lastAssessmentAnswersAttachPerQuestionType() throws Exception {
        server = FieldLogin.start(1);
        PreAssessmentActivity activity = open("12");
        // BS001's last assessment is validated, and the server's alert begins with its date.
        start(activity, "BS001", "Bus Stop ID");
        assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()
                .startsWith("Last Assessment is validated on 14-May-2024"));
        clickOk();

        // Accepting sets the mode to OldCollection, and the assessment opens with two event
        // sessions.
        assertEquals("OldCollection", MainActivity.assessmentSession.getAssessmentMode());
        assertEquals(AssessmentActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(2, MainActivity.assessmentSession.getEventSessions().size());
        Map<String, Option> answers = answers();
        assertEquals("Fair", answers.get("MultipleChoice Q1").getOption());
        // A multiple-choice answer keeps both the option label and its id.
        assertEquals("2", answers.get("MultipleChoice Q1").getOptionId());
        assertEquals("Yes", answers.get("TwoChoice Q2").getOption());
        assertEquals("https://s3.amazonaws.com/asset-images/ACME/bs001-shelter.jpg",
                answers.get("Image Q3").getImages_with_key().get(0));
        // Multi-select labels and ids are each joined with ", ", in matching order.
        assertEquals("Graffiti, Loose bolts", answers.get("MultiSelect Q4").getOption());
        assertEquals("7, 9", answers.get("MultiSelect Q4").getOptionId());
        assertEquals("Seat wobbles", answers.get("Text Q6").getOption());
        // The date answer is marked as selected and carries its question id.
        assertEquals(Integer.valueOf(1), answers.get("Date Q5").getIsSelected());
        assertEquals("Q5", answers.get("Date Q5").getQuestionId());
        assertEquals(Integer.valueOf(1), answers.get("Text Q6").getIsSelected());
    }

    /** Without its form in the database the screen says so and closes. */
    @Test
    public void missingFormClosesTheScreen() throws Exception {
        // No form has row id 999, and no server is needed: the screen gives up during setup.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("SelectedFormID", 999).commit();
        PreAssessmentActivity activity = Robolectric.buildActivity(PreAssessmentActivity.class).setup().get();
        // The screen finishes during setup and shows the "Form not found" toast.
        assertTrue(activity.isFinishing());
        assertEquals("Form not found", ShadowToast.getTextOfLatestToast());
    }

    /** Group 9 with a map field: the place picked on the map fills the address and the equipment code. */
    @Test
    public void mapResultFillsTheEquipmentCode() throws Exception {
        server = FieldLogin.start(9);
        SupervisorDetails map = new SupervisorDetails();
        map.setDetailId("address");
        map.setDetailName("Address");
        map.setDetailType("map");
        map.setmAssessmentForm(DatabaseManager.getInstance().getHelper().getAssessmentForm("21"));
        // The map detail is saved for form 21 before the screen opens, so the screen builds an
        // Address row for it.
        DatabaseManager.getInstance().getHelper().getGenericDao(SupervisorDetails.class).create(map);
        PreAssessmentActivity activity = open("21");

        // With request and result code 111, the handler takes the address and the location code
        // from the result intent.
        activity.onActivityResult(111, 111, new Intent().putExtra("address", "Depot yard").putExtra("locationCode", "EQ300"));
        assertEquals("Depot yard", ((TextView) fields(activity).get("Address")).getText().toString());
        // The location code goes into the Equipment Code row's autoText view.
        assertEquals("EQ300", ((TextView) fields(activity).get("Equipment Code").findViewById(R.id.autoText)).getText().toString());
    }

    /** Position 0 is the "Select" placeholder, which has no id: it is skipped, and returned when no order matches. */
    @Test
    public void findWorkOrderPositionCountsThePlaceholder() throws Exception {
        // The method is private, so it is reached by reflection.
        Method find = PreAssessmentActivity.class.getDeclaredMethod("findWorkOrderPosition", List.class, int.class);
        find.setAccessible(true);
        List<Orders> orders = new ArrayList<>();
        // The placeholder Orders has no id, standing in for the "Select" entry at position 0.
        orders.add(new Orders());
        for (String id : new String[]{"4", "5"}) {
            Orders order = new Orders();
            order.setOrderId(id);
            orders.add(order);
        }
        // The activity is created but never set up, so the method is called without any views
        // built.
        PreAssessmentActivity activity = Robolectric.buildActivity(PreAssessmentActivity.class).get();
        // Id 5 is found at index 2, behind the placeholder and "4". Id 9 matches nothing and gives
        // 0, the placeholder's position.
        assertEquals(2, find.invoke(activity, orders, 5));
        assertEquals(0, find.invoke(activity, orders, 9));
    }
}
