/*
 * Builds a read-only task view in onCreate from two serialized intent extras. Text fields come
 * straight from the task. The spinner's adapter gets the task list's statuses and is moved to the
 * task's own status. The comments are folded into a single text.
 */
package pelnerel.busstop;

import android.os.Bundle;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.busstop.manage.R;

import java.util.List;

import pelnerel.busstop.Models.XmlModels.Comments;
import pelnerel.busstop.Models.XmlModels.Status;
import pelnerel.busstop.Models.XmlModels.TaskList;
import pelnerel.busstop.Models.XmlModels.Tasks;
import pelnerel.busstop.adapters.StatusSpinnerAdapter;

/**
 * Shows the task TaskListAdapter hands over (extra "task") with the statuses of its task list
 * (extra "taskList") in a spinner set to the task's status, and the task's comments. Nothing is
 * sent back from here; TasklistActivity reloads the list when it resumes.
 */
public class UpdateTaskActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update_task);

        // Both extras must be present: they are cast and dereferenced with no null check, so a
        // missing one ends onCreate with an exception.
        Tasks task = (Tasks) getIntent().getSerializableExtra("task");
        TaskList taskList = (TaskList) getIntent().getSerializableExtra("taskList");
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(" " + taskList.getTaskList());

        ((TextView) findViewById(R.id.taskTitle)).setText(task.getTaskTitle());
        ((TextView) findViewById(R.id.taskCodeDescLoc)).setText(task.getAssetCode() + " | " + task.getLocName());
        ((TextView) findViewById(R.id.taskDescription)).setText(task.getTaskDesc());
        ((TextView) findViewById(R.id.taskAssign)).setText(task.getAssignToName());
        ((TextView) findViewById(R.id.taskDate)).setText(task.getDueDate());
        ((TextView) findViewById(R.id.taskPriority)).setText(task.getPriority());

        List<Status> statuses = taskList.getTaskStatus();
        Spinner statusSpinner = (Spinner) findViewById(R.id.statusSpinner);
        statusSpinner.setAdapter(new StatusSpinnerAdapter(this, statuses));
        // Picks the first status whose id matches the task's status id and stops there; with no
        // match the spinner stays on its default first row.
        for (int i = 0; i < statuses.size(); i++) {
            if (task.getStatusID() == Integer.valueOf(statuses.get(i).getStatusId())) {
                statusSpinner.setSelection(i);
                break;
            }
        }

        // Each comment becomes one "author: text" line, and the final trim drops the newline after
        // the last line. Two comments give "A: x\nB: y", and no comments give an empty text.
        StringBuilder comments = new StringBuilder();
        for (Comments comment : task.getTaskComments()) {
            comments.append(comment.getCommentedBy()).append(": ").append(comment.getDescription()).append("\n");
        }
        ((TextView) findViewById(R.id.taskComments)).setText(comments.toString().trim());
    }
}
