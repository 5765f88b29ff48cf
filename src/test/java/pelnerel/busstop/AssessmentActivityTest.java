/*
 * Drives AssessmentActivity under Robolectric through the fixture's helpers, which tap the
 * rendered widgets, then checks the state those taps leave. That state is MainActivity's static
 * session and flags, AssessmentActivity's static indexes and sessionImages, the saved row and
 * object file, and what the asset server received. Shelter answers are given by option index,
 * where 0, 1 and 2 read back as Good, Fair and Poor. Because the session is static, each assertion
 * reads it right after the action that changed it, and the upload tests poll with waitFor while
 * the upload runs.
 */
package pelnerel.busstop;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DatePickerDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import android.content.DialogInterface;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.busstop.manage.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import pelnerel.busstop.Models.XmlModels.AssessmentSession;
import pelnerel.busstop.Models.XmlModels.AssetItem;
import pelnerel.busstop.Models.XmlModels.AssetItemQuestion;
import pelnerel.busstop.Models.XmlModels.EventSessions;
import pelnerel.busstop.Models.XmlModels.ImagesModel;
import pelnerel.busstop.Models.XmlModels.Option;
import pelnerel.busstop.Models.XmlModels.Recommendation;
import pelnerel.busstop.fragments.AssetsListFragment;
import pelnerel.busstop.utilities.DatabaseManager;
import pelnerel.busstop.utilities.DialogGenerator;
import pelnerel.busstop.utilities.SaveAssessment;
import pelnerel.busstop.utilities.VirtualDb;
import standin.server.AssetServer;

@RunWith(RobolectricTestRunner.class)
public class AssessmentActivityTest extends AssessmentFixture {

    /**
     * Returns the chosen option's text for a question id. It returns null both when the record
     * lacks the question and when the question is unanswered, so assertNull does not tell these
     * apart.
     */
    private static String answer(EventSessions record, String questionId) {
        for (AssetItemQuestion question : record.getFormQuestions()) {
            if (question.getQuestionID().equals(questionId)) {
                return question.getSelectedOption() == null ? null : question.getSelectedOption().getOption();
            }
        }
        return null;
    }

    /**
     * Asks the adapter for a fresh row view instead of reading the visible one, so the count
     * reflects the adapter's current data even before the list redraws. The assets list lives in
     * the framework fragment manager, not the support one.
     */
    private static TextView assetCount(AssessmentActivity activity, int position) {
        AssetsListFragment list = (AssetsListFragment) activity.getFragmentManager().findFragmentById(R.id.assetsFrame);
        ListAdapter adapter = list.getListAdapter();
        return adapter.getView(position, null, list.getListView()).findViewById(R.id.tv_assetCount);
    }

