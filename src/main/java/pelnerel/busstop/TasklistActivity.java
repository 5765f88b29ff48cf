/*
 * Shows the user's task lists in an expandable list, loading them from a SOAP web service on a
 * background task. Both onResume and swipe-to-refresh go through startFetch, which allows one
 * FetchTaskListTask at a time. The task reads the user and group ids from the default shared
 * preferences and parses the response into Status, TaskList, Tasks and Comments models. Back on
 * the UI thread it either binds a TaskListAdapter or shows the empty view. The isRefreshing flag
 * decides whether progress appears as a blocking ProgressDialog or as the swipe spinner, and which
 * of the two is cleared at the end.
 */
package pelnerel.busstop;

import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.busstop.manage.R;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;

import java.util.ArrayList;
import java.util.List;

import pelnerel.busstop.Models.XmlModels.Comments;
import pelnerel.busstop.Models.XmlModels.Status;
import pelnerel.busstop.Models.XmlModels.TaskList;
import pelnerel.busstop.Models.XmlModels.Tasks;
import pelnerel.busstop.adapters.TaskListAdapter;
import pelnerel.busstop.utilities.SoapHandler;

/**
 * Acts as its own swipe refresh listener, registered in onCreate.
 */
public class TasklistActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {

    private TextView descriptionLabel;
    private ExpandableListView taskListView;
    private SharedPreferences preferences;
    private SwipeRefreshLayout swipeRefresh;
    private NetworkHelper networkChecker;
    private TextView emptyView;
    /**
     * Replaced by a new list in onPreExecute, filled in doInBackground, and handed to the adapter
     * by bindAdapter, so each fetch replaces the previous data rather than adding to it.
     */
    private ArrayList<TaskList> taskLists;
    /**
     * Created by each FetchTaskListTask constructor, so the activity holds the latest task's
     * dialog and onPause can reach it.
     */
    private ProgressDialog progressDialog;
    private FetchTaskListTask fetchTask;
    /**
     * Filled from the response's TaskStatus block and cleared at the start of each fetch; the same
     * list object is set on every tasklist that is kept.
     */
    private List<Status> statuses = new ArrayList<>();

    /**
     * Builds a fresh adapter over the current taskLists each time instead of updating an existing
     * one; it is called only from onPostExecute after a successful fetch.
     */
    public void bindAdapter() {
        FragmentManager fragmentManager = getFragmentManager();

        TaskListAdapter taskListAdapter = new TaskListAdapter(this, taskLists, fragmentManager);
        taskListView.setAdapter(taskListAdapter);
    }

    private class FetchTaskListTask extends AsyncTask<Void, Void, Integer>{
        /**
         * Stays 0 on success; a caught exception sets a nonzero code, which onPostExecute treats
         * as failure.
         */
        int errorCode = 0;
        /**
         * Empty unless an exception occurred, and null when that exception carries no message;
         * onPostExecute checks both before showing a toast.
         */
        String errorMessage = "";

