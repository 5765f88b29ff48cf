/*
 * Binds groups of tasks to an expandable list. Each TaskList becomes a group header with its name
 * and task count. Each Tasks entry becomes a child row with code, location, assignee, title, due
 * date, status and priority. In groups flagged for editing, child rows carry an action icon whose
 * meaning depends on the task's source. For an FML task that is not complete, a click starts a new
 * assessment for the task's form. For an FRP task, a click opens UpdateTaskActivity. Starting an
 * assessment replaces the shared static MainActivity.assessmentSession, stores the form id in
 * default shared preferences and then launches PreAssessmentActivity.
 */
package pelnerel.busstop.adapters;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.busstop.manage.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import pelnerel.busstop.NetworkHelper;
import pelnerel.busstop.MainActivity;
import pelnerel.busstop.Models.XmlModels.AssessmentForm;
import pelnerel.busstop.Models.XmlModels.AssessmentSession;
import pelnerel.busstop.Models.XmlModels.TaskList;
import pelnerel.busstop.Models.XmlModels.Tasks;
import pelnerel.busstop.PreAssessmentActivity;
import pelnerel.busstop.UpdateTaskActivity;
import pelnerel.busstop.utilities.DatabaseManager;
import pelnerel.busstop.utilities.VirtualDb;

public class TaskListAdapter extends BaseExpandableListAdapter {

    private Context context;
    private List<TaskList> taskLists;
    
    public TaskListAdapter(Context context, List<TaskList> taskLists, FragmentManager manager) {
        this.context = context;
        this.taskLists = taskLists;
    }

    /**
     * Looks up a form by its string id through the helper of the shared DatabaseManager instance;
     * the caller handles a null result.
     */
    private AssessmentForm loadAssessmentForm(String id) {
        return DatabaseManager.getInstance().getHelper().getAssessmentForm(id);
    }

    @Override
    public Object getChild(int groupPosition, int childPosititon) {
        // Children are the tasks of the group's TaskList, indexed directly, so an out-of-range
        // position throws from the list.
        return this.taskLists.get(groupPosition).getTasks().get(childPosititon);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        final Tasks task = (Tasks) getChild(groupPosition, childPosition);

        // Recycled child views are reused without a holder, so every bind repeats the findViewById
        // lookups below.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.tasklist_child, null);
        }

        TextView _taskCodeDescLoc = (TextView) convertView.findViewById(R.id.taskCodeDescLoc);
        TextView _taskAssign = (TextView) convertView.findViewById(R.id.taskAssign);
        TextView _taskTitle = (TextView) convertView.findViewById(R.id.taskTitle);
        TextView _taskDate = (TextView) convertView.findViewById(R.id.taskDate);
        TextView _taskStatus = (TextView) convertView.findViewById(R.id.taskStatus);
        TextView _taskPriority = (TextView) convertView.findViewById(R.id.taskPriority);

        // A null asset location, or the exact text anyType{} in any case, drops the third segment.
        // For example, code A1 at Main St shows A1 | Main St instead of A1 | Main St | Bay 2.
        if (task.getAssetLocation() == null || task.getAssetLocation().equalsIgnoreCase("anyType{}")) {
            _taskCodeDescLoc.setText(task.getAssetCode() + " | " + task.getLocName());
        }
        else {
            _taskCodeDescLoc.setText(task.getAssetCode() + " | " + task.getLocName() + " | " + task.getAssetLocation());
        }
        _taskAssign.setText(task.getAssignToName());
        _taskTitle.setText(task.getTaskTitle());
        _taskDate.setText(task.getDueDate());
        // Status is cleared first so a recycled row shows nothing when no status id in the group
        // matches.
        _taskStatus.setText("");

        // Each status id string in the group is parsed with Integer.valueOf and compared with the
        // task's numeric status id. The first match wins, and a non-numeric id throws
        // NumberFormatException.
        for (int k=0; k<this.taskLists.get(groupPosition).getTaskStatus().size(); k++) {

            if (task.getStatusID() == Integer.valueOf(this.taskLists.get(groupPosition).getTaskStatus().get(k).getStatusId())) {
                _taskStatus.setText(this.taskLists.get(groupPosition).getTaskStatus().get(k).getStatus());
                break;
            }
        }

        // Priority is matched after lowercasing, so High and HIGH both hit the high case. Any
        // other value matches no case and leaves the text and icon from a recycled row.
        switch (task.getPriority().toLowerCase()) {

            case "low":
                _taskPriority.setText("Low");
                _taskPriority.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_low_priority, 0, 0, 0);
                break;

