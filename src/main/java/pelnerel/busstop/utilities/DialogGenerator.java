package pelnerel.busstop.utilities;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;

import com.busstop.manage.R;

import java.util.ArrayList;

import pelnerel.busstop.Models.XmlModels.AssetItemQuestion;
import pelnerel.busstop.Models.XmlModels.DialogSelection;
import pelnerel.busstop.fragments.QuestionFormBuilder;

/**
 * Edits one answer of the report. The report cell it is handed carries a DialogSelection (the
 * record and the question's place in it); QuestionFormBuilder.showOptionsDialog builds the answer
 * widgets for that question, writes the change into the record and closes the dialog.
 */
public class DialogGenerator extends DialogFragment {
    private LinearLayout layout;

    /**
     * The cell is kept in a field rather than in arguments, so it is lost when the system
     * recreates the fragment.
     */
    public static DialogGenerator newInstance(LinearLayout layout, AppCompatActivity activity) {
        DialogGenerator dialog = new DialogGenerator();
        dialog.layout = layout;
        return dialog;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (layout == null) {
            // Recreated by the system without the cell (e.g. after rotation): nothing to show.
            dismissAllowingStateLoss();
            return null;
        }
        DialogSelection selection = (DialogSelection) layout.getTag();
        // The questions are copied into a list so they can be reached by index. The selection's
        // index must be in range.
        AssetItemQuestion question = new ArrayList<>(selection.getEventSession().getFormQuestions()).get(selection.getIndex());
        View view = inflater.inflate(R.layout.fragment_asset_items, container, false);
        // Inflated without a parent, so layout params from the XML root are not applied to the
        // heading.
        TextView heading = (TextView) inflater.inflate(R.layout.question_layout, null);
        heading.setText(question.getQuestion());
        ((LinearLayout) view.findViewById(R.id.linearQuestionAndButton)).addView(heading);
        // This dialog is passed in so the builder can close it once the answer is written.
        new QuestionFormBuilder().showOptionsDialog(this, view, new ArrayList<>(question.getOptions()), getActivity(), inflater, selection.getEventSession(), null);
        return view;
    }
}
