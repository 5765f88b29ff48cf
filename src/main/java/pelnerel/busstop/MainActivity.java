package pelnerel.busstop;

import androidx.appcompat.app.AppCompatActivity;

import com.google.firebase.auth.FirebaseAuth;

import pelnerel.busstop.Models.XmlModels.AssessmentSession;

/**
 * The launcher. It holds the one assessment session that a task, the pre-assessment and the
 * assessment screens share.
 */
public class MainActivity extends AppCompatActivity {

    public static AssessmentSession assessmentSession;
    public static boolean isReporting;
    public static boolean sessionChanged;
    public static FirebaseAuth firebaseAuth;

    void submitInput() {
    }
}