    @Test
    public void answersEachQuestionTypeAndTheFinishedRecordJoinsTheSession() throws Exception {
        newSession("BS002");
        AssessmentActivity activity = open("FormDetailActivity");

        // Shelter, shown first: a choice moves on by itself; the Image question is the last.
        choose(activity, 2);
        // Option 2 of the first Shelter question, Poor, moved the form on without a Next tap;
        // option 0 of the second question is Yes.
        assertEquals(1, AssessmentActivity.currentQuestionIndex);
        choose(activity, 0);
        // Saving with the Image question left alone still adds the record, whose Q3 later reads
        // null.
        tap(withText(answers(activity), Button.class, "Save"));
        assertEquals(1, MainActivity.assessmentSession.getEventSessions().size());

        // Bench: MultiSelect, Date, Text.
        AssetsListFragment list = (AssetsListFragment) activity.getFragmentManager().findFragmentById(R.id.assetsFrame);
        ListView assets = list.getListView();
        // Position and id 1 select the second asset, the Bench, which also becomes
        // selectedAssetIndex.
        assets.performItemClick(list.getListAdapter().getView(1, null, assets), 1, 1);
        idle();
        assertEquals(1, AssessmentActivity.selectedAssetIndex);
        ListView damage = views(answers(activity), ListView.class).get(0);
        // Checking options 0 and 2 stores "Graffiti, Loose bolts": the checked texts in list
        // order, joined with a comma and a space.
        for (int option : new int[]{0, 2}) {
            views(damage.getAdapter().getView(option, null, damage), CheckBox.class).get(0).setChecked(true);
        }
        // A MultiSelect answer does not advance by itself, so Next is tapped before the date field
        // opens its picker.
        tap(activity.findViewById(R.id.next1));
        tap(views(answers(activity), TextView.class).get(0));
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The picker's month is zero-based, so month 2 is stored as Mar in the dd-MMM-yyyy text
        // checked below.
        picker.updateDate(2024, 2, 5);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(2, AssessmentActivity.currentQuestionIndex);

        // Back by the labels to the date, then Previous to the first question: answers come back.
        tap(withText(activity.findViewById(R.id.labelsFrame), TextView.class, "installed"));
        assertEquals("05-Mar-2024", views(answers(activity), TextView.class).get(0).getText().toString());
        tap(activity.findViewById(R.id.pre1));
        assertEquals(0, AssessmentActivity.currentQuestionIndex);
        damage = views(answers(activity), ListView.class).get(0);
        assertTrue(views(damage.getAdapter().getView(2, null, damage), CheckBox.class).get(0).isChecked());
        tap(withText(activity.findViewById(R.id.labelsFrame), TextView.class, "notes"));
        views(answers(activity), EditText.class).get(0).setText("Two bolts loose");
        // Typing alone adds nothing: the record joins the session only on Save.
        assertEquals(1, MainActivity.assessmentSession.getEventSessions().size());
        tap(withText(answers(activity), Button.class, "Save"));

        List<EventSessions> records = MainActivity.assessmentSession.getEventSessions();
        assertEquals(2, records.size());
        assertEquals("Poor", answer(records.get(0), "Q1"));
        assertEquals("Yes", answer(records.get(0), "Q2"));
        assertNull(answer(records.get(0), "Q3"));
        assertEquals("A2", records.get(1).getAssetItem().getAssetId());
        assertEquals("Graffiti, Loose bolts", answer(records.get(1), "Q4"));
        assertEquals("05-Mar-2024", answer(records.get(1), "Q5"));
        assertEquals("Two bolts loose", answer(records.get(1), "Q6"));
        // sessionChanged stays true until updateAssessmentStatus saves the session and clears it.
        assertTrue(MainActivity.sessionChanged);
        assertEquals("1", assetCount(activity, 1).getText().toString());
        // A new record of the Bench starts at its first question.
        assertEquals(0, AssessmentActivity.currentQuestionIndex);
        // eventForm, the form being filled, holds no questions yet for the new record.
        assertEquals(0, activity.eventForm.getFormQuestions().size());

        // The report is built into R.id.right; its headers number records per asset, hence "Bench
        // 1" for the only Bench record.
        shadowOf(activity).clickMenuItem(R.id.action_report);
        idle();
        List<String> report = new ArrayList<>();
        for (TextView text : views(activity.findViewById(R.id.right), TextView.class)) report.add(text.getText().toString());
        assertTrue(report.toString(), report.containsAll(List.of("Bench 1", "Which damage do you see?", "Graffiti, Loose bolts", "Installed on", "Two bolts loose")));

        // The menu shows Add once an asset shows, and lists the form's pages: the second has the case.
        activity.invalidateOptionsMenu();
        idle();
        Menu menu = ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        assertTrue(menu.findItem(R.id.action_add).isVisible());
        // Choosing a page by its title swaps the asset list to that page's assets and empties the
        // report panel.
        menu.performIdentifierAction(withTitle(menu, "Information").getItemId(), 0);
        idle();
        list = (AssetsListFragment) activity.getFragmentManager().findFragmentById(R.id.assetsFrame);
        assertEquals(1, list.getListAdapter().getCount());
        assertEquals("Timetable Case", ((AssetItem) list.getListAdapter().getItem(0)).getAsssetName());
        assertEquals(0, ((LinearLayout) activity.findViewById(R.id.right)).getChildCount());
        // Add leaves report mode and opens the first question of the page's one asset in
        // itemFrame.
        menu.performIdentifierAction(R.id.action_add, 0);
        idle();
        assertFalse(MainActivity.isReporting);
        assertEquals("Condition of the case?", views(activity.findViewById(R.id.itemFrame), TextView.class).get(0).getText().toString());
    }

