package pelnerel.busstop;

import android.app.ProgressDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import pelnerel.busstop.Models.XmlModels.AssessmentSession;
import pelnerel.busstop.Models.XmlModels.AssetItemQuestion;
import pelnerel.busstop.Models.XmlModels.EventSessions;
import pelnerel.busstop.Models.XmlModels.ImagesModel;
import pelnerel.busstop.Models.XmlModels.Recommendation;
import pelnerel.busstop.aws.Images_AWSUploader;
import pelnerel.busstop.utilities.DatabaseManager;
import pelnerel.busstop.utilities.SaveAssessment;
import pelnerel.busstop.utilities.Util;
import pelnerel.busstop.utilities.XMLGENRATION;

/**
 * What the assessment screen and the manage screen share for MainActivity's session: saving it
 * with a status, the submission dialog's recommendation, notes and time, and the upload of its
 * images one by one (the uploader calls back uploadNextImage and onImagesUploaded) and then of its
 * XML, after which UploadAssessment marks it SUBMITTED.
 */
abstract class SubmittingActivity extends AppCompatActivity implements SubmissionDialog.SubmissionListener {

    private List<Recommendation> recommendations = new ArrayList<>();
    private int recommendationPosition = -1;
    private Images_AWSUploader awsUploader;

    /**
     * Sets the session's status and saves it: the object file first, so the row gets its path,
     * then the row, so the file gets the row's id.
     */
    public void updateAssessmentStatus(String status) {
        AssessmentSession session = MainActivity.assessmentSession;
        session.setAssessmentStatus(status);
        // A first save has no path yet. The file is written once under the current time in
        // milliseconds, and the returned path becomes the session's path.
        if (session.getObject_path() == null) {
            session.setObject_path(SaveAssessment.saveData(this, session, String.valueOf(System.currentTimeMillis())));
        }
        DatabaseManager.getInstance().getHelper().insertAssessmentintoDB(session);
        SaveAssessment.saveData(this, session, session.getObject_path());
        // The session now matches what is stored, so it no longer counts as changed.
        MainActivity.sessionChanged = false;
    }


    void showSubmissionDialog() {
        try {
            // On a database error, the previous list stays (possibly empty) and the dialog shows
            // that list.
            recommendations = DatabaseManager.getInstance().getHelper().getGenericDao(Recommendation.class).queryForAll();
        } catch (SQLException e) {
            Util.POST_EXCEPTION(e);
        }
        // Reset so that a tap from an earlier opening of the dialog does not carry over.
        recommendationPosition = -1;
        Recommendation selected = MainActivity.assessmentSession.getSelectedRecommendation();
        // Matches by tag id, since the saved recommendation need not be the same object as the
        // rows just loaded. If several rows match, the last one wins.
        for (int i = 0; selected != null && i < recommendations.size(); i++) {
            if (recommendations.get(i).getTagID().equals(selected.getTagID())) recommendationPosition = i;
        }
        SubmissionDialog.newInstance(this, recommendations, recommendationPosition).show(getSupportFragmentManager(), "submission");
    }

    @Override
    public void setupClock(TextView clock) {
        // Locale.US keeps the AM/PM marker in English whatever the device's language. This text
        // later becomes the end time, e.g. "10:45 AM".
        clock.setText(new SimpleDateFormat("hh:mm a", Locale.US).format(new Date()));
    }

    @Override
    public void setupCancelButton(Button button) {
    }

    @Override
    public void onRecommendationSelected(int position) {
        recommendationPosition = position;
    }

    @Override
    public void setupNotesField(EditText notesText) {
        Recommendation selected = MainActivity.assessmentSession.getSelectedRecommendation();
        if (selected != null) notesText.setText(selected.getBriefNote());
    }

    @Override
    public void onCancel(SubmissionDialog submissionDialog, EditText notesText) {
        submissionDialog.dismiss();
    }

    @Override
    public void setupOkButton(Button button) {
        button.setText("Submit");
    }