            case "medium":
                _taskPriority.setText("Medium");
                _taskPriority.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_medium_priority, 0, 0, 0);
                break;

            case "high":
                _taskPriority.setText("High");
                _taskPriority.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_high_priority, 0, 0, 0);
                break;

            case "none":
                _taskPriority.setText("None");
                _taskPriority.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_none_priority, 0, 0, 0);
                break;
        }

        //Manage the visibility of the Edit or assessment button
        final ImageView editView = (ImageView) convertView.findViewById(R.id.tv_Edit);

        // Icons show only in groups flagged for editing. FML tasks not marked Complete get the
        // form icon, FRP tasks get the edit icon, and every other task hides it with INVISIBLE,
        // which keeps its layout space.
        if (this.taskLists.get(groupPosition).isEditTask()) {

            editView.setVisibility(View.VISIBLE);

            if (task.getSource().equalsIgnoreCase("FML") && !task.getStatus().equalsIgnoreCase("Complete")) {

                editView.setImageDrawable(context.getResources().getDrawable(R.drawable.form_task));
                // The tag marks an FML form task, and the click handler branches on it.
                editView.setTag(task);
            }
            else if (task.getSource().equalsIgnoreCase("FRP")) {
                editView.setImageDrawable(context.getResources().getDrawable(R.drawable.edit_task));
                // Clearing the tag sends clicks to the edit branch and removes any task a recycled
                // row's icon still carried.
                editView.setTag(null);
            }
            else {
                editView.setVisibility(View.INVISIBLE);
            }
        }
        else {
            editView.setVisibility(View.INVISIBLE);
        }

        // A new listener is set on every bind, replacing the previous one, so clicks always use
        // the task and group bound last.
        editView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (editView.getTag() != null) {

                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

                    // The new session is created before the form lookup, so a missing form still
                    // replaces MainActivity.assessmentSession.
                    MainActivity.assessmentSession = new AssessmentSession();
                    // The start time is the current moment formatted with
                    // NetworkHelper.START_TIME_FORMAT in the US locale, so digits and names do not
                    // vary with the device language.
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat postFormatter = new SimpleDateFormat(NetworkHelper.START_TIME_FORMAT, Locale.US);
                    String newDateStr = postFormatter.format(new Date());
                    MainActivity.assessmentSession.setStartTime(newDateStr);

                    // The form id comes from the task stored in the icon's tag, which is the task
                    // bound to this row.
                    AssessmentForm assessmentForm = loadAssessmentForm(((Tasks) editView.getTag()).getFormId());

                    if (assessmentForm != null) {

                        //Create a new assessment session
                        MainActivity.assessmentSession.setFormId(assessmentForm.getmId());
                        MainActivity.assessmentSession.setFormName(assessmentForm.getTitle());
                        MainActivity.assessmentSession.setFormType(assessmentForm.getFormType());
                        // When preferences hold no value, the supervisor name defaults to an empty
                        // string and the id to the string 0.
                        MainActivity.assessmentSession.setSupervisor_name(pref.getString("SupervisorName", ""));
                        MainActivity.assessmentSession.setSupervisor_id(pref.getString("SupervisorId", "0"));
                        MainActivity.assessmentSession.setTaskId(task.getTaskId());
                        // A random UUID gives this session an identity separate from other
                        // sessions of the same form.
                        MainActivity.assessmentSession.setUniqueId(UUID.randomUUID());

                        //Create a new VirtualDB instance
                        VirtualDb db = new VirtualDb(context, assessmentForm.getmId());
                        db.getAssessmentForm();

                        Intent intent = new Intent(context, PreAssessmentActivity.class);

                        SharedPreferences.Editor prefEditor = pref.edit();
                        // apply writes to disk asynchronously, but the in-memory preferences hold
                        // the new form id at once, before PreAssessmentActivity starts.
                        prefEditor.putInt("SelectedFormID", assessmentForm.getmId());
                        prefEditor.apply();

                        // The extra named AssetLocation carries the task's asset code.
                        intent.putExtra("AssetLocation", ((Tasks) editView.getTag()).getAssetCode());

                        context.startActivity(intent);
                    }
                    else
                        Toast.makeText(context, "Form not found", Toast.LENGTH_SHORT).show();
                }
                else {
                    Intent editTaskIntent = new Intent(context, UpdateTaskActivity.class);
                    // The task and its group are passed whole as intent extras, which is possible
                    // only because these types can be stored in an Intent.
                    editTaskIntent.putExtra("task", task);
                    // The whole task list is sent so the edit screen can use its statuses.
                    editTaskIntent.putExtra("taskList", taskLists.get(groupPosition));
                    context.startActivity(editTaskIntent);
                }

            }
        });

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.taskLists.get(groupPosition).getTasks().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.taskLists.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.taskLists.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {

        TaskList taskList = (TaskList) getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.tasklist_group, null);
        }

        TextView _header = (TextView) convertView.findViewById(R.id.expListHeader);
        TextView _taskCount = (TextView) convertView.findViewById(R.id.expTaskCount);

        // A null family with BOLD keeps the default typeface in bold style.
        _header.setTypeface(null, Typeface.BOLD);
        _header.setText(taskList.getTaskList());
        // The count shown is the TaskList's own count value, not the size of its task list, and
        // reads, for example, 5 tasks.
        _taskCount.setText(taskList.getTaskCount() + " tasks");

        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        // Ids are plain positions, so reporting false tells the list not to rely on them across
        // data changes.
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Children are not selectable, so the list does not treat row taps as child clicks;
        // actions go only through the icon's click listener.
        return false;
    }

}