    /**
     * Titles are CharSequences, hence contentEquals; a missing title fails the test with an
     * AssertionError instead of returning null.
     */
    private static MenuItem withTitle(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) return menu.getItem(i);
        }
        throw new AssertionError("no menu item " + title);
    }

    @Test
    public void reportEditsAnAnswerThroughItsDialogAndDeletesARecord() throws Exception {
        newSession("BS002");
        AssessmentActivity activity = open("FormDetailActivity");
        // Two Shelter records, answered Good and Fair, give two report blocks.
        answerShelter(activity, 0, 0, false);
        answerShelter(activity, 1, 1, false);
        shadowOf(activity).clickMenuItem(R.id.action_report);
        idle();
        LinearLayout report = activity.findViewById(R.id.right);
        assertEquals(2, report.getChildCount());

        // A cell's click target is the parent of its answer text; tapping it shows a
        // DialogGenerator under the tag "dialog" for that record's Q1.
        tap((View) withText(report.getChildAt(1), TextView.class, "Fair").getParent());
        DialogGenerator dialog = (DialogGenerator) activity.getSupportFragmentManager().findFragmentByTag("dialog");
        // Position 2 is Poor; the dialog writes it into the second record and closes, and the
        // report is rebuilt with the new answer.
        views(dialog.requireView(), ListView.class).get(0).performItemClick(null, 2, 2);
        idle();
        assertEquals("Poor", answer(MainActivity.assessmentSession.getEventSessions().get(1), "Q1"));
        assertTrue(MainActivity.sessionChanged);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        report = activity.findViewById(R.id.right);
        withText(report.getChildAt(1), TextView.class, "Poor");

        EventSessions first = MainActivity.assessmentSession.getEventSessions().get(0);
        // Each delete icon carries its record as tag; comparing by identity picks the first
        // record's icon.
        for (ImageView delete : views(report.getChildAt(0), ImageView.class)) {
            if (delete.getTag() == first) tap(delete);
        }
        // Deletion waits for a confirmation, accepted here with the positive button.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(1, MainActivity.assessmentSession.getEventSessions().size());
        assertEquals("Poor", answer(MainActivity.assessmentSession.getEventSessions().get(0), "Q1"));
        report = activity.findViewById(R.id.right);
        assertEquals(1, report.getChildCount());
        // The remaining record, once the second, is renumbered Shelter 1, and the Shelter count
        // drops to 1.
        assertEquals("Shelter 1", ((TextView) report.getChildAt(0).findViewById(R.id.header)).getText().toString());
        assertEquals("1", assetCount(activity, 0).getText().toString());
    }

    /**
     * Tapping a photo opens an ImageActionDialog. It is found by type among the support fragments,
     * and the test fails if none shows.
     */
    private static ImageActionDialog imageActions(AssessmentActivity activity, ImageView photo) {
        tap(photo);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ImageActionDialog) return (ImageActionDialog) fragment;
        }
        throw new AssertionError("no image dialog");
    }

    @Test
    public void cameraPicturesJoinTheImageAnswerAndCanBeReplacedOrDeleted() throws Exception {
        newSession("BS002");
        AssessmentActivity activity = open("FormDetailActivity");
        choose(activity, 0);
        choose(activity, 0);
        // Two choices reach the Image question, and each picture adds a photo view. A photo's tag
        // is the answer's Option, which maps the view id to the file path and keeps the paths in
        // order in images_uri.
        takePicture(activity, camera(activity));
        takePicture(activity, camera(activity));
        List<ImageView> photos = photos(activity);
        assertEquals(2, photos.size());
        Option answer = (Option) photos.get(0).getTag();
        String first = answer.getImages_with_key().get(photos.get(0).getId());
        String second = answer.getImages_with_key().get(photos.get(1).getId());
        assertTrue(new File(first).length() > 0);
        assertEquals(List.of(first, second), answer.getImages_uri());

        // Update takes a new picture into the same view id: the map entry and its place in
        // images_uri change, while the other path stays.
        takePicture(activity, imageActions(activity, photos.get(0)).requireView().findViewById(R.id.update));
        String replaced = answer.getImages_with_key().get(photos.get(0).getId());
        assertNotEquals(first, replaced);
        assertEquals(List.of(replaced, second), answer.getImages_uri());

        // Delete removes both the view and its path.
        tap(imageActions(activity, photos.get(1)).requireView().findViewById(R.id.delete));
        assertEquals(List.of(photos.get(0)), photos(activity));
        assertEquals(List.of(replaced), answer.getImages_uri());

        tap(withText(answers(activity), Button.class, "Save"));
        Option saved = null;
        for (AssetItemQuestion question : MainActivity.assessmentSession.getEventSessions().get(0).getFormQuestions()) {
            if (question.getQuestionID().equals("Q3")) saved = question.getSelectedOption();
        }
        // After Save the stored Option holds only the replacement path.
        assertEquals(List.of(replaced), new ArrayList<>(saved.getImages_with_key().values()));
    }

    /** Opens the submission dialog, picks a recommendation, writes a note and submits. */
    private static String submit(AssessmentActivity activity, int recommendation, String note) {
        shadowOf(activity).clickMenuItem(R.id.action_submit);
        idle();
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("submission").requireView();
        ((ListView) dialog.findViewById(R.id.listRecommendation)).performItemClick(null, recommendation, recommendation);
        ((EditText) dialog.findViewById(R.id.notesEdiText)).setText(note);
        // The clock text is read before OK because onSubmit copies it into the recommendation's
        // end time, which the caller compares.
        String clock = ((TextView) dialog.findViewById(R.id.textClock)).getText().toString();
        // OK runs onSubmit, which dismisses the dialog and starts the upload.
        tap(dialog.findViewById(R.id.okButton));
        return clock;
    }

    @Test
    public void submissionListsTheRecommendationsAndTheChosenOneWithNotesAndTimeGoesIntoTheXml() throws Exception {
        newSession("BS002");
        AssessmentActivity activity = open("FormDetailActivity");
        answerShelter(activity, 1, 0, false);
        shadowOf(activity).clickMenuItem(R.id.action_submit);
        idle();
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("submission").requireView();
        ListView list = dialog.findViewById(R.id.listRecommendation);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) shown.add(list.getItemAtPosition(i).toString());
        // Recommendations show in the order the table returns them; Cancel then closes the dialog
        // with nothing chosen.
        assertEquals(List.of("No action needed", "Repair soon", "Replace"), shown);
        tap(dialog.findViewById(R.id.cancelButton));
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("submission"));

        // Position 1 is Repair soon, whose tag id is 2.
        String clock = submit(activity, 1, "Glass panel cracked");
        Recommendation chosen = MainActivity.assessmentSession.getSelectedRecommendation();
        assertEquals("2", chosen.getTagID());
        assertEquals("Glass panel cracked", chosen.getBriefNote());
        assertEquals(clock, chosen.getEndTime());
        // The server already holds three assessments before this upload, so the fourth, at index
        // 3, is this one.
        waitFor("the upload", () -> server.assessments().size() == 4);
        Document xml = parse(server.assessments().get(3).xml());
        Element recommendation = (Element) xml.getElementsByTagName("Recommendation").item(0);
        assertEquals("Repair soon", recommendation.getAttribute("Text"));
        assertEquals("#F9A825", recommendation.getAttribute("Color"));
        assertEquals("Glass panel cracked", xml.getElementsByTagName("Notes").item(0).getTextContent());
        // StartTime carries the start time the session was opened with, while EndTime is the clock
        // text read from the dialog.
        assertEquals("10:30 AM", xml.getElementsByTagName("StartTime").item(0).getTextContent());
        assertEquals(clock, xml.getElementsByTagName("EndTime").item(0).getTextContent());
    }

    /**
     * Parses XML text as UTF-8 bytes into a DOM document.
     */
    static Document parse(String xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void saveWritesTheSessionFileAndACompletedRowThatLoadBackWhole() throws Exception {
        AssessmentSession session = newSession("BS003");
        AssessmentActivity activity = open("FormDetailActivity");
        // A true last argument also takes a picture for the Image answer, which is compared after
        // loading.
        answerShelter(activity, 2, 1, true);
        shadowOf(activity).clickMenuItem(R.id.action_save);
        answerShelter(activity, 0, 0, false);
        // The second save reuses the object path set by the first, so the session keeps a single
        // row.
        shadowOf(activity).clickMenuItem(R.id.action_save);
        assertFalse(MainActivity.sessionChanged);

        List<AssessmentSession> rows = DatabaseManager.getInstance().getHelper().getSavedAssessmentsFromDB();
        assertEquals(1, rows.size());
        AssessmentSession row = rows.get(0);
        assertEquals("COMPLETED", row.getAssessmentStatus());
        assertEquals("BS003", row.getLocation());
        assertEquals(session.getFormId(), row.getFormId());
        assertEquals(session.getStartTime(), row.getStartTime());

        // The file is written after the row is inserted, so it reads back the row's id and path.
        AssessmentSession loaded = SaveAssessment.loadData(app, row.getObject_path());
        assertEquals(row.getId(), loaded.getId());
        assertEquals(row.getObject_path(), loaded.getObject_path());
        assertEquals(session.getUniqueId(), loaded.getUniqueId());
        assertEquals("BS003", loaded.getSupervisorDetails().get(0).getDetailValue());
        assertEquals(2, loaded.getEventSessions().size());
        EventSessions record = loaded.getEventSessions().get(0);
        assertEquals("A1", record.getAssetItem().getAssetId());
        assertEquals("Poor", answer(record, "Q1"));
        assertEquals("No", answer(record, "Q2"));
        // The image map of the first record, keyed by view id, survives the file round trip
        // unchanged.
        assertEquals(session.getEventSessions().get(0).getFormQuestions().toArray(new AssetItemQuestion[0])[2].getSelectedOption().getImages_with_key(),
                new ArrayList<>(record.getFormQuestions()).get(2).getSelectedOption().getImages_with_key());
        assertEquals("Good", answer(loaded.getEventSessions().get(1), "Q1"));
    }

    /**
     * Returns the title of the first posted notification, or null while none is posted, which lets
     * waitFor poll it.
     */
    private String notificationTitle() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> shown = shadowOf(manager).getAllNotifications();
        return shown.isEmpty() ? null : shown.get(0).extras.getString(Notification.EXTRA_TITLE);
    }

    @Test
    public void uploadSendsEachImageToS3ThenTheXmlWithTheirUrlsAndTheSessionIsSubmitted() throws Exception {
        // From the first task (form 12 at BS002) through the pre-assessment's Start.
        TasklistActivity tasks = TasklistActivityTest.open();
        // The first task opens its pre-assessment screen; Start there with the bus stop id opens
        // AssessmentActivity with a new static session.
        TasklistActivityTest.clickTask(tasks, 0, 0);
        PreAssessmentActivity header = Robolectric.buildActivity(PreAssessmentActivity.class, shadowOf(tasks).getNextStartedActivity()).setup().get();
        FieldLogin.settle();
        PreAssessmentActivityTest.start(header, "BS002", "Bus Stop ID");
        AssessmentSession session = MainActivity.assessmentSession;
        AssessmentActivity activity = Robolectric.buildActivity(AssessmentActivity.class, shadowOf(header).getNextStartedActivity()).setup().get();
        idle();
        // Two records, each with a picture, give two entries in sessionImages; only local paths
        // are listed, as collectSessionImages skips https ones.
        answerShelter(activity, 0, 0, true);
        answerShelter(activity, 1, 0, true);
        submit(activity, 0, "");
        // UploadAssessment sets SUBMITTED at the end, so polling for it waits for both the images
        // and the XML.
        waitFor("the submitted session", () -> "SUBMITTED".equals(session.getAssessmentStatus()));

        String domain = app.getString(R.string.AWS_Domain);
        List<String> urls = new ArrayList<>();
        // Each image's URL is the AWS domain, then the asset images bucket, then a path ending in
        // the local file name. The bytes the server stored under the part after the domain must
        // equal the local file.
        for (ImagesModel image : AssessmentActivity.sessionImages) {
            String url = image.getImgAWSUrl();
            assertTrue(url, url.startsWith(domain + app.getString(R.string.AWS_AssetImages_BUCKET) + "/"));
            assertTrue(url, url.endsWith("/" + new File(image.getImgLocalPath()).getName()));
            assertArrayEquals(Files.readAllBytes(new File(image.getImgLocalPath()).toPath()), server.s3Objects().get(url.substring(domain.length())));
            urls.add(url);
        }
        assertEquals(2, urls.size());
        AssetServer.Assessment sent = server.assessments().get(3);
        assertEquals("BS002", sent.location);
        // taskId comes from the task the flow started at, and loggerId is the SupervisorId
        // preference read by NetworkHelper.getLoggerId.
        assertEquals("101", sent.taskId);
        assertEquals("42", sent.loggerId);
        NodeList images = parse(sent.xml()).getElementsByTagName("image");
        // The XML's image elements list the URLs in sessionImages order.
        assertEquals(urls, List.of(images.item(0).getTextContent(), images.item(1).getTextContent()));
        assertTrue(activity.isFinishing());
        assertEquals("Assessment uploaded successfully", notificationTitle());
        // The saved-assessments list omits the session, while its row, read by id, still exists
        // with status SUBMITTED.
        assertTrue(DatabaseManager.getInstance().getHelper().getSavedAssessmentsFromDB().isEmpty());
        assertEquals("SUBMITTED", DatabaseManager.getInstance().getHelper().getGenericDao(AssessmentSession.class).queryForId(session.getId()).getAssessmentStatus());
        // The server's maintenance data for the stop then includes the second image URL.
        String maintenance = (String) soap("GetMaintenanceData", "_locationId", "BS002", "isContinue", true);
        assertTrue(maintenance, maintenance.contains(urls.get(1)));
    }

    @Test
    public void aRefusedUploadLeavesTheSessionSavedAndShowsTheErrorNotification() throws Exception {
        AssessmentSession session = newSession("BS002");
        // Dropping the first supervisor detail, which holds the location, makes the server refuse
        // the upload.
        session.getSupervisorDetails().remove(0);
        AssessmentActivity activity = open("FormDetailActivity");
        answerShelter(activity, 0, 0, false);
        submit(activity, 0, "");
        waitFor("the error notification", () -> "Error while uploading assessment".equals(notificationTitle()));
        // The count stays at three and the status stays COMPLETED, set by updateAssessmentStatus
        // before the upload began.
        assertEquals(3, server.assessments().size());
        assertEquals("COMPLETED", session.getAssessmentStatus());
        assertEquals(1, DatabaseManager.getInstance().getHelper().getSavedAssessmentsFromDB().size());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void reportSavesATextAnswerTheRecordDidNotHaveYet() throws Exception {
        newSession("BS002");
        // A Bench record whose Notes question has no answer.
        AssetItem bench = VirtualDb.allAssetItems.get(1);
        EventSessions record = new EventSessions();
        record.setCategoryItem(bench);
        // get(2) is the Bench's third question, Notes (Q6), added with no selected option.
        record.getFormQuestions().add(VirtualDb.getQuestionByAsset(bench).get(2));
        MainActivity.assessmentSession.getEventSessions().add(record);
        // Opened in Manage mode; selecting the Bench shows its report, where the unanswered Notes
        // cell can be tapped.
        AssessmentActivity activity = open("Manage");
        AssetsListFragment list = (AssetsListFragment) activity.getFragmentManager().findFragmentById(R.id.assetsFrame);
        list.getListView().performItemClick(list.getListAdapter().getView(1, null, list.getListView()), 1, 1);
        idle();
        tap((View) withText(activity.findViewById(R.id.right), TextView.class, "Notes").getParent());
        View dialog = activity.getSupportFragmentManager().findFragmentByTag("dialog").requireView();
        views(dialog, EditText.class).get(0).setText("Bolts tightened");
        // Save in the dialog writes the text into the same record object the session holds.
        tap(withText(dialog, Button.class, "Save"));
        assertEquals("Bolts tightened", answer(record, "Q6"));
    }

    @Test
    public void anAssetWithoutQuestionsShowsNoQuestion() throws Exception {
        newSession("BS002");
        AssetItem signpost = new AssetItem();
        signpost.setId(99);
        signpost.setAssetId("A9");
        signpost.setAsssetName("Signpost");
        signpost.setPageID("1");
        signpost.setQuestions(new ArrayList<>());
        // Adding the asset to VirtualDb's list puts it third on page 1, at list position 2.
        VirtualDb.allAssetItems.add(signpost);
        AssessmentActivity activity = open("FormDetailActivity");
        AssetsListFragment list = (AssetsListFragment) activity.getFragmentManager().findFragmentById(R.id.assetsFrame);
        list.getListView().performItemClick(list.getListAdapter().getView(2, null, list.getListView()), 2, 2);
        idle();
        assertEquals(2, AssessmentActivity.selectedAssetIndex);
        // With an empty question list no answer widget is built.
        assertTrue(views(answers(activity), ListView.class).isEmpty());
    }

    @Test
    public void dialogsOpenWhenTheScreenIsRecreatedCloseAndOpenAgain() throws Exception {
        newSession("BS002");
        ActivityController<AssessmentActivity> controller = Robolectric.buildActivity(AssessmentActivity.class,
                new Intent(app, AssessmentActivity.class).putExtra("fromActivity", "FormDetailActivity").putExtra("locationId", "BS002")).setup();
        AssessmentActivity activity = controller.get();
        choose(activity, 0);
        choose(activity, 0);
        takePicture(activity, camera(activity));
        imageActions(activity, photos(activity).get(0));
        shadowOf(activity).clickMenuItem(R.id.action_submit);
        idle();
        // After recreation no fragment is restored, neither the image dialog nor the submission
        // dialog, yet Submit can open a full dialog again.
        controller.recreate();
        idle();
        activity = controller.get();
        assertTrue(activity.getSupportFragmentManager().getFragments().isEmpty());
        shadowOf(activity).clickMenuItem(R.id.action_submit);
        idle();
        // The rebuilt dialog reloads the three recommendations from the database.
        assertEquals(3, ((ListView) activity.getSupportFragmentManager().findFragmentByTag("submission").requireView().findViewById(R.id.listRecommendation)).getCount());
    }
}
