package pelnerel.busstop;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The saved assessments: review, edit and upload.
 */
public class ManageAssessment extends AppCompatActivity {

    public static int selectedPosition;
    public static boolean refreshAssets;

    public void updateAssessmentStatus(String status) {
    }

    public void onImagesUploaded() {
    }

    public void uploadNextImage() {
    }
}
