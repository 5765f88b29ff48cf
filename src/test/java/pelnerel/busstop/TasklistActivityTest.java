/*
 * Robolectric tests of the task list screen for the logged-in user: what it shows, how it follows
 * the network and the stored user and group, and what a task's icon opens. open() reaches the
 * screen through the main screen's menu, and clickTask() builds a child row from the adapter and
 * clicks its icon. Network loss is simulated by clearing the shadow ConnectivityManager's active
 * network, and the SupervisorId and GroupId preferences pick whose tasks the server returns. A
 * form task starts a session and opens PreAssessmentActivity; another task opens
 * UpdateTaskActivity with the task and its list as extras.
 */
package pelnerel.busstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TextView;


import androidx.appcompat.widget.Toolbar;

import com.busstop.manage.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import pelnerel.busstop.Models.XmlModels.Status;
import pelnerel.busstop.Models.XmlModels.TaskList;
import pelnerel.busstop.Models.XmlModels.Tasks;
import pelnerel.busstop.utilities.VirtualDb;
import standin.server.AssetServer;

/** The task list of the logged-in user, and where its task icons lead. */
@RunWith(RobolectricTestRunner.class)
public class TasklistActivityTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Stays null if a test fails before starting the server, hence the null check when stopping
     * it.
     */
    private AssetServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Opens the task list from the main screen's menu. */
    static TasklistActivity open() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The launcher's permission request, left unanswered.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());
        // The menu is rebuilt and the looper run so that the tasks item is present and visible
        // before it is clicked.
        main.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        // The menu is read from the appcompat action bar toolbar.
        Menu menu = ((Toolbar) main.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        assertTrue(menu.findItem(R.id.action_tasks).isVisible());
        shadowOf(main).clickMenuItem(R.id.action_tasks);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(TasklistActivity.class.getName(), started.getComponent().getClassName());
        TasklistActivity activity = Robolectric.buildActivity(TasklistActivity.class, started).setup().get();
        FieldLogin.settle();
        return activity;
    }

    /** The row the list shows for a task, with its icon clicked. */
    static View clickTask(TasklistActivity activity, int group, int child) {
        ExpandableListView list = activity.findViewById(R.id.expandListView);
        // A new row is built with no view to reuse. Clicking its icon still reaches the screen,
        // which then starts the next activity.
        View row = list.getExpandableListAdapter().getChildView(group, child, false, null, list);
        row.findViewById(R.id.tv_Edit).performClick();
        return row;
    }

    @Test
    public void listFollowsTheServerOnResumeAndRefresh() throws Exception {
        server = FieldLogin.start(1);
        TasklistActivity activity = open();

        ExpandableListView list = activity.findViewById(R.id.expandListView);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // Two groups, from group 1's server data, with two tasks in the first.
        assertEquals(2, adapter.getGroupCount());
        assertEquals("Stop inspections", ((TaskList) adapter.getGroup(0)).getTaskList());
        assertEquals(2, adapter.getChildrenCount(0));
        assertEquals("Repairs", ((TaskList) adapter.getGroup(1)).getTaskList());
        assertEquals("104", ((Tasks) adapter.getChild(1, 0)).getTaskId());
        View group = adapter.getGroupView(0, false, null, list);
        // The group row shows its task count as text.
        assertEquals("2 tasks", ((TextView) group.findViewById(R.id.expTaskCount)).getText().toString());
        View row = adapter.getChildView(0, 0, false, null, list);
        // The row text is "code | description", matching the label shown above the list.
        assertEquals("BS002 | Harbor Rd Terminal", ((TextView) row.findViewById(R.id.taskCodeDescLoc)).getText().toString());
        assertEquals("Open", ((TextView) row.findViewById(R.id.taskStatus)).getText().toString());
        assertEquals("High", ((TextView) row.findViewById(R.id.taskPriority)).getText().toString());
        // The second task in the first group has its icon hidden, so it cannot be opened.
        assertEquals(View.INVISIBLE, adapter.getChildView(0, 1, false, null, list).findViewById(R.id.tv_Edit).getVisibility());
        assertEquals("Label Sequence : (Code | Name)", ((TextView) activity.findViewById(R.id.tv_descriptionLabel)).getText().toString());

        // Pulling down offline shows the empty view; online again, the list comes back.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The current network is kept so it can be put back after the offline check.
        android.net.NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        activity.onRefresh();
        // Offline, the refresh switches to the empty view at once, with no need to settle.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_emptyTasklist).getVisibility());
        assertEquals(View.GONE, list.getVisibility());
        shadowOf(cm).setActiveNetworkInfo(network);
        activity.onRefresh();
        FieldLogin.settle();
        assertEquals(View.GONE, activity.findViewById(R.id.tv_emptyTasklist).getVisibility());
        assertEquals(View.VISIBLE, list.getVisibility());
        // Back online, the refresh fetches again and the second group is back.
        assertEquals("Repairs", ((TaskList) list.getExpandableListAdapter().getGroup(1)).getTaskList());

        // A user with no tasks in the group: pulling down shows the empty view.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("SupervisorId", "44").commit();
        activity.onRefresh();
        FieldLogin.settle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tv_emptyTasklist).getVisibility());
        assertEquals(View.GONE, list.getVisibility());

        // Offline: the list is not asked for, the user is told.
        ShadowToast.reset();
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(TasklistActivity.class).setup();
        // Toasts are reset first, so this toast comes from the screen just built while offline.
        assertEquals("Network Error! Please check internet connection and try again", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void formTaskStartsASessionAndOpensThePreAssessment() throws Exception {
        server = FieldLogin.start(1);
        TasklistActivity activity = open();

        clickTask(activity, 0, 0);

        // Forms are handed on by their row id in the database.
        assertEquals("12", VirtualDb.assessmentForm.getFormId());
        int rowId = VirtualDb.assessmentForm.getmId();
        assertEquals(rowId, MainActivity.assessmentSession.getFormId());
        assertEquals("Bus Stop Survey", MainActivity.assessmentSession.getFormName());
        assertEquals("collection", MainActivity.assessmentSession.getFormType());
        assertEquals("101", MainActivity.assessmentSession.getTaskId());
        assertEquals("jdoe", MainActivity.assessmentSession.getSupervisor_name());
        assertNotNull(MainActivity.assessmentSession.getUniqueId());
        // The form's three asset items are loaded into VirtualDb.
        assertEquals(3, VirtualDb.allAssetItems.size());
        // The row id is also stored as SelectedFormID, which the pre-assessment screen reads.
        assertEquals(rowId, PreferenceManager.getDefaultSharedPreferences(app).getInt("SelectedFormID", 0));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreAssessmentActivity.class.getName(), started.getComponent().getClassName());
        // The task's location goes to the pre-assessment screen as the AssetLocation extra.
        assertEquals("BS002", started.getStringExtra("AssetLocation"));

        // Group 9's tasks while the database holds group 1's forms: form 21 is not there.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("GroupId", 9).commit();
        activity.onRefresh();
        FieldLogin.settle();
        // After the refresh, the list shows group 9's tasks.
        assertEquals("Equipment checks", ((TaskList) ((ExpandableListView) activity.findViewById(R.id.expandListView))
                .getExpandableListAdapter().getGroup(0)).getTaskList());
        clickTask(activity, 0, 0);
        assertEquals("Form not found", ShadowToast.getTextOfLatestToast());
        // The missing form stops things at a toast, and no activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void editTaskOpensUpdateTaskWithTheTaskAndItsStatuses() throws Exception {
        server = FieldLogin.start(1);
        TasklistActivity activity = open();

        // The first task in the second group is not a form task, so its icon opens the update
        // screen.
        clickTask(activity, 1, 0);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(UpdateTaskActivity.class.getName(), started.getComponent().getClassName());
        Tasks task = (Tasks) started.getSerializableExtra("task");
        assertEquals("104", task.getTaskId());
        // The task and its list travel as serializable extras.
        assertEquals("Repairs", ((TaskList) started.getSerializableExtra("taskList")).getTaskList());

        UpdateTaskActivity update = Robolectric.buildActivity(UpdateTaskActivity.class, started).setup().get();
        assertEquals("Fix bench at Oak Park", ((TextView) update.findViewById(R.id.taskTitle)).getText().toString());
        assertEquals("BS003 | Oak Park North", ((TextView) update.findViewById(R.id.taskCodeDescLoc)).getText().toString());
        assertEquals("John Doe", ((TextView) update.findViewById(R.id.taskAssign)).getText().toString());
        Spinner statuses = update.findViewById(R.id.statusSpinner);
        // Three statuses, with the task's current one selected.
        assertEquals(3, statuses.getCount());
        assertEquals("In Progress", ((Status) statuses.getSelectedItem()).getStatus());
        // Each comment is shown as "name: text", one per line.
        assertEquals("Anna Smith: Slats ordered.\nJohn Doe: Will fit them on Friday.",
                ((TextView) update.findViewById(R.id.taskComments)).getText().toString());

        // The row of the form task, reused for this one, opens the task too.
        ExpandableListView list = activity.findViewById(R.id.expandListView);
        View formRow = list.getExpandableListAdapter().getChildView(0, 0, false, null, list);
        // The form task's row is passed in for reuse, so the icon must now open the update screen
        // instead of the pre-assessment.
        list.getExpandableListAdapter().getChildView(1, 0, false, formRow, list).findViewById(R.id.tv_Edit).performClick();
        assertEquals(UpdateTaskActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