        private FetchTaskListTask(Context context) {
            progressDialog = new ProgressDialog(context);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Replaced here on the UI thread before doInBackground fills it, so results of an
            // earlier fetch never mix with the new ones.
            taskLists = new ArrayList<>();
            // A swipe refresh already shows its own spinner, so the blocking dialog appears only
            // for fetches started from onResume.
            if (!isRefreshing) {
                progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressDialog.setMessage("Fetching tasks list...");
                // Back can close the dialog, which does not cancel the task; touches outside it
                // are ignored.
                progressDialog.setCancelable(true);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(Void... voids) {
            PropertyInfo userId = new PropertyInfo();
            userId.setName("userId");
            // Missing preferences fall back to an empty user id and group 0, and these are sent as
            // they are.
            userId.setValue(preferences.getString(getString(R.string.SupervisorId), ""));

            PropertyInfo groupId = new PropertyInfo();
            groupId.setName("GroupId");
            groupId.setValue(preferences.getInt("GroupId", 0));

            List<PropertyInfo> properties = new ArrayList<>();
            properties.add(userId);
            properties.add(groupId);

            // Cleared before parsing because the loop below appends to this list, which is kept
            // across fetches.
            if (statuses.size() > 0) {
                statuses.clear();
            }
            try {

                String SOAP_ACTION = "http://tempuri.org/GetUsersTasklist";
                String METHOD_NAME = "GetUsersTasklist";

                SoapHandler soapHandler = new SoapHandler(TasklistActivity.this);
                SoapObject soapObject = soapHandler.getSoapObjMethod(SOAP_ACTION, METHOD_NAME, properties);

                // A null response skips parsing and leaves errorCode at 0, so onPostExecute finds
                // an empty list and shows the empty view without a toast.
                if (soapObject != null) {

                    System.out.println(soapObject);

                    SoapObject userTasks = (SoapObject) soapObject.getProperty("UserTasks");
                    SoapObject taskStatus = (SoapObject) userTasks.getProperty("TaskStatus");

                    // Each child of TaskStatus is read as a Status entry with STATUSID and
                    // STATUSNAME.
                    for (int i = 0; i < taskStatus.getPropertyCount(); i++) {

                        if (taskStatus.hasProperty("Status")) {
                            SoapObject status = (SoapObject) taskStatus.getProperty(i);

                            pelnerel.busstop.Models.XmlModels.Status modelStatus = new pelnerel.busstop.Models.XmlModels.Status();
                            modelStatus.setStatusId(status.getPropertyAsString("STATUSID"));
                            modelStatus.setStatus(status.getPropertyAsString("STATUSNAME"));

                            statuses.add(modelStatus);
                        }
                    }

                    SoapObject tasklists = (SoapObject) userTasks.getProperty("Tasklists");

                    // A child that is not a SoapObject still produces a TaskList, but that list
                    // gets no tasks and so is dropped by the check below.
                    for (int i = 0; i < tasklists.getPropertyCount(); i++) {

                        Object tasklistObj = tasklists.getProperty(i);

                        TaskList objTaskList = new TaskList();

                        if (tasklistObj instanceof SoapObject) {
                            SoapObject tasklist = (SoapObject) tasklistObj;

                            objTaskList.setTaskList(tasklist.getAttribute("NAME").toString());

                            // Each permission flag is set only when its attribute equals Y in any
                            // letter case; any other value leaves the setter uncalled.
                            if (tasklist.getAttribute("ADD").toString().equalsIgnoreCase("Y")) {
                                objTaskList.setAddTask(true);
                            }

                            if (tasklist.getAttribute("EDIT").toString().equalsIgnoreCase("Y")) {
                                objTaskList.setEditTask(true);
                            }

                            if (tasklist.getAttribute("DELETE").toString().equalsIgnoreCase("Y")) {
                                objTaskList.setDeleteTask(true);
                            }

                            if (tasklist.getAttribute("COMPLETE").toString().equalsIgnoreCase("Y")) {
                                objTaskList.setCompleteTask(true);
                            }

                            ArrayList<Tasks> tasks = new ArrayList<>();

                            if (tasklist.hasProperty("Task")) {
                                // The count is taken from every child property of the tasklist
                                // element, and the loop casts each of those children to SoapObject
                                // as a task.
                                objTaskList.setTaskCount(tasklist.getPropertyCount());

                                for (int j = 0; j < tasklist.getPropertyCount(); j++) {
                                    SoapObject task = (SoapObject) tasklist.getProperty(j);

                                    Tasks objTask = new Tasks();
                                    objTask.setTaskId(task.getProperty("TASKID").toString());
                                    objTask.setTaskGUID(task.getProperty("TASKGUID").toString());
                                    objTask.setTaskTitle(task.getProperty("TITLE").toString());
                                    objTask.setDueDate(task.getProperty("DUEDATE").toString());
                                    objTask.setTaskDesc(task.getProperty("DESCRIPTION").toString());
                                    objTask.setAssignToName(task.getProperty("ASSIGNTONAME").toString());
                                    objTask.setAssignTo(task.getProperty("ASSIGNTO").toString());
                                    objTask.setStatus(task.getProperty("STATUS").toString());
                                    // STATUSID must parse as an integer; otherwise a
                                    // NumberFormatException ends the whole fetch in the catch
                                    // below.
                                    objTask.setStatusID(Integer.valueOf(task.getPropertyAsString("STATUSID")));
                                    objTask.setPriority(task.getProperty("PRIORITY").toString());
                                    objTask.setSource(task.getProperty("SOURCE").toString());
                                    objTask.setFormId(task.getProperty("FORMID").toString());
                                    objTask.setAssetCode(task.getProperty("ASSETCODE").toString());
                                    objTask.setLocName(task.getProperty("LOCATIONNAME").toString());
                                    objTask.setAssetLocation(task.getProperty("ASSETLOCATION").toString());

                                    // Comments are attached only when a TaskComments element
                                    // exists, and each of its children supplies CREATEDBY and
                                    // DESCRIPTION.
                                    if (task.hasProperty("TaskComments")) {
                                        ArrayList<Comments> taskComments = new ArrayList<>();

                                        SoapObject comments = (SoapObject) task.getProperty("TaskComments");

                                        for (int k = 0; k < comments.getPropertyCount(); k++) {
                                            SoapObject comment = (SoapObject) comments.getProperty(k);
                                            Comments objComment = new Comments();
                                            objComment.setCommentedBy(comment.getPropertyAsString("CREATEDBY"));
                                            objComment.setDescription(comment.getPropertyAsString("DESCRIPTION"));
                                            taskComments.add(objComment);
                                        }
                                        objTask.setTaskComments(taskComments);
                                    }
                                    tasks.add(objTask);
                                }
                                objTaskList.setTasks(tasks);
                            }
                        }
                        // Only tasklists that carried tasks are shown
                        if (objTaskList.getTasks() != null) {
                            objTaskList.setTaskStatus(statuses);
                            taskLists.add(objTaskList);
                        }
                    }
                } else {
                    System.out.println("Response Nulll");
                }

            } catch (Exception e) {
                // A failed cast or number parse lands here. Tasklists parsed before the failure
                // stay in taskLists, but the nonzero code makes onPostExecute show the empty view
                // instead.
                errorCode = 11;
                errorMessage = e.getMessage();
            }
            return errorCode;
        }

        @Override
        protected void onPostExecute(Integer resultCode) {
            super.onPostExecute(resultCode);
            // Clears whichever progress indicator onPreExecute chose, then resets the flag so the
            // next fetch from onResume shows the dialog again.
            if (isRefreshing) {
                swipeRefresh.setRefreshing(false);
                isRefreshing = false;
            } else {
                progressDialog.dismiss();
            }
            // Success needs code 0 and at least one kept tasklist. For example, a response whose
            // tasklists all lack Task elements gives code 0 but an empty list, and so the empty
            // view.
            if (resultCode == 0 &&
                    taskListView != null &&
                    taskLists.size() > 0) {

                bindAdapter();
                taskListView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {

                // The toast appears only after an exception with a message; an empty response
                // hides the list silently.
                if (errorMessage != null && !errorMessage.isEmpty()) {
                    Toast.makeText(TasklistActivity.this, "ERROR " + errorMessage, Toast.LENGTH_LONG).show();
                }
                taskListView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Set by onRefresh and read by the task's onPreExecute and onPostExecute, all of which run on
     * the UI thread.
     */
    private boolean isRefreshing;

    /** Starts a fetch unless one is still running: both would fill the same list. */
    private void startFetch() {
        if (fetchTask == null || fetchTask.getStatus() == AsyncTask.Status.FINISHED) {
            fetchTask = new FetchTaskListTask(this);
            fetchTask.execute();
        }
    }

    @Override
    public void onRefresh() {

        // Set before startFetch so that the new task's onPreExecute skips the blocking dialog.
        isRefreshing = true;
        swipeRefresh.setRefreshing(true);

        if (networkChecker.isNetworkAvailable()) {
            // This uses the same task as onResume, so a refresh reloads the statuses and tasklists
            // in full. A fetch still running fills the same list, so none starts beside it; its end
            // clears the spinner.
            startFetch();
        } else {
            taskListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            // No task is started on this path, so the spinner has to be stopped here.
            swipeRefresh.setRefreshing(false);
            Toast.makeText(TasklistActivity.this, "Network Error! Please check internet connection and try again", Toast.LENGTH_LONG).show();
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_tasklist);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(" Tasks List");

        descriptionLabel = (TextView) findViewById(R.id.tv_descriptionLabel);
        taskListView = (ExpandableListView) findViewById(R.id.expandListView);
        emptyView = (TextView) findViewById(R.id.tv_emptyTasklist);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Checked on every onResume and onRefresh before a fetch starts.
        networkChecker = new NetworkHelper(this);

        swipeRefresh.setOnRefreshListener(this);

        // Group 9 gets the three-part label; every other group, including the default 0, gets the
        // two-part one.
        if (preferences.getInt("GroupId", 0) == 9) {
            descriptionLabel.setText("Label Sequence : (Code | Description | Location)");
        } else {
            descriptionLabel.setText("Label Sequence : (Code | Name)");
        }

    }

    @Override
    protected void onPause() {

        // Dismissing while paused keeps the dialog from outliving the window; the task keeps
        // running and calls dismiss again when it finishes.
        if (progressDialog != null &&
                progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A fetch runs on every resume, including the first one after onCreate, so returning to
        // this screen always reloads the list, unless a fetch is still running.
        if (networkChecker.isNetworkAvailable()) {
            startFetch();
        } else {
            // Any adapter bound by an earlier fetch stays attached but hidden until a later fetch
            // succeeds.
            taskListView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            Toast.makeText(TasklistActivity.this, "Network Error! Please check internet connection and try again", Toast.LENGTH_LONG).show();
        }
    }
}
