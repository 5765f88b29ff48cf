/*
 * Round-trips an AssessmentSession through SaveAssessment in the app's files directory. A new
 * session's name loses its spaces and goes to dataFiles with a .data suffix, a session carrying
 * object_path is rewritten at that path, and loading a missing file gives null.
 */
package pelnerel.busstop.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import pelnerel.busstop.Models.XmlModels.AssessmentSession;

/** Where SaveAssessment writes a session, and what loadData gives back. */
@RunWith(RobolectricTestRunner.class)
public class SaveAssessmentTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aNewSessionIsNamedInDataFilesAndASavedOneIsRewrittenAtItsPath() {
        AssessmentSession session = new AssessmentSession();
        session.setLocation("BS001");
        // " 1718 000 " loses all of its spaces, giving 1718000.data.
        String path = SaveAssessment.saveData(context, session, " 1718 000 ");
        assertEquals(new File(context.getFilesDir(), "dataFiles/1718000.data").getPath(), path);
        assertEquals("BS001", SaveAssessment.loadData(context, path).getLocation());

        // With object_path set and the same path passed, saveData returns that path and overwrites
        // the file in place.
        session.setObject_path(path);
        session.setLocation("BS002");
        assertEquals(path, SaveAssessment.saveData(context, session, path));
        assertEquals("BS002", SaveAssessment.loadData(context, path).getLocation());

        assertNull(SaveAssessment.loadData(context, new File(context.getFilesDir(), "dataFiles/none.data").getPath()));
    }
}
