/*
 * Shows the question titles of one asset as a horizontal row of labels, highlights the current one
 * and scrolls it to the middle. The questions come from VirtualDb for the asset at the argument
 * position in AssessmentActivity.assetItems. Each label is tagged with its position. A click puts
 * the default style back on every label, highlights the clicked one and sends the asset and
 * question positions to the host through LabelSelectListener.
 */
package pelnerel.busstop.fragments;

import android.app.Activity;
import android.app.Fragment;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.busstop.manage.R;

import java.util.ArrayList;
import java.util.Arrays;

import pelnerel.busstop.AssessmentActivity;
import pelnerel.busstop.Models.XmlModels.AssetItemQuestion;
import pelnerel.busstop.utilities.VirtualDb;

public class LabelsFragment extends Fragment {

    private LinearLayout labelsContainer;

    private static final String ARG_ASSET_INDEX = "param1";
    private static final String ARG_QUESTION_INDEX = "param2";
    private HorizontalScrollView scrollView;
    private int assetIndex;
    private int selectedQuestion;
    private LabelSelectListener listener;

    /**
     * Starts empty, so without arguments the row has no labels.
     */
    private ArrayList<AssetItemQuestion> questions = new ArrayList<AssetItemQuestion>();


    /**
     * Posted to the current thread's queue so it runs after layout, when the sizes are known. It
     * centres the view: a label from 300 to 500 in a 400-wide scroll view gives (300 + 500 - 400)
     * / 2 = 200, so the label's middle at 400 lands at 200 + 200.
     */
    private void scrollToView(final HorizontalScrollView scrollView,
                              final View view) {
        Handler handler = new Handler();
        handler.post(new Runnable() {
            @Override
            public void run() {
                int vLeft = view.getLeft();
                int vRight = view.getRight();

                int sWidth = scrollView.getWidth();
                scrollView.smoothScrollTo(((vLeft + vRight - sWidth) / 2), 0);
            }
        });
    }

    // Flattens the view tree; a group is listed again before the views of each of its children.
    private ArrayList<View> collectChildViews(View v) {
        // A leaf is returned alone.
        if (!(v instanceof ViewGroup))
            return new ArrayList<View>(Arrays.asList(v));

        ArrayList<View> l = new ArrayList<View>();
        ViewGroup vg = (ViewGroup) v;
        // An empty group yields an empty list; a group with leaves a and b yields [group, a,
        // group, b].
        for (int i = 0; i < vg.getChildCount(); ++i) {
            View ch = vg.getChildAt(i);

            ArrayList<View> childViews = new ArrayList<View>();
            childViews.add(v);
            childViews.addAll(collectChildViews(ch));
            l.addAll(childViews);
        }
        return l;
    }

    public static LabelsFragment newInstance(int assetIndex, int questionIndex) {

        Log.e("index value", questionIndex + "");
        LabelsFragment fragment = new LabelsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ASSET_INDEX, assetIndex);
        args.putInt(ARG_QUESTION_INDEX, questionIndex);
        fragment.setArguments(args);
        return fragment;
    }

    public LabelsFragment() {
        // Required empty public constructor
    }

    /**
     * Restores the default background and black text on every TextView; repeated group entries
     * fail the TextView check and are skipped.
     */
    private void resetLabelStyles() {
        ArrayList<View> childViews = collectChildViews(labelsContainer);
        System.out.println("childViews size   " + childViews.size());

        for (View v : childViews) {
            if (v instanceof TextView) {
                TextView tv = (TextView) v;
                Log.e("TextViewt", tv.getText() + "");
                tv.setBackgroundResource(R.color.heading_bg);
                tv.setTextColor(Color.BLACK);
            }


        }

    }

    public void notifyLabelSelected(int assetIndex, int questionIndex) {
        // Does nothing once onDetach has cleared the listener.
        if (listener != null)
            listener.onLabelSelected(assetIndex, questionIndex);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement LabelSelectListener fails here with
            // ClassCastException.
            listener = (LabelSelectListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnLabelSelectListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            assetIndex = getArguments().getInt(ARG_ASSET_INDEX);
            selectedQuestion = getArguments().getInt(ARG_QUESTION_INDEX);
            // assetIndex must be a valid position in AssessmentActivity.assetItems, or get throws.
            questions = VirtualDb

                    .getQuestionByAsset(AssessmentActivity.assetItems
                            .get(assetIndex));


        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment

        View fragment = inflater.inflate(R.layout.fragment_top_label,
                container, false);
        labelsContainer = (LinearLayout) fragment
                .findViewById(R.id.labelsContainer);
        scrollView = ((HorizontalScrollView) fragment
                .findViewById(R.id.horizontalScrollView));
        Log.e("Questions Count ", questions.size()+"");
        for (int i = 0; i < questions.size(); i++) {

            LinearLayout linearLabelItem = (LinearLayout) inflater.inflate(R.layout.label_item, null);
            final TextView label = (TextView) linearLabelItem
                    .findViewById(R.id.tv_label1);

            label.setText(questions.get(i).getQuesTitle());
            // The tag holds the label's position, which the click handler reports.
            label.setTag(i);
            Log.e("quesNo",""+ selectedQuestion);
            // A selectedQuestion outside the label range highlights nothing and causes no scroll.
            if (i == selectedQuestion) {
                label.setTextColor(Color.WHITE);
                label.setBackgroundResource(R.color.btn_blue_bg);
                scrollToView(scrollView, linearLabelItem);
            } else {

                label.setBackgroundResource(R.color.heading_bg);
                label.setTextColor(Color.BLACK);
            }


            label.setOnClickListener(new View.OnClickListener() {

                @Override

                public void onClick(View view) {

                    // Resetting first leaves only the clicked label highlighted.
                    resetLabelStyles();

                    label.setTextColor(Color.WHITE);
                    label.setBackgroundResource(R.color.btn_blue_bg);
                    notifyLabelSelected(assetIndex, (Integer) label.getTag());

                }
            });

            labelsContainer.addView(linearLabelItem);

        }
        return fragment;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    public interface LabelSelectListener {
        void onLabelSelected(int assetIndex, int questionIndex);
    }

}
