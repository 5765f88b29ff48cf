/*
 * Shows one question of one asset or, while reporting is on, a report for that asset. The
 * arguments give the asset and question positions, and onCreate copies that asset's questions from
 * the shared AssessmentActivity.assetItems list. onCreateView builds a heading and, when the
 * question has options, an answer form through QuestionFormBuilder. The host must implement
 * AssetHost, QuestionHost and QuestionListener. The question view also casts the host to
 * AssessmentActivity to read its event form's questions.
 */
package pelnerel.busstop.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.busstop.manage.R;

import java.util.ArrayList;

import pelnerel.busstop.AssessmentActivity;
import pelnerel.busstop.MainActivity;
import pelnerel.busstop.Models.XmlModels.AssetItem;
import pelnerel.busstop.Models.XmlModels.AssetItemQuestion;
import pelnerel.busstop.utilities.VirtualDb;

public class AssetItemFragment extends Fragment {

    protected static final String ARG_SELASSET = "selectedAsset";
    protected static final String ARG_QUESID = "quesId";
    protected static final String ARG_FLAG = "labelClicked";


    /**
     * Position in AssessmentActivity.assetItems, read from the arguments in onCreate; it must lie
     * within that list.
     */
    public int assetIndex;


    /**
     * Position of the question to show; 0 also makes bindViews notify the QuestionListener.
     */
    private int questionIndex = 0;

    private LinearLayout questionContainer;

    private AssetItem asset;
    private ArrayList<AssetItemQuestion> questions;


    View rootView;

    AssetHost assetHost;
    QuestionHost questionHost;

    private QuestionListener questionListener;
    private Activity activity;

    /**
     * Packs the positions and the label flag into arguments, which survive when the fragment is
     * re-created.
     */
    public static AssetItemFragment newInstance(int assetIndex, int questionIndex, boolean labelClicked) {
        AssetItemFragment fragment = new AssetItemFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_SELASSET, assetIndex);
        args.putInt(ARG_QUESID, questionIndex);
        args.putBoolean(ARG_FLAG, labelClicked);
        fragment.setArguments(args);
        return fragment;
    }

    public AssetItemFragment() {

    }

    /**
     * Needs rootView inflated from the question layout. For the first question it calls
     * selectQuestion with assetIndex, then swaps the add-asset area for the question area.
     */
    void bindViews() {
        ScrollView lyt_ScrollQuesAns = (ScrollView) rootView.findViewById(R.id.lyt_ScrollQuesAns);
        questionContainer = (LinearLayout) rootView.findViewById(R.id.linearQuestionAndButton);
        LinearLayout lyt_AddAsset = (LinearLayout) rootView.findViewById(R.id.lyt_addAsset);
        if (questionIndex == 0) {
            selectQuestion(assetIndex);
        }

        lyt_AddAsset.setVisibility(View.GONE);
        lyt_ScrollQuesAns.setVisibility(View.VISIBLE);

    }


    public void selectQuestion(int index) {
        // Does nothing after onDetach clears the listener.
        if (questionListener != null)
            questionListener.onQuestionSelected(index);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Each interface is checked by casting, so a host that lacks any of them fails here.
        try {
            assetHost = (AssetHost) activity;
            questionHost = (QuestionHost) activity;
            questionListener = (QuestionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement All Fragment Interfaces");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            assetIndex = getArguments().getInt(ARG_SELASSET);

            questionIndex = getArguments().getInt(ARG_QUESID);
        }

        // With no shared assets, asset and questions stay null, and the report branch then skips
        // showReport.
        if (AssessmentActivity.assetItems.size() > 0) {

            if (questions != null)
                if (questions.size() > 0)
                    questions.clear();

            // Copies the list but not its questions; an assetIndex past the end throws
            // IndexOutOfBoundsException.
            questions = new ArrayList<AssetItemQuestion>(AssessmentActivity.assetItems.get(assetIndex).getQuestions());
            asset = AssessmentActivity.assetItems.get(assetIndex);

        } else {
            System.out.println("VirtualDb Assets Zero");

        }

        System.out.println("Assets" + AssessmentActivity.assetItems.size() + "--");
        activity = getActivity();

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {


        // The reporting flag is read once for each view creation, so switching modes needs a new
        // view.
        if (!MainActivity.isReporting) {
            rootView = inflater.inflate(R.layout.fragment_asset_items,
                    container, false);
            bindViews();
            int quesIndex = questionIndex;

            // The view's questions come from VirtualDb, not from the questions field filled in
            // onCreate.
            final ArrayList<AssetItemQuestion> quesList = VirtualDb
                    .getQuestionByAsset(asset);
            // An asset without a question at this index shows none.
            if (quesIndex >= quesList.size())
                return rootView;
            TextView headingTextView = (TextView) inflater.inflate(R.layout.question_layout, null);
            headingTextView.setText(quesList.get(quesIndex).getQuestion());

            // The host must be an AssessmentActivity here, or the cast throws ClassCastException.
            ArrayList formQuestions = (ArrayList) ((AssessmentActivity) activity).eventForm
                    .getFormQuestions();
            System.out.println("EventQues>>>" + formQuestions.size());

            AssetItemQuestion emptyquestion = new AssetItemQuestion();
            emptyquestion.setQuestionID((quesList.get(quesIndex).getQuestionID()));
            emptyquestion.setQuestion((quesList.get(quesIndex).getQuestion()));
            emptyquestion.setId((quesList.get(quesIndex).getId()));
            emptyquestion.setOptions(null);
            emptyquestion.setAssetItem(asset);

            headingTextView.setLayoutParams(new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.5f));
            questionContainer.addView(headingTextView);

            if (quesList.size() > 0) {
                final ArrayList optionsList = new ArrayList<>(
                        quesList.get(quesIndex).getOptions());
                System.out.println("Options>>" + optionsList);

                // The answer form is built only when the chosen question has options; otherwise
                // only the heading shows.
                if (optionsList.size() > 0) {
                    new QuestionFormBuilder().buildQuestionView(
                            rootView, optionsList, getActivity(),
                            inflater, MainActivity.assessmentSession,
                            quesList.get(quesIndex), formQuestions,
                            questionIndex);
                }
            }

        } else {
            System.out.println("Reporting...");
            rootView = inflater.inflate(R.layout.reporting_fragment, container, false);
            if (asset != null)
                new QuestionFormBuilder().showReport(getActivity(), asset, rootView, inflater);

        }
        return rootView;

    }


    @Override
    public void onDetach() {
        super.onDetach();
        questionListener = null;
        // Resets the position, so unless onCreate reads the arguments again, the next view binds
        // as the first question.
        questionIndex = 0;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // findItem returns null when the menu lacks action_add, so the host's menu must include
        // it.
        MenuItem addItem = menu.findItem(R.id.action_add);
        addItem.setVisible(true);
    }


    /**
     * Has no methods; the cast in onAttach requires the host to implement it.
     */
    public interface AssetHost {
    }

    public interface QuestionHost {
    }


    /**
     * Callback the host receives from selectQuestion.
     */
    public interface QuestionListener {

        void onQuestionSelected(int index);


    }


}
