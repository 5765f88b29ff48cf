/*
 * Robolectric tests of the screen that lists saved assessments and acts on them: the list itself,
 * review, editing the header details, and upload. Each test first saves one or more assessments
 * through the assessment screen with saved(), then opens the manage screen through the main menu
 * with openFromMainMenu(). act() taps a row and a menu item, and the test builds whatever activity
 * the returned intent names. Results are checked against the database helper's saved rows, the
 * session file reloaded from its object path, toasts, notifications and what the test server
 * received. The DatabaseManager singleton and static fields such as
 * MainActivity.assessmentSession, MainActivity.isReporting and AssessmentActivity.sessionImages
 * carry state from one step to the next.
 */
package pelnerel.busstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.busstop.manage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import pelnerel.busstop.Models.XmlModels.AssessmentSession;
import pelnerel.busstop.Models.XmlModels.SupervisorDetails;
import pelnerel.busstop.utilities.DatabaseManager;
import pelnerel.busstop.utilities.DialogGenerator;
import pelnerel.busstop.utilities.SaveAssessment;
import standin.server.AssetServer;

/**
 * The session helpers, view lookups, idle(), waitFor() and the app and server fields used below
 * are inherited from AssessmentFixture.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageAssessmentTest extends AssessmentFixture {

    /** An assessment of form 12 at the location with one Shelter record, saved from the assessment screen. */
    private AssessmentSession saved(String location, boolean picture) throws Exception {
        // The session comes first and the assessment screen second, so the screen works on the
        // session just created.
        AssessmentSession session = newSession(location);
        AssessmentActivity activity = open("FormDetailActivity");
        // The picture flag is passed straight through; the upload test sets it so that the session
        // has an image whose upload it can check.
        answerShelter(activity, 0, 0, picture);
        // Saving through the menu item writes the session. The same session object is returned so
        // that tests can compare its id and unique id with what was stored or sent.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        return session;
    }

    private ManageAssessment openFromMainMenu() {
        // The main screen is fully set up so that its menu exists. The manage screen is then built
        // from the intent the manage item started, so it gets whatever extras the menu passed.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_manage);
        ManageAssessment manage = Robolectric.buildActivity(ManageAssessment.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Runs pending main-thread work so that the list is filled before callers read it.
        idle();
        return manage;
    }

    private static ListView list(ManageAssessment manage) {
        return manage.findViewById(R.id.manageList);
    }

    /** Taps the row, then the menu item, and returns what the item started. */
    private static Intent act(ManageAssessment manage, int row, int item) {
        ListView list = list(manage);
        // A fresh row view from the adapter is enough for the click; it selects the row that the
        // menu item then acts on. The returned intent is null if the item started nothing.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
        shadowOf(manage).clickMenuItem(item);
        idle();
        return shadowOf(manage).getNextStartedActivity();
    }

    private static String text(View row, int id) {
        // Throws ClassCastException if the id names a view that is not a TextView.
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void listShowsTheSavedAssessmentsOrNone() throws Exception {
        ManageAssessment manage = openFromMainMenu();
        // With nothing saved yet, the list is empty and the empty-state text is shown.
        assertEquals(0, list(manage).getAdapter().getCount());
        assertEquals(View.VISIBLE, manage.findViewById(R.id.tv_emptyManage).getVisibility());

        AssessmentSession first = saved("BS002", false);
        // A driver detail is added and the file is rewritten to the same object path, which is
        // where the row's "Driver -Sam" text comes from.
        first.getSupervisorDetails().add(detail("operators_name", "Driver", "text", "Sam"));
        SaveAssessment.saveData(app, first, first.getObject_path());
        AssessmentSession second = saved("BS003", false);
        second.setAssessmentStatus("SUBMITTED");
        // Marking the second assessment SUBMITTED in the database removes it from the list, so
        // three saves give a count of 2.
        DatabaseManager.getInstance().getHelper().updateAssessmentStatus(second);
        saved("BS001", false);
        // The screen is opened again because the rows are read when it opens, not while it is
        // open.
        manage = openFromMainMenu();
        ListView list = list(manage);
        assertEquals(2, list.getAdapter().getCount());
        // The title keeps its leading space and puts the count in brackets.
        assertEquals(" Saved Assessments (2)", manage.getSupportActionBar().getTitle().toString());
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Bus Stop Survey", text(row, R.id.tv_formTitle));
        assertEquals("(BS002)", text(row, R.id.tvLocation));
        assertEquals(first.getStartTime(), text(row, R.id.tvDate));
        assertEquals("Supervisor -jdoe", text(row, R.id.tvSupervisorName));
        assertEquals("Driver -Sam", text(row, R.id.tvDriverDetails));
        // Rows follow save order: BS002 was saved first and BS001 last.
        assertEquals("(BS001)", text(list.getAdapter().getView(1, null, list), R.id.tvLocation));
        // The row reused for an assessment without a driver shows none.
        assertEquals("", text(list.getAdapter().getView(1, row, list), R.id.tvDriverDetails));
    }

    @Test
    public void reviewShowsTheReportWhereAnAnswerIsChangedAndSavedAgain() throws Exception {
        AssessmentSession session = saved("BS002", false);
        ManageAssessment manage = openFromMainMenu();
        // Review marks the app as reporting; the assessment activity built from its intent shows
        // the saved answers in the report pane.
        Intent review = act(manage, 0, R.id.action_review);
        AssessmentActivity activity = Robolectric.buildActivity(AssessmentActivity.class, review).setup().get();
        idle();
        assertTrue(MainActivity.isReporting);
        LinearLayout report = activity.findViewById(R.id.right);
        // There is one child, for the single Shelter record that saved() answers.
        assertEquals(1, report.getChildCount());
        tap((View) withText(report, TextView.class, "Good").getParent());
        DialogGenerator dialog = (DialogGenerator) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // Position 1 of the dialog's first list is the option the reload below finds, "Fair".
        views(dialog.requireView(), ListView.class).get(0).performItemClick(null, 1, 1);
        idle();
        shadowOf(activity).clickMenuItem(R.id.action_save);

        // Saving a reviewed assessment updates its row in place: there is still one row, with the
        // same id.
        List<AssessmentSession> rows = DatabaseManager.getInstance().getHelper().getSavedAssessmentsFromDB();
        assertEquals(1, rows.size());
        assertEquals(session.getId(), rows.get(0).getId());
        AssessmentSession reloaded = SaveAssessment.loadData(app, rows.get(0).getObject_path());
        assertEquals("Fair", new ArrayList<>(reloaded.getEventSessions().get(0).getFormQuestions()).get(0).getSelectedOption().getOption());
    }

    @Test
    public void editDetailsShowsTheSavedHeaderValidatesTheLocationAndSavesItCompleted() throws Exception {
        AssessmentSession session = saved("BS002", false);
        ManageAssessment manage = openFromMainMenu();
        // Edit details opens the header screen for the selected saved assessment. settle() lets
        // its startup work finish before the fields are read.
        UpdatePreAssessment header = Robolectric.buildActivity(UpdatePreAssessment.class, act(manage, 0, R.id.action_edit)).setup().get();
        FieldLogin.settle();
        LinearLayout fields = header.findViewById(R.id.lyt_container);
        assertEquals("BS002", views(fields, AutoCompleteTextView.class).get(0).getText().toString());
        // The time row is found by its saved value and overwritten directly, with no time picker
        // involved.
        TextView time = withText(fields, TextView.class, "10:30 AM");
        time.setText("11:45 AM");
        // The first Button in the container submits the header.
        tap(views(fields, android.widget.Button.class).get(0));
        FieldLogin.settle();
        assertEquals("Details updated", ShadowToast.getTextOfLatestToast());
        assertTrue(header.isFinishing());

        List<AssessmentSession> rows = DatabaseManager.getInstance().getHelper().getSavedAssessmentsFromDB();
        assertEquals(1, rows.size());
        assertEquals(session.getId(), rows.get(0).getId());
        List<String> values = new ArrayList<>();
        for (SupervisorDetails detail : SaveAssessment.loadData(app, rows.get(0).getObject_path()).getSupervisorDetails()) {
            values.add(detail.getDetailValue());
        }
        // The details come back in saved order: location, address, time. Only the time changed.
        assertEquals(List.of("BS002", "12 Harbor Rd", "11:45 AM"), values);
    }

    @Test
    public void editDetailsShowsTheServersRefusalAndStays() throws Exception {
        saved("BS003", false);
        // Opening edit leaves the selected assessment in MainActivity.assessmentSession, which is
        // changed here before the header screen is built from the intent.
        Intent edit = act(openFromMainMenu(), 0, R.id.action_edit);
        // A maintenance assessment where a collection is still under review.
        MainActivity.assessmentSession.setFormType("Maintenance");
        UpdatePreAssessment header = Robolectric.buildActivity(UpdatePreAssessment.class, edit).setup().get();
        FieldLogin.settle();
        tap(views(header.findViewById(R.id.lyt_container), android.widget.Button.class).get(0));
        FieldLogin.settle();
        // The server's refusal reaches the user as a toast, and the screen stays open.
        assertEquals("Can't proceed until collected data submission under review pending.", ShadowToast.getTextOfLatestToast());
        assertFalse(header.isFinishing());
    }

    private String notificationTitle() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        // Returns the title of the first posted notification, or null while none has been posted;
        // the upload test polls this.
        return shown.isEmpty() ? null : shown.get(0).extras.getString(Notification.EXTRA_TITLE);
    }

    private static void submit(ManageAssessment manage, int row) {
        // Upload shows a submission dialog instead of starting an activity, so the intent that
        // act() returns is ignored.
        act(manage, row, R.id.action_upload);
        View dialog = manage.getSupportFragmentManager().findFragmentByTag("submission").requireView();
        ((ListView) dialog.findViewById(R.id.listRecommendation)).performItemClick(null, 0, 0);
        ((EditText) dialog.findViewById(R.id.notesEdiText)).setText("Checked");
        // The first recommendation and the note "Checked" are filled in before OK; the note is
        // checked later in the sent XML.
        tap(dialog.findViewById(R.id.okButton));
    }

    @Test
    public void uploadSubmitsTheSavedAssessmentWhichLeavesTheListAndARefusedOneStays() throws Exception {
        AssessmentSession refused = newSession("BS003");
        // The first supervisor detail is dropped; this is the session whose upload is expected to
        // end in the error notification.
        refused.getSupervisorDetails().remove(0);
        AssessmentActivity activity = open("FormDetailActivity");
        // The refused session gets different answers from the ones saved() gives.
        answerShelter(activity, 1, 1, false);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        AssessmentSession session = saved("BS002", true);
        ManageAssessment manage = openFromMainMenu();

        // Row 0 is the BS003 session, because rows follow save order.
        submit(manage, 0);
        waitFor("the error notification", () -> "Error while uploading assessment".equals(notificationTitle()));
        assertFalse(manage.isFinishing());
        // A failed upload leaves the manage screen open and both assessments stored.
        assertEquals(2, DatabaseManager.getInstance().getHelper().getManageAssessmentsCount());

        submit(manage, 1);
        // A successful upload closes the manage screen, and only the refused assessment is left in
        // the database.
        waitFor("the upload", () -> manage.isFinishing());
        assertEquals("Assessment uploaded successfully", notificationTitle());
        List<AssessmentSession> rows = DatabaseManager.getInstance().getHelper().getSavedAssessmentsFromDB();
        assertEquals(1, rows.size());
        assertEquals(refused.getId(), rows.get(0).getId());
        AssetServer.Assessment sent = server.assessments().get(3);
        assertEquals("BS002", sent.location);
        // The image URL recorded for the session must appear in the sent XML. Its key, the URL
        // without the configured AWS domain prefix, must also be among the objects the server
        // stored.
        String url = AssessmentActivity.sessionImages.get(0).getImgAWSUrl();
        assertTrue(sent.xml().contains(url));
        assertTrue(server.s3Objects().containsKey(url.substring(app.getString(R.string.AWS_Domain).length())));
        // The Notes element holds the text typed in the submission dialog, and UniqueID ties the
        // upload to the saved session.
        assertEquals("Checked", AssessmentActivityTest.parse(sent.xml()).getElementsByTagName("Notes").item(0).getTextContent());
        assertEquals(session.getUniqueId().toString(), AssessmentActivityTest.parse(sent.xml()).getElementsByTagName("UniqueID").item(0).getTextContent());
    }
}