    /** The chosen recommendation takes the notes and the clock's time, and the upload starts. */
    @Override
    public void onSubmit(SubmissionDialog submissionDialog, EditText notesText, TextView clockText, int position) {
        // A tapped row is the choice; the list's own position is only set from the keyboard.
        if (recommendationPosition >= 0) position = recommendationPosition;
        if (position < 0) {
            Toast.makeText(this, "Please select a recommendation", Toast.LENGTH_SHORT).show();
            return;
        }
        // position indexes the list the dialog was built from, so recommendations must not be
        // reloaded while the dialog is open.
        Recommendation recommendation = recommendations.get(position);
        recommendation.setBriefNote(notesText.getText().toString());
        // The end time is the clock text as shown (hours, minutes and marker), not a full
        // timestamp.
        recommendation.setEndTime(clockText.getText().toString());
        MainActivity.assessmentSession.setSelectedRecommendation(recommendation);
        submissionDialog.dismiss();
        uploadAssessment();
    }

    /**
     * Lists the local images of the session's Image answers, with the question and the record
     * (its index in the session) each belongs to, in sessionImages.
     */
    static void collectSessionImages(AssessmentSession session) {
        AssessmentActivity.sessionImages.clear();
        // Reset so that a new upload starts from the first image.
        AssessmentActivity.uploadIndex = 0;
        ArrayList<EventSessions> records = session.getEventSessions();
        for (int i = 0; i < records.size(); i++) {
            for (AssetItemQuestion question : records.get(i).getFormQuestions()) {
                // Only answered Image questions carry pictures.
                if (!"Image".equals(question.getQuesType()) || question.getSelectedOption() == null) continue;
                for (String path : question.getSelectedOption().getImages_with_key().values()) {
                    // Pictures already uploaded are stored as https URLs, so only local files are
                    // collected.
                    if (path.startsWith("https:")) continue;
                    ImagesModel image = new ImagesModel();
                    image.setImgQuestionId(question.getQuestionID());
                    image.setImgLocalPath(path);
                    // The record is given by its position in the session, as text: the third
                    // record gives "2".
                    image.setEventSessionID(String.valueOf(i));
                    AssessmentActivity.sessionImages.add(image);
                }
            }
        }
    }

    /** Saves the session, then uploads its images one by one and then its XML. */
    private void uploadAssessment() {
        NetworkHelper networkHelper = new NetworkHelper(this);
        // With no network, nothing is saved or changed, and the user can submit again.
        if (!networkHelper.isNetworkAvailable()) {
            networkHelper.showNetworkAlert();
            return;
        }
        // The session is saved as COMPLETED before any upload, so a failed upload still leaves it
        // saved locally.
        updateAssessmentStatus("COMPLETED");
        collectSessionImages(MainActivity.assessmentSession);
        // With no images to send, this goes straight to the XML.
        if (AssessmentActivity.sessionImages.isEmpty()) {
            onImagesUploaded();
            return;
        }
        ProgressDialog progressDialog = new ProgressDialog(this);
        // The counter starts at the first image of the total, e.g. 1/3.
        progressDialog.setMessage("Uploading Images 1/" + AssessmentActivity.sessionImages.size());
        progressDialog.show();
        awsUploader = new Images_AWSUploader(progressDialog, this, this instanceof ManageAssessment);
        uploadNextImage();
    }

    public void uploadNextImage() {
        // Reads the index before advancing it. Calling this when no image remains throws
        // IndexOutOfBoundsException.
        File image = new File(AssessmentActivity.sessionImages.get(AssessmentActivity.uploadIndex).getImgLocalPath());
        AssessmentActivity.uploadIndex++;
        awsUploader.startUploadingAssetImages(image);
    }

    public void onImagesUploaded() {
        AssessmentSession session = MainActivity.assessmentSession;
        // The XML is generated as "Manage" on the manage screen and as "Review" otherwise.
        new XMLGENRATION(this, this instanceof ManageAssessment ? "Manage" : "Review").XMLGENERATION(DatabaseManager.getInstance().getHelper().getAssessmentForm(session.getFormId()), session);
    }
}
