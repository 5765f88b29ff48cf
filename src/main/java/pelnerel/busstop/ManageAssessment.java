package pelnerel.busstop;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.busstop.manage.R;

import java.util.ArrayList;

import pelnerel.busstop.Models.XmlModels.AssessmentSession;
import pelnerel.busstop.adapters.ManageListAdapter;
import pelnerel.busstop.utilities.DatabaseHelper;
import pelnerel.busstop.utilities.DatabaseManager;
import pelnerel.busstop.utilities.SaveAssessment;
import pelnerel.busstop.utilities.VirtualDb;

/**
 * The saved (COMPLETED) assessments. The tapped one is selected; the menu opens its report in the
 * assessment screen, its header in UpdatePreAssessment, or submits it.
 */
public class ManageAssessment extends SubmittingActivity {

    public static int selectedPosition;
    public static boolean refreshAssets;

    private ArrayList<AssessmentSession> sessions = new ArrayList<>();
    private ManageListAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_assessment);
        ListView list = findViewById(R.id.manageList);
        list.setEmptyView(findViewById(R.id.tv_emptyManage));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                selectedPosition = position;
                adapter.notifyDataSetChanged();
            }
        });
    }

    /** The list is read again whenever the screen shows, so edits and uploads elsewhere show. */
    @Override
    protected void onResume() {
        super.onResume();
        DatabaseHelper helper = DatabaseManager.getInstance().getHelper();
        sessions = new ArrayList<>(helper.getSavedAssessmentsFromDB());
        if (selectedPosition >= sessions.size()) selectedPosition = 0;
        getSupportActionBar().setTitle(" Saved Assessments (" + helper.getManageAssessmentsCount() + ")");
        adapter = new ManageListAdapter(this, sessions, helper, false);
        ((ListView) findViewById(R.id.manageList)).setAdapter(adapter);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_manage, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != R.id.action_review && id != R.id.action_edit && id != R.id.action_upload) {
            return super.onOptionsItemSelected(item);
        }
        if (sessions.isEmpty()) return true;
        // The selected assessment becomes MainActivity's session, with its form in VirtualDb.
        AssessmentSession session = SaveAssessment.loadData(this, sessions.get(selectedPosition).getObject_path());
        if (session == null) {
            Toast.makeText(this, "The saved assessment can't be read", Toast.LENGTH_SHORT).show();
            return true;
        }
        MainActivity.assessmentSession = session;
        new VirtualDb(this, session.getFormId()).getAssessmentForm();
        if (id == R.id.action_review) {
            startActivity(new Intent(this, AssessmentActivity.class)
                    .putExtra("fromActivity", "Manage").putExtra("locationId", session.getLocation()));
        } else if (id == R.id.action_edit) {
            startActivity(new Intent(this, UpdatePreAssessment.class));
        } else {
            showSubmissionDialog();
        }
        return true;
    }
}
