/*
 * Shows a single-choice list of recommendations with a notes field and a clock text, and leaves
 * all behaviour to a SubmissionListener. newInstance stores the listener, the list and the row to
 * check. onCreateView lets the listener set up the clock, notes field and both buttons, and
 * forwards row taps, OK and Cancel to it. onResume checks the chosen row once the list can take
 * focus.
 */
package pelnerel.busstop;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.busstop.manage.R;

import java.util.List;

import pelnerel.busstop.Models.XmlModels.Recommendation;

public class SubmissionDialog extends DialogFragment {

    SubmissionListener listener;
    List<Recommendation> recommendations;

    ArrayAdapter<Recommendation> adapter;

    EditText notesText;
    ListView recommendationList;
    TextView clockText;

    Button okButton;
    Button cancelButton;

    /**
     * Row to check in onResume; supplied through newInstance.
     */
    int selectedPosition=-1;

    /**
     * The listener and list are kept only in fields, so a fragment recreated by the system loses
     * them and closes; the user opens it again.
     */
    public static SubmissionDialog newInstance(SubmissionListener listener, List<Recommendation> rec, int selectedPosition) {
        SubmissionDialog dialog = new SubmissionDialog();
        dialog.listener = listener;
        dialog.recommendations = rec;
        dialog.selectedPosition = selectedPosition;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The check covers a fragment the system recreated without going through newInstance.
        // Returning no view leaves the closing dialog empty instead of failing on the null
        // listener.
        if (listener == null) {
            dismissAllowingStateLoss();
            return null;
        }
        View view = inflater.inflate(R.layout.dialog_submission, container, false);

        cancelButton = view.findViewById(R.id.cancelButton);
        okButton = view.findViewById(R.id.okButton);


        recommendationList = view.findViewById(R.id.listRecommendation);
        clockText = view.findViewById(R.id.textClock);
        notesText = view.findViewById(R.id.notesEdiText);
            // Rows use each Recommendation's toString in the platform's single-choice layout.
            adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_single_choice, recommendations);
        recommendationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Only the position is passed on; the ListView itself updates its checked row.
                listener.onRecommendationSelected(position);
            }
        });
        recommendationList.setAdapter(adapter);
        listener.setupClock(clockText);
        listener.setupNotesField(notesText);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener receives the dialog, both views and the list's selected item
                // position, and decides whether and how to close.
                listener.onSubmit(SubmissionDialog.this, notesText, clockText, recommendationList.getSelectedItemPosition());
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel(SubmissionDialog.this, notesText);
            }
        });


        // These run after the click handlers above are attached, so anything the listener sets on
        // the buttons takes precedence.
        listener.setupOkButton(okButton);
        listener.setupCancelButton(cancelButton);

        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Posting defers the work until the list is attached and laid out, so focus and the check
        // apply to the filled rows.
        recommendationList.post(new Runnable() {
            @Override
            public void run() {
                recommendationList.requestFocusFromTouch();
                recommendationList.setItemChecked(selectedPosition, true);
                recommendationList.requestFocus();
            }
        });
    }

    /**
     * The setup methods are called once for each view creation; the other methods run on user
     * actions.
     */
    interface SubmissionListener {

        void setupClock(TextView clock);

        void setupCancelButton(Button button);

        void onRecommendationSelected(int position);

        void setupNotesField(EditText notesText);

        void onCancel(SubmissionDialog submissionDialog, EditText notesText);

        void setupOkButton(Button button);

        void onSubmit(SubmissionDialog submissionDialog, EditText notesText, TextView clockText, int position);
    }
}
