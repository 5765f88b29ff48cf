/*
 * Builds question input views for an asset assessment form and a report of recorded sessions, and
 * writes the answers into the activity's event session. buildQuestionView picks views by question
 * type. Its handlers copy each answer into draftQuestion, put that draft in place of the matching
 * entry of the form question list and hand the list to the current event session. showReport lays
 * out one row per session of the selected asset, and showOptionsDialog builds an editor that
 * changes a saved question object directly and refreshes the report. draftQuestion,
 * currentQuestion, adapter and textOption are shared fields, so every handler acts on whatever the
 * latest build left in them.
 */
package pelnerel.busstop.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.busstop.manage.R;

import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import pelnerel.busstop.AssessmentActivity;
import pelnerel.busstop.ImageActionDialog;
import pelnerel.busstop.MainActivity;
import pelnerel.busstop.Models.XmlModels.AssessmentSession;
import pelnerel.busstop.Models.XmlModels.AssetItem;
import pelnerel.busstop.Models.XmlModels.AssetItemQuestion;
import pelnerel.busstop.Models.XmlModels.DialogSelection;
import pelnerel.busstop.Models.XmlModels.EventSessions;
import pelnerel.busstop.Models.XmlModels.Option;
import pelnerel.busstop.aws.Images_AWSUploader;
import pelnerel.busstop.utilities.DatabaseManager;
import pelnerel.busstop.utilities.DialogGenerator;
import pelnerel.busstop.utilities.Util;


public class QuestionFormBuilder {

    /**
     * Top of the report frame tapped last, used as the vertical scroll target when its row is
     * rebuilt; static so it outlives this builder instance.
     */
    public static int scrollY;
    /**
     * Position in the full session list of the row whose frame was tapped last. It starts at 0 and
     * is set to -1 after that row has scrolled, so the restore runs once per tap.
     */
    static int scrollSessionIndex;
    /**
     * Left of the report frame tapped last, used as the horizontal scroll target for its row.
     */
    public static int scrollX;
    /**
     * When true, the report shows a question's stored options instead of its asset options.
     * showReport sets it for Maintenance and Cleaning forms, buildQuestionView only for
     * Maintenance forms, and both otherwise follow the OldCollection mode.
     */
    private static boolean oldCollectionMode;
    /**
     * Edit field of the Text question built last. The Next and Save handlers read its text at
     * click time, so it must belong to the question on screen.
     */
    EditText answerEditText = null;
    /**
     * The question being edited, set by both build methods. DateClickListener reads it to decide
     * whether to open a picker.
     */
    AssetItemQuestion currentQuestion;
    private LinearLayout questionContainer;
    private RelativeLayout saveButtonLayout;
    /**
     * Adapter of the list built last. selectOption redraws through it, so that list must be the
     * one showing the options that selectOption changes.
     */
    private AnswerAdapter adapter;
    /**
     * First option passed to buildQuestionView, used as the tag of Date and Text fields and handed
     * to captureImage. A call with no options leaves the value from an earlier call.
     */
    private Option firstOption;
    /**
     * Holds either the Save button or the next/previous footer of a multi-select question.
     */
    private FrameLayout multiSelectFrame;
    private AppCompatActivity activity;
    /**
     * Working copy of the question being answered, made anew by every buildQuestionView call. The
     * handlers fill its selected and asset options, and replaceQuestion stores this object itself
     * in the form list, so later changes to it show there at once.
     */
    private AssetItemQuestion draftQuestion;
    /**
     * Reset to 0 for each built question and raised to 1 for list questions. The single-choice
     * click handler passes it on to showNextQuestion.
     */
    private int buttonCount;
    /**
     * Set by each question type, it decides whether the shared footer and Save code at the end of
     * each build method runs.
     */
    private boolean needsFooter = true;
    /**
     * Made lazily by buildImageOption and kept for the builder's lifetime, so image entries from
     * earlier calls stay in its map.
     */
    private Option imageSelection = null;
    /**
     * Option that holds a typed or joined answer. buildMultiSelectAnswer, the Date/Time/Text
     * branches and the dialog's Save handler each replace it with a new Option.
     */
    private Option textOption = null;

    /**
     * Flattens a view tree depth first. A plain view returns itself. A group adds itself once
     * before each child's subtree, so a group with three children appears three times and a group
     * with no children not at all. buildImageOption skips everything but ImageViews, so the
     * repeated groups are passed over.
     */
    private ArrayList<View> collectViews(View parent) {

        if (!(parent instanceof ViewGroup)) {
            ArrayList<View> views = new ArrayList<>();
            views.add(parent);
            return views;
        } else {
            ArrayList<View> views = new ArrayList<>();
            ViewGroup viewGroup = (ViewGroup) parent;
            if (viewGroup != null) {
                for (int i = 0; i < viewGroup.getChildCount(); i++) {
                    View child = viewGroup.getChildAt(i);
                    ArrayList<View> viewArrayList = new ArrayList<>();
                    viewArrayList.add(parent);

                    viewArrayList.addAll(collectViews(child));
                    views.addAll(viewArrayList);
                }
            }

            return views;

        }

    }

    /**
     * Returns the text after the last slash: a/b/c.jpg gives c.jpg, a text with no slash comes
     * back whole, and since split drops trailing empty parts, a/b/ gives b.
     */
    private String lastPathSegment(String path) {
        final String[] ary = path.split("/");
        return ary[ary.length - 1];
    }

    /**
     * For each ImageView tagged with an Option, copies that option's ids, URI list and question
     * into the shared imageSelection and adds the view's id-to-path entry. Each tagged view
     * overwrites the ids, so the result carries the last one's option, while paths pile up in the
     * map. It returns null only when no tagged view is found and imageSelection was never made.
     */
    private Option buildImageOption(ArrayList<View> views) {
        for (View v : views) {

            if (v instanceof ImageView) {

                ImageView imageView = (ImageView) v;
                String imagePath = null;
                if (imageView.getTag() != null) {

                    // The path is looked up under this view's id, which buildQuestionView set from
                    // the map keys when it showed saved images. An id that is not a key gives null
                    // and adds no entry.
                    if (((Option) imageView.getTag()).getImages_with_key().size() > 0) {
                        imagePath = ((Option) imageView.getTag()).getImages_with_key().get(imageView.getId());
                    }
                    Option option = (Option) imageView.getTag();
                    if (imageSelection == null) {
                        imageSelection = new Option();

                    }
                    imageSelection.setOptionId(option.getOptionId());
                    imageSelection.setId(option.getId());
                    imageSelection.setImages_uri(option.getImages_uri());
                    // The map is read from imageSelection and put back, so entries from earlier
                    // calls are kept and a repeated id is overwritten.
                    HashMap<Integer, String> mapImages = imageSelection.getImages_with_key();
                    if (imagePath != null) {
                        mapImages.put(imageView.getId(), imagePath);
                    }
                    imageSelection.setImages_with_key(mapImages);
                    imageSelection.setQuestionId(option.getAssetQuestion().getQuestionID());
                    imageSelection.setAssetQuestion(option.getAssetQuestion());
                    // Image answers carry no text, so the option text is set to the empty string.
                    imageSelection.setOption("");

                }
            }
        }
        return imageSelection;
    }

    /**
     * For each session question, copies the options of the first database question with the same
     * id (case ignored) and returns the same session list, changed in place. Questions without a
     * match keep their own options. Both lists must be non-null.
     */
    private ArrayList<AssetItemQuestion> mergeOptions(ArrayList<AssetItemQuestion> fromTheSession, ArrayList<AssetItemQuestion> fromTheDatabase) {

        for (int i = 0; i < fromTheSession.size(); i++) {

            for (int k = 0; k < fromTheDatabase.size(); k++) {

                if (fromTheSession.get(i).getQuestionID().equalsIgnoreCase(fromTheDatabase.get(k).getQuestionID())) {
                    fromTheSession.get(i).setOptions(fromTheDatabase.get(k).getOptions());

                    break;
                }

            }
        }
        return fromTheSession;
    }

    /**
     * Save step of the asset form. It fills draftQuestion from the current input by its type, puts
     * the draft into formQuestions and sets that list on the activity's event session. It then
     * asks the activity to reload the form for its selected asset and sets the static question
     * index to 0. Date and Time are not listed: their draft already holds whatever saveDateAnswer
     * put there.
     */
    private void saveAnswer(final List<Option> options, final Context context, ArrayList<AssetItemQuestion> formQuestions) {

        switch (draftQuestion.getQuesType()) {

            case "Text":
                // Text answers have no option id; the typed text becomes the option text.
                // textOption was made when the Text view was built.
                textOption.setOptionId("");
                textOption.setOption(answerEditText.getText().toString());
                draftQuestion.setSelectedOption(textOption);
                draftQuestion.setAssetOptions(options);
                break;

            case "Image":
                // The image answer is read from the views on screen: every tagged ImageView in the
                // container adds to one option.
                ArrayList<View> views = collectViews(questionContainer);
                Option option = buildImageOption(views);
                draftQuestion.setSelectedOption(option);
                break;

            case "MultipleChoice":
            // The click handler already put the chosen option into the draft, so only the option
            // list is added here.
            case "TwoChoice":
                draftQuestion.setAssetOptions(options);
                break;
            case "MultiSelect":
                buildMultiSelectAnswer(options);
                draftQuestion.setAssetOptions(options);
                break;

        }
        // replaceQuestion changes formQuestions in place, and that same list object is then set on
        // the event session.
        replaceQuestion(formQuestions, draftQuestion);
        AssessmentActivity assessmentActivity = (AssessmentActivity) context;
        assessmentActivity.currentEventSession.setFormQuestions(formQuestions);
        assessmentActivity.reloadAssetForm(assessmentActivity.selectedAssetItem);
        AssessmentActivity.currentQuestionIndex = 0;
    }

    /**
     * Joins every option whose isSelected is 1 into a new textOption, in list order, with ", "
     * between items. For example, selected A (id 3) and C (id 7) give the text "A, C" and the id
     * "3, 7". With nothing selected both strings are empty. The result becomes draftQuestion's
     * selected option.
     */
    private void buildMultiSelectAnswer(List<Option> options) {

        int count = 0;
        StringBuilder option_text = new StringBuilder();
        StringBuilder assetOptionID = new StringBuilder();
        textOption = new Option();


        for (int nn = 0; nn < options.size(); nn++) {

            // count only decides whether a separator comes before the item; the first selected
            // item gets none.
            if (options.get(nn).getIsSelected() == 1) {

                if (count == 0) {
                    option_text.append(options.get(nn).getOption());
                    assetOptionID.append(options.get(nn).getOptionId());
                } else {
                    option_text.append(", ").append(options.get(nn).getOption());
                    assetOptionID.append(", ").append(options.get(nn).getOptionId());
                }
                count++;

            }

        }
        System.out.println("OPT >>" + option_text + "------" + assetOptionID);
        textOption.setOptionId(assetOptionID.toString());
        textOption.setOption(option_text.toString());
        draftQuestion.setSelectedOption(textOption);
    }

    /**
     * Called by DateSetListener after a date is picked. The field text goes into the first option
     * of dateArray, which becomes the draft's answer. The draft then replaces its entry in
     * formQuestions and the list is set on the event session. dateArray must hold at least one
     * option.
     */
    final void saveDateAnswer(Context context, final List<Option> options, final ArrayList<AssetItemQuestion> formQuestions, final int questionIndex, final ArrayList<Option> dateArray, TextView editText) {

        // dateArray is a shallow copy of the question's options made in buildQuestionView, so this
        // changes the option object shared with the question.
        dateArray.get(0).setOption(editText.getText().toString());
        draftQuestion.setSelectedOption(dateArray.get(0));
        draftQuestion.setAssetOptions(options);

        replaceQuestion(formQuestions, draftQuestion);
        ((AssessmentActivity) context).currentEventSession.setFormQuestions(formQuestions);
        // questionCount is read through the activity field set by buildQuestionView, the other
        // calls through context. With questionCount 5, index 3 moves on and index 4, the last,
        // does not.
        if (((AssessmentActivity) activity).questionCount > questionIndex + 1) {
            ((AssessmentActivity) context).showNextQuestion(draftQuestion, 0, questionIndex);
        }
    }

    /**
     * Single-choice marking: clears isSelected on every option, sets it on position and redraws
     * through the shared adapter. position must be a valid index into options.
     */
    private void selectOption(int position, ArrayList<Option> options) {

        for (int i = 0; i < options.size(); i++) {
            options.get(i).setIsSelected(0);
        }
        options.get(position).setIsSelected(1);
        adapter.notifyDataSetChanged();
    }

    /**
     * Puts draftQuestion where the first entry with the same id (case ignored) was, keeping the
     * order. For ids q1, q2, q3 and a draft q2, index 1 is removed and the draft inserted at index
     * 1. With no match the draft is appended.
     */
    private void replaceQuestion(ArrayList<AssetItemQuestion> formQuestions, AssetItemQuestion draftQuestion) {
        int position = 0;
        // find current Question and replace it with the new one.
        while (true) {
            if (position >= formQuestions.size()) {
                position = 999;
                break;
            }
            if (formQuestions.get(position).getQuestionID().equalsIgnoreCase(draftQuestion.getQuestionID())) {
                formQuestions.remove(formQuestions.get(position));

                break;
            }
            position++;
        }
        if (position == 999) //question not found in the asset, hence add it.
            formQuestions.add(draftQuestion);
        else
            formQuestions.add(position, draftQuestion);
    }

    /**
     * Returns the entry of the session's form questions whose id matches question's id (case
     * ignored). It returns null when session is null or no id matches. The result is the object
     * inside the session list, so callers that change it change the session.
     */
    private AssetItemQuestion findSavedQuestion(AssetItemQuestion question, EventSessions session) {
        AssetItemQuestion savedQuestion = null;

        if (session != null) {
            // getFormQuestions must return an ArrayList here, or the cast throws
            // ClassCastException.
            ArrayList<AssetItemQuestion> savedQuestions = (ArrayList<AssetItemQuestion>) session.getFormQuestions();


            for (int k = 0; k < savedQuestions.size(); k++) {
                if (question.getQuestionID().equalsIgnoreCase(savedQuestions.get(k).getQuestionID())) {

                    savedQuestion = savedQuestions.get(k);

                    break;
                }
            }
        }
        return savedQuestion;
    }

    /**
     * Asks before deleting a report row's session. On Yes the session leaves the local list and
     * the activity's deleteEventSession is called. No, or closing the dialog, changes nothing.
     */
    private void confirmDeleteSession(final Context context, final EventSessions session, final ArrayList<EventSessions> mySessions) {

        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        //Yes button clicked
                        mySessions.remove(session);
                        ((AssessmentActivity) context).deleteEventSession(session);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                        //No button clicked
                        break;
                }
            }
        };
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Delete Record").setIcon(R.drawable.alert);
        // The message uses the session's asset item name, so that item must be set.
        builder.setMessage("Are you sure to delete " + session.getAssetItem().getAsssetName() + " record?").setPositiveButton("Yes", dialogClickListener)
                .setNegativeButton("No", dialogClickListener).show();

    }

    /**
     * Fills the right-hand panel with one row per event session of the current assessment whose
     * category item matches the selected asset. Each row holds one frame per question and a
     * trailing delete icon. The question options are first refreshed from the database copy of the
     * session's asset item. Each frame shows the recorded answer text, or an image slot, according
     * to its options' question type.
     */
    void showReport(final Context context, AssetItem selectedAsset, View parent, final LayoutInflater inflater) {

        final LinearLayout sessionbars;

        sessionbars = parent.findViewById(R.id.right);
        sessionbars.setVisibility(View.VISIBLE);

        AssessmentSession session = MainActivity.assessmentSession;
        // Maintenance and Cleaning forms always use stored options; other forms do so only in
        // OldCollection mode.
        if (session.getFormType().equalsIgnoreCase("Maintenance") || session.getFormType().equalsIgnoreCase("Cleaning")) {
            oldCollectionMode = true;
        } else {
            oldCollectionMode = session.getAssessmentMode().equalsIgnoreCase("OldCollection");
        }
        // Kept for the frame click handler, which needs the activity's fragment manager to show
        // the dialog.
        activity = (AssessmentActivity) context;
        final ArrayList<EventSessions> eventSessions = session.getEventSessions();

        if (eventSessions != null) {
            int sessionCounter = 0;
            for (int l = 0; l < eventSessions.size(); l++) {
                EventSessions eventSession = eventSessions.get(l);
                // Sessions of other assets are skipped, but l still counts them, so
                // scrollSessionIndex refers to the position in the full list, not to the visible
                // row number.
                if (eventSession != null && eventSession.getCategoryItem().getAssetId().equalsIgnoreCase(selectedAsset.getAssetId())) {

                    LinearLayout leftChild = (LinearLayout) inflater.inflate(R.layout.leftchildreport, null);
                    TextView header_text = leftChild.findViewById(R.id.header);
                    // The pre-increment numbers the visible rows from 1, so the first matching
                    // session is titled with the asset name followed by 1.
                    header_text.setText(selectedAsset.getAsssetName() + " " + ++sessionCounter);

                    final LinearLayout sessionlayout = leftChild.findViewById(R.id.horizontalview);
                    final HorizontalScrollView horizontalScrollView = leftChild.findViewById(R.id.reportingScrollView);
                    ArrayList<AssetItemQuestion> oldQuestions;
                    try {
                        // Reloads the session's asset item from the database by id to get its
                        // questions' current options. On SQLException the error is posted and
                        // oldQuestions is set to null.
                        AssetItem assetItem = DatabaseManager.getInstance().getHelper().getGenericDao(AssetItem.class).queryForId(eventSession.getAssetItem().getId());
                        oldQuestions = new ArrayList<>(assetItem.getQuestions());
                    } catch (SQLException e) {
                        Util.POST_EXCEPTION(e);
                        oldQuestions = null;
                    }
                    ArrayList<AssetItemQuestion> questions = (ArrayList<AssetItemQuestion>) eventSession.getFormQuestions();
                    // mergeOptions changes the session's own question list in place and returns
                    // that same list.
                    ArrayList<AssetItemQuestion> sessionquestions = mergeOptions(questions, oldQuestions);
                    for (int m = 0; m < sessionquestions.size(); m++) {

                        // Copied into a final local so the click handler can capture the session's
                        // list position.
                        final int sessionPosition = l;
                        final LinearLayout questionFrame = (LinearLayout) inflater.inflate(R.layout.reportframe, null);
                        // The tag carries the selected asset item, question index, event session
                        // and assessment session; the frame carrying it is the view handed to
                        // DialogGenerator.
                        DialogSelection dialogSelection = new DialogSelection();
                        dialogSelection.setMitem(((AssessmentActivity) activity).selectedAssetItem);
                        dialogSelection.setIndex(m);
                        dialogSelection.setEventSession(eventSession);
                        dialogSelection.setSession(session);
                        questionFrame.setTag(dialogSelection);
                        questionFrame.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // getLeft and getTop are the frame's offsets within its row,
                                // reused as the row's scroll position when the report is rebuilt.
                                scrollX = questionFrame.getLeft();
                                scrollY = questionFrame.getTop();
                                scrollSessionIndex = sessionPosition;
                                DialogGenerator.newInstance((LinearLayout) v, activity).show(activity.getSupportFragmentManager(), "dialog");
                            }
                        });
                        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                        layoutParams.setMargins(5, 5, 5, 5);
                        questionFrame.setLayoutParams(layoutParams);
                        TextView question = questionFrame.findViewById(R.id.question);
                        question.setText(sessionquestions.get(m).getQuestion());
                        ArrayList<Option> options;
                        // In old-collection mode a copy of the question's stored options is used
                        // when present. Otherwise the asset options are used, and if they are null
                        // the frame shows no answer.
                        if (oldCollectionMode && sessionquestions.get(m).getOptions() != null) {
                            options = new ArrayList<>(sessionquestions.get(m).getOptions());
                        } else {
                            options = (ArrayList<Option>) sessionquestions.get(m).getAssetOptions();
                        }
                        if (options != null) {
                            for (int n = 0; n < options.size(); n++) {
                                // The type is taken from each option's own question, and the frame
                                // is updated once per option.
                                if (options.get(n).getAssetQuestion().getQuesType() != null) {
                                    switch (options.get(n).getAssetQuestion().getQuesType()) {

                                        case "Text":
                                            TextView textView = questionFrame.findViewById(R.id.textViewanswer);
                                            textView.setVisibility(View.VISIBLE);
                                            if (sessionquestions.get(m).getSelectedOption() != null) {
                                                textView.setText(sessionquestions.get(m).getSelectedOption().getOption());
                                            } else {
                                                textView.setText("");
                                            }
                                            break;
                                        // Image questions only make the picture slot visible; no
                                        // image is loaded here.
                                        case "Image":
                                            ImageView imageView = questionFrame.findViewById(R.id.pictureimage);
                                            imageView.setVisibility(View.VISIBLE);
                                            break;
                                        // List types fill the answer text but leave its visibility
                                        // as the layout has it, unlike Text, which makes it
                                        // visible.
                                        case "MultiSelect":
                                        case "TwoChoice":
                                        case "MultipleChoice":
                                            TextView textView1 = questionFrame.findViewById(R.id.textViewanswer);
                                            if (sessionquestions.get(m).getSelectedOption() != null) {
                                                textView1.setText(sessionquestions.get(m).getSelectedOption().getOption());
                                            } else {
                                                textView1.setText("");
                                            }
                                            break;
                                    }
                                }

                            }
                        }

                        sessionlayout.addView(questionFrame);

                    }
                    // The delete icon comes after all question frames, so it is the last item in
                    // the row.
                    ImageView imageView = new ImageView(context);
                    imageView.setImageResource(R.drawable.cancel);
                    imageView.setTag(eventSession);
                    imageView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            confirmDeleteSession(context, eventSession, eventSessions);
                        }
                    });
                    sessionlayout.addView(imageView);
                    sessionbars.addView(leftChild);

                    // restore the scroll position of the session row that was last opened
                    if (l == scrollSessionIndex) {
                        // Posted so the scroll runs after this pass, once the row has been laid
                        // out and has a width to scroll within.
                        horizontalScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                horizontalScrollView.scrollTo(scrollX, scrollY);
                                // Setting -1 means no later rebuild matches a row, so rows stay at
                                // their start until another frame is tapped.
                                scrollSessionIndex = -1;
                            }
                        });
                    }


                }


            }
        }
    }

    /**
     * Builds the input for the question at position index of the asset form into parent's question
     * container. Saved answers are looked up in the activity's current event session to preselect
     * options or refill fields. After the type-specific views, footer types get a next/previous
     * footer when a later question exists. The last question (index equal to the asset item's
     * question count minus one) gets a Save button calling saveAnswer.
     */
    void buildQuestionView(View parent, final ArrayList<Option> options, final Context context, LayoutInflater inflater, AssessmentSession assessmentSession, final AssetItemQuestion assetItemQuestion, final ArrayList<AssetItemQuestion> formQuestions, final int index) {

        draftQuestion = new AssetItemQuestion();
        draftQuestion.setId(assetItemQuestion.getId());
        draftQuestion.setQuestionID(assetItemQuestion.getQuestionID());
        draftQuestion.setQuestion(assetItemQuestion.getQuestion());
        draftQuestion.setQuesType(assetItemQuestion.getQuesType());
        // With no options, firstOption keeps the value from an earlier call.
        if (options.size() > 0)
            firstOption = options.get(0);
        AssessmentActivity assessmentActivity = (AssessmentActivity) context;
        // The event session's category item is set on every build, before any answer is stored.
        assessmentActivity.currentEventSession.setCategoryItem(assetItemQuestion.getAssetItem());

        // Here only Maintenance forces old-collection mode; Cleaning forms follow the assessment
        // mode, unlike in showReport.
        if (assessmentSession.getFormType().equalsIgnoreCase("Maintenance")) {
            oldCollectionMode = true;
        } else {
            oldCollectionMode = assessmentSession.getAssessmentMode().equalsIgnoreCase("OldCollection");
        }
        questionContainer = parent.findViewById(R.id.lyt_QuesAns);

        LinearLayout subContainer = parent.findViewById(R.id.linearQuestionAndButton);
        currentQuestion = assetItemQuestion;
        // The counter restarts at zero for each question, and list types raise it to one.
        buttonCount = 0;
        this.activity = assessmentActivity;


        switch (assetItemQuestion.getQuesType()) {
            case "TwoChoice":
            case "MultipleChoice":

                saveButtonLayout = new RelativeLayout(context);
                Button saveButton = (Button) inflater.inflate(R.layout.button, null);
                saveButton.setEms(10);
                saveButton.setText("Save");

                RelativeLayout.LayoutParams saveButtonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                saveButtonLayout.setLayoutParams(saveButtonLayoutParams);

                RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                rp.setMarginEnd(10);
                saveButton.setMinimumWidth(200);
                saveButton.setLayoutParams(rp);
                saveButtonLayout.addView(saveButton);

                needsFooter = false;
                buttonCount++;
                ListView list = (ListView) inflater.inflate(R.layout.multi_choice_list, null);

                // A saved answer for this question, if any, preselects its option below.
                AssetItemQuestion savedQuestion = findSavedQuestion(currentQuestion, ((AssessmentActivity) activity).currentEventSession);


                if (savedQuestion != null && savedQuestion.getSelectedOption() != null) {

                    for (int k = 0; k < options.size(); k++) {

                        // Saved single-choice answers are matched on getId() here, while
                        // showOptionsDialog matches on the getOptionId() text.
                        if (savedQuestion.getSelectedOption().getId() == (options.get(k).getId())) {
                            options.get(k).setIsSelected(1);
                        }
                    }
                }

                // The list is given to the adapter so a tap on a row's text can be forwarded as an
                // item click.
                adapter = new AnswerAdapter(context, options, "MultipleChoice", list);
                list.setAdapter(adapter);

                questionContainer.addView(saveButtonLayout);
                // The Save row is added hidden. It is shown at once only on the last question
                // whose title is not condition (case ignored); otherwise a pick on the last
                // question reveals it.
                saveButtonLayout.setVisibility(View.GONE);

                if (!currentQuestion.getQuesTitle().equalsIgnoreCase("condition") && index == currentQuestion.getAssetItem().getQuesCount() - 1)
                    saveButtonLayout.setVisibility(View.VISIBLE);

                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View parent, int position, long id) {

                        // The draft takes the type, the chosen option and the whole list, and it
                        // replaces its entry in formQuestions before the session gets the list and
                        // the rows redraw.
                        draftQuestion.setQuesType(currentQuestion.getQuesType());
                        draftQuestion.setSelectedOption(options.get(position));
                        draftQuestion.setAssetOptions(options);

                        replaceQuestion(formQuestions, draftQuestion);
                        ((AssessmentActivity) context).currentEventSession.setFormQuestions(formQuestions);
                        selectOption(position, options);
                        // Moves on only while a later question exists; buttonCount, 1 here, is
                        // passed along.
                        if (((AssessmentActivity) activity).questionCount > index + 1) {
                            ((AssessmentActivity) context).showNextQuestion(draftQuestion, buttonCount, index);

                        }

                        // On the last question any pick reveals the Save row, including for
                        // questions titled condition.
                        if (index == currentQuestion.getAssetItem().getQuesCount() - 1)
                            saveButtonLayout.setVisibility(View.VISIBLE);
                    }
                });


                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        saveAnswer(options, context, formQuestions);

                    }
                });

                questionContainer.addView(list);

                break;

            case "MultiSelect":


                multiSelectFrame = new FrameLayout(context);
                // the last question shows a Save button, the others show the next/previous footer
                Button saveButton1 = (Button) inflater.inflate(R.layout.button, null);
                saveButton1.setEms(10);
                saveButton1.setText("Save");

                // This branch puts its own footer or Save button into multiSelectFrame, so the
                // shared footer code is skipped.
                needsFooter = false;

                LinearLayout footer = (LinearLayout) inflater.inflate(R.layout.footer, null);
                ImageView next = footer.findViewById(R.id.next1);
                ImageView pre = footer.findViewById(R.id.pre1);

                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Next stores the checked options as one joined answer in the draft and
                        // the session before deciding whether to finish or move on.
                        buildMultiSelectAnswer(options);
                        draftQuestion.setAssetOptions(options);
                        replaceQuestion(formQuestions, draftQuestion);
                        ((AssessmentActivity) context).currentEventSession.setFormQuestions(formQuestions);

                        // When index is the last by the activity's questionCount, the current
                        // event session is appended to the assessment's sessions. The unsaved flag
                        // is then cleared, the static sessionChanged flag is set and the report is
                        // refreshed.
                        if (((AssessmentActivity) activity).questionCount == index + 1) {


                            ArrayList<EventSessions> eventSessions = MainActivity.assessmentSession.getEventSessions();
                            eventSessions.add(((AssessmentActivity) activity).currentEventSession);
                            MainActivity.assessmentSession.setEventSessions(eventSessions);
                            ((AssessmentActivity) activity).hasUnsavedSession = false;
                            MainActivity.sessionChanged = true;
                            ((AssessmentActivity) activity).refreshReport();

                        } else {
                            Log.e("quesId test", "" + index);
                            ((AssessmentActivity) context).showNextQuestion(draftQuestion, 0, index);
                        }


                    }
                });

                pre.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Previous does nothing on the first question.
                        if (index != 0) {
                            ((AssessmentActivity) activity).showPreviousQuestion(draftQuestion, index);
                        }
                    }
                });

                buttonCount++;
                ListView multiSelectList = (ListView) inflater.inflate(R.layout.multi_select_list, null);

                savedQuestion = findSavedQuestion(currentQuestion, ((AssessmentActivity) activity).currentEventSession);


                if (savedQuestion != null && savedQuestion.getSelectedOption() != null) {

                    // A saved id without a comma is one option id. Otherwise it is split on commas
                    // and each piece is trimmed, which undoes the ", " joining written by
                    // buildMultiSelectAnswer.
                    if (!savedQuestion.getSelectedOption().getOptionId().contains(",")) {
                        for (int k = 0; k < options.size(); k++) {

                            if (savedQuestion.getSelectedOption().getOptionId().equalsIgnoreCase(options.get(k).getOptionId())) {
                                options.get(k).setIsSelected(1);
                                break;
                            }
                        }
                    } else {

                        String[] selectedOptionIds = savedQuestion.getSelectedOption().getOptionId().split(",");


                        for (int jj = 0; jj < selectedOptionIds.length; jj++) {
                            for (int k = 0; k < options.size(); k++) {

                                if (selectedOptionIds[jj].trim().equalsIgnoreCase(options.get(k).getOptionId())) {
                                    options.get(k).setIsSelected(1);

                                    break;
                                }
                            }

                        }
                    }

                }


                // This adapter gets formQuestions, so every checkbox change rebuilds the joined
                // answer and stores the draft at once.
                adapter = new AnswerAdapter(context, options, "MultiSelect", multiSelectList, formQuestions);
                multiSelectList.setAdapter(adapter);
                // Zero width with weight 0.5 gives the frame half of the row's free width.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
                multiSelectFrame.setLayoutParams(layoutParams);
                subContainer.addView(multiSelectFrame);

                if (index == currentQuestion.getAssetItem().getQuesCount() - 1) {
                    multiSelectFrame.addView(saveButton1);
                } else {
                    multiSelectFrame.addView(footer);
                }
                multiSelectFrame.setVisibility(View.VISIBLE);

                saveButton1.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {


                        saveAnswer(options, context, formQuestions);

                    }
                });


                questionContainer.addView(multiSelectList);

                break;

            case "Date":
            case "Time":

                textOption = new Option();
                textOption.setAssetQuestion(currentQuestion);


                needsFooter = true;

                // A shallow copy of the question's options. The picked date is written into its
                // first option, which is the same object as in the question, and the question must
                // have at least one option.
                final ArrayList<Option> dateArray = new ArrayList<>(currentQuestion.getOptions());
                questionContainer.setVisibility(View.VISIBLE);
                TextView text = (TextView) inflater.inflate(R.layout.item_date_time_question_view, null);
                text.setTag(firstOption);

                /**
                 * Check if the question is saved previously. If so, bring it back. if not, just let it go.
                 */

                savedQuestion = findSavedQuestion(currentQuestion, ((AssessmentActivity) activity).currentEventSession);

                if (savedQuestion != null && savedQuestion.getSelectedOption() != null) {
                    text.setText(savedQuestion.getSelectedOption().getOption());
                }
                text.requestFocus();
                // The listener opens a picker only if currentQuestion is a Date question when
                // tapped; Time questions get the field but no picker.
                text.setOnClickListener(new DateClickListener(QuestionFormBuilder.this, context, options, formQuestions, index, dateArray));
                questionContainer.addView(text);
                break;

            case "Text":

                textOption = new Option();
                textOption.setAssetQuestion(currentQuestion);


                needsFooter = true;

                // A shallow copy of the question's options. Every edit writes into its first
                // element, so the question needs at least one option.
                final ArrayList<Option> answers = new ArrayList<>(currentQuestion.getOptions());
                questionContainer.setVisibility(View.VISIBLE);
                this.answerEditText = (EditText) inflater.inflate(R.layout.edittext, null);
                this.answerEditText.setTag(firstOption);
                /**
                 * Check if the question is saved previously. If so, bring it back. if not, just let it go.
                 */

                savedQuestion = findSavedQuestion(currentQuestion, ((AssessmentActivity) activity).currentEventSession);

                if (savedQuestion != null && savedQuestion.getSelectedOption() != null) {
                    answerEditText.setText(savedQuestion.getSelectedOption().getOption());
                }
                this.answerEditText.requestFocus();
                // Each edit stores the full text as the first option's text and writes the draft
                // into formQuestions and the session, so the answer is kept without pressing Next.
                // The saved text was set before this watcher was added, so restoring it stores
                // nothing.
                this.answerEditText.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                    }

                    @Override
                    public void afterTextChanged(Editable editable) {
                        answers.get(0).setOption(editable.toString());
                        draftQuestion.setSelectedOption(answers.get(0));
                        draftQuestion.setAssetOptions(options);
                        replaceQuestion(formQuestions, draftQuestion);
                        ((AssessmentActivity) context).currentEventSession.setFormQuestions(formQuestions);
                    }
                });


                this.answerEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

                        // Only the keyboard's Next action stores and moves on; returning false
                        // leaves the keyboard's default handling in place.
                        if (actionId == EditorInfo.IME_ACTION_NEXT) {
                            answers.get(0).setOption(v.getText().toString());
                            draftQuestion.setSelectedOption(answers.get(0));
                            draftQuestion.setAssetOptions(options);
                            replaceQuestion(formQuestions, draftQuestion);
                            ((AssessmentActivity) context).currentEventSession.setFormQuestions(formQuestions);

                            if (((AssessmentActivity) activity).questionCount > index + 1) {
                                ((AssessmentActivity) context).showNextQuestion(draftQuestion, 0, index);
                            }
                        }
                        return false;
                    }
                });
                questionContainer.addView(answerEditText);
                break;

            case "Image":

                needsFooter = true;

                questionContainer.setVisibility(View.VISIBLE);
                HorizontalScrollView horizontalScrollView = (HorizontalScrollView) inflater.inflate(R.layout.horizontal_scrollview, null);
                LinearLayout existingImageLayout = (LinearLayout) inflater.inflate(R.layout.linear_layout, null);

                final AssetItemQuestion savedImageQuestion = findSavedQuestion(currentQuestion, ((AssessmentActivity) activity).currentEventSession);
                if (savedImageQuestion != null && savedImageQuestion.getSelectedOption() != null) {
                    final Option option = savedImageQuestion.getSelectedOption();
                    final HashMap<Integer, String> images = option.getImages_with_key();
                    ArrayList<Integer> keysList = new ArrayList<>();
                    keysList.addAll(images.keySet());

                    // One 200 by 200 thumbnail per stored key, decoded from the file path. Its id
                    // is set to the key and its tag to the saved option, which is how
                    // buildImageOption finds the path again.
                    for (int i = 0; i < keysList.size(); i++) {

                        Bitmap imgbitmap = BitmapFactory.decodeFile(images.get(keysList.get(i)));
                        final RelativeLayout imageFrame = (RelativeLayout) inflater.inflate(R.layout.image_view, null);
                        final ImageView img = imageFrame.findViewById(R.id.img_Capture);
                        RelativeLayout.LayoutParams rp1 = new RelativeLayout.LayoutParams(200, 200);
                        rp1.setMargins(5, 5, 5, 5);
                        img.setLayoutParams(rp1);
                        img.setImageBitmap(imgbitmap);
                        img.setTag(savedImageQuestion.getSelectedOption());
                        img.setId(keysList.get(i));
                        img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                FragmentActivity fragmentActivity = (AssessmentActivity) context;
                                // Tapping a thumbnail opens ImageActionDialog with its frame,
                                // image, row and saved question.
                                ImageActionDialog imageActionDialog = new ImageActionDialog(context, imageFrame, img, existingImageLayout, inflater, savedImageQuestion);
                                FragmentManager fm = fragmentActivity.getSupportFragmentManager();
                                imageActionDialog.show(fm, null);
                            }
                        });
                        existingImageLayout.addView(imageFrame);
                    }

                    // camera button to add more images
                    final RelativeLayout newImageFrame = (RelativeLayout) inflater.inflate(R.layout.image_view, null);
                    final ImageView newImg = newImageFrame.findViewById(R.id.img_Capture);
                    RelativeLayout.LayoutParams rp2 = new RelativeLayout.LayoutParams(200, 200);
                    rp2.setMargins(5, 5, 5, 5);
                    newImg.setLayoutParams(rp2);
                    newImg.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity = (AssessmentActivity) context;
                            ((AssessmentActivity) activity).captureImage(newImg, newImageFrame, existingImageLayout, inflater, firstOption, draftQuestion, activity);
                        }
                    });
                    ((ViewGroup) newImg.getParent()).removeView(newImg);
                    // The camera image is taken out of its inflated frame and put first in the
                    // row, before the saved thumbnails; the frame itself is never shown.
                    existingImageLayout.addView(newImg, 0);

                } else {

                    RelativeLayout imageFrame = (RelativeLayout) inflater.inflate(R.layout.image_view, null);
                    final ImageView img = imageFrame.findViewById(R.id.img_Capture);
                    RelativeLayout.LayoutParams rp1 = new RelativeLayout.LayoutParams(200, 200);
                    rp1.setMargins(7, 5, 7, 5);
                    img.setLayoutParams(rp1);
                    // The draft gets the option list before capture, so captureImage receives a
                    // draft that already has its options.
                    draftQuestion.setAssetOptions(options);
                    img.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            activity = (AssessmentActivity) context;
                            ((AssessmentActivity) activity).captureImage(img, imageFrame, existingImageLayout, inflater, firstOption, draftQuestion, context);

                        }
                    });
                    ((ViewGroup) img.getParent()).removeView(img);
                    existingImageLayout.addView(img, 0);
                }

                horizontalScrollView.addView(existingImageLayout);
                questionContainer.addView(horizontalScrollView);
                break;

        }
        // Shared footer for the types that set needsFooter here: Date, Time, Text and Image. It is
        // added only when a later question exists in the asset item.
        if (needsFooter) {
            if (index < currentQuestion.getAssetItem().getQuesCount() - 1) {
                LinearLayout footer1 = (LinearLayout) inflater.inflate(R.layout.footer, null);
                ImageView next = footer1.findViewById(R.id.next1);
                ImageView pre = footer1.findViewById(R.id.pre1);


                next.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Date and Time are not listed: their draft holds a date only if one was
                        // picked through saveDateAnswer.
                        switch (draftQuestion.getQuesType()) {

                            case "Text":
                                textOption.setOptionId("");
                                textOption.setOption(answerEditText.getText().toString());
                                draftQuestion.setSelectedOption(textOption);
                                draftQuestion.setAssetOptions(options);
                                break;

                            case "Image":
                                ArrayList<View> views = collectViews(questionContainer);
                                Option option = buildImageOption(views);
                                draftQuestion.setSelectedOption(option);
                                break;

                        }
                        replaceQuestion(formQuestions, draftQuestion);
                        ((AssessmentActivity) context).currentEventSession.setFormQuestions(formQuestions);

                        // The same finish-or-advance rule as the multi-select footer: on the last
                        // question by questionCount the session is appended and the report
                        // refreshed, otherwise the activity shows the next question.
                        if (((AssessmentActivity) activity).questionCount == index + 1) {

                            ArrayList<EventSessions> eventSessions = MainActivity.assessmentSession.getEventSessions();
                            eventSessions.add(((AssessmentActivity) activity).currentEventSession);
                            MainActivity.assessmentSession.setEventSessions(eventSessions);
                            ((AssessmentActivity) activity).hasUnsavedSession = false;
                            MainActivity.sessionChanged = true;
                            ((AssessmentActivity) activity).refreshReport();
                        } else {
                            Log.e("quesId test", "" + index);
                            ((AssessmentActivity) context).showNextQuestion(draftQuestion, 0, index);
                        }


                    }
                });


                pre.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {


                        if (index != 0) {
                            ((AssessmentActivity) activity).showPreviousQuestion(draftQuestion, index);
                        }
                    }
                });

                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 0.5f);
                footer1.setLayoutParams(layoutParams);
                subContainer.addView(footer1);
            }

        }
        // The last footer-type question gets a Save row inserted at the top of the container
        // (position 0), above the input.
        if (index == currentQuestion.getAssetItem().getQuesCount() - 1) {
            if (needsFooter) {
                Button saveButton = (Button) inflater.inflate(R.layout.button, null);

                saveButton.setText("Save");
                RelativeLayout.LayoutParams saveButtonLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                saveButtonLayout = new RelativeLayout(context);

                saveButtonLayout.setLayoutParams(saveButtonLayoutParams);


                RelativeLayout.LayoutParams rp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                saveButton.setMinimumWidth(200);
                saveButton.setLayoutParams(rp);
                rp.setMarginEnd(10);
                saveButtonLayout.addView(saveButton);
                // A last question whose isMaster text is true (case ignored) keeps the row but
                // hides the button.
                if (index == currentQuestion.getAssetItem().getQuesCount() - 1 && currentQuestion.getIsMaster().equalsIgnoreCase("true")) {
                    saveButton.setVisibility(View.GONE);
                }

                saveButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        saveAnswer(options, context, formQuestions);

                    }
                });


                questionContainer.addView(saveButtonLayout, 0);
            }

        }


    }

    /**
     * Builds the editor for one recorded question of eventSession, taking the question from the
     * first option, and makes eventSession the activity's current one. Edits go straight into the
     * saved question object found in that session. List types save on a row tap, Text and
     * MultiSelect through a Save button, and Image through captureImage. Saves set sessionChanged,
     * refresh the report and dismiss dialogFragment.
     */
    public void showOptionsDialog(final DialogFragment dialogFragment, View parent, final ArrayList<Option> options, final Context context, LayoutInflater inflater, final EventSessions eventSession, final Images_AWSUploader aws) {

        final AssetItemQuestion savedQuestion;

        ListView list = null;

        questionContainer = parent.findViewById(R.id.lyt_QuesAns);
        ((AssessmentActivity) context).currentEventSession = eventSession;
        // options must hold at least one option, or get(0) throws IndexOutOfBoundsException.
        final Option currentOption = options.get(0);

        currentQuestion = currentOption.getAssetQuestion();


        switch (currentOption.getAssetQuestion().getQuesType()) {
            case "MultipleChoice":
            case "TwoChoice":

                // All flags are cleared first, so only the saved answer ends up marked.
                for (int i = 0; i < options.size(); i++) {
                    options.get(i).setIsSelected(0);
                }

                needsFooter = false;

                list = (ListView) inflater.inflate(R.layout.multi_choice_list, null);
                savedQuestion = findSavedQuestion(currentQuestion, eventSession);

                if (savedQuestion != null && savedQuestion.getSelectedOption() != null) {
                    for (int j = 0; j < options.size(); j++) {

                        // Single-choice answers are matched on the optionId text (case ignored);
                        // every option with that id is marked.
                        if (savedQuestion.getSelectedOption().getOptionId().equalsIgnoreCase(options.get(j).getOptionId())) {
                            options.get(j).setIsSelected(1);
                        }
                    }
                }
                adapter = new AnswerAdapter(context, options, "MultipleChoice", list);
                questionContainer.setVisibility(View.VISIBLE);
                final ListView finalList = list;
                finalList.setAdapter(adapter);
                finalList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View parent, int position, long id) {

                        // savedQuestion is the session's own object, so setting its option changes
                        // the session directly before the report is refreshed.
                        savedQuestion.setSelectedOption(options.get(position));
                        selectOption(position, options);
                        MainActivity.sessionChanged = true;
                        ((AssessmentActivity) context).refreshReport();
                        dialogFragment.getDialog().dismiss();
                    }
                });

                questionContainer.addView(list);

                break;

            case "Text":

                needsFooter = true;

                questionContainer.setVisibility(View.VISIBLE);
                answerEditText = (EditText) inflater.inflate(R.layout.edittext, null);
                answerEditText.setEms(15);
                LinearLayout.LayoutParams edittextLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                edittextLayoutParams.setMargins(5, 0, 5, 0);
                answerEditText.setLayoutParams(edittextLayoutParams);

                savedQuestion = findSavedQuestion(currentOption.getAssetQuestion(), eventSession);
                if (savedQuestion != null && savedQuestion.getSelectedOption() != null) {
                    answerEditText.append(savedQuestion.getSelectedOption().getOption());
                } else {
                    answerEditText.setText("");
                }
                questionContainer.addView(answerEditText);
                break;

            case "Image":

                questionContainer.setVisibility(View.VISIBLE);
                needsFooter = false;
                HorizontalScrollView horizontalScrollView = (HorizontalScrollView) inflater.inflate(R.layout.horizontal_scrollview, null);
                LinearLayout existingImageLayout = (LinearLayout) inflater.inflate(R.layout.linear_layout, null);
                savedQuestion = findSavedQuestion(currentOption.getAssetQuestion(), eventSession);
                if (savedQuestion != null && savedQuestion.getSelectedOption() != null) {
                    final Option option = savedQuestion.getSelectedOption();
                    final HashMap<Integer, String> images = option.getImages_with_key();
                    ArrayList<Integer> keysList = new ArrayList<>();
                    keysList.addAll(images.keySet());
                    // When no uploader was passed, one is made at the first remote image and
                    // reused for the rest.
                    Images_AWSUploader awsUploader = aws;

                    for (int i = 0; i < keysList.size(); i++) {

                        final RelativeLayout imageFrame = (RelativeLayout) inflater.inflate(R.layout.image_view, null);
                        final ImageView img = imageFrame.findViewById(R.id.img_Capture);
                        final ProgressBar loader = imageFrame.findViewById(R.id.img_Loader);
                        img.setTag(savedQuestion.getSelectedOption());

                        RelativeLayout.LayoutParams rp1 = new RelativeLayout.LayoutParams(200, 200);
                        rp1.setMargins(5, 5, 5, 5);
                        img.setLayoutParams(rp1);

                        img.setId(keysList.get(i));

                        img.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                FragmentActivity fragmentActivity = (AppCompatActivity) context;
                                ImageActionDialog imageActionDialog = new ImageActionDialog(context, imageFrame, img, existingImageLayout, inflater, savedQuestion);
                                FragmentManager fm = fragmentActivity.getSupportFragmentManager();
                                imageActionDialog.show(fm, null);
                            }
                        });
                        // remote images are loaded through a presigned URL, local ones are decoded from file
                        if (images.get(keysList.get(i)).startsWith("https:")) {
                            loader.setVisibility(View.VISIBLE);
                            if (awsUploader == null)
                                awsUploader = new Images_AWSUploader(null, context, false);

                            // Only the file name after the last slash is used to request the
                            // presigned URL.
                            URL bufferURL = awsUploader.getPresignedAWSUrl(lastPathSegment(images.get(keysList.get(i))));

                            // Glide shows a default image while loading and a broken-image
                            // drawable on failure. The listener hides the spinner either way, and
                            // returning false lets Glide set the drawable itself.
                            Glide.with(context).load((bufferURL.toString()).trim()).placeholder(R.drawable.ic_image_default).error(R.drawable.ic_broken_image).
                                    listener(new RequestListener<Drawable>() {

                                        @Override
                                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                            loader.setVisibility(View.GONE);
                                            return false;
                                        }

                                        @Override
                                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                            loader.setVisibility(View.GONE);
                                            Log.e("TAG", "Error loading image", e);
                                            e.logRootCauses("GLIDE ERROR "
                                                    + "LOG ");
                                            return false;
                                        }
                                    }).into(img);

                        } else {
                            loader.setVisibility(View.GONE);
                            Bitmap imgbitmap = BitmapFactory.decodeFile(images.get(keysList.get(i)));
                            img.setImageBitmap(imgbitmap);
                        }
                        existingImageLayout.addView(imageFrame);
                    }

                }

                // A camera slot is always added, with or without saved images; its image leaves
                // the inflated frame and goes first in the row.
                RelativeLayout imageFrame = (RelativeLayout) inflater.inflate(R.layout.image_view, null);
                final ImageView img = imageFrame.findViewById(R.id.img_Capture);
                RelativeLayout.LayoutParams rp1 = new RelativeLayout.LayoutParams(200, 200);
                rp1.setMargins(5, 5, 5, 5);
                img.setLayoutParams(rp1);

                img.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        activity = (AssessmentActivity) context;
                        ((AssessmentActivity) activity).captureImage(img, imageFrame, existingImageLayout, inflater, currentOption, currentOption.getAssetQuestion(), context);
                    }
                });

                ((ViewGroup) img.getParent()).removeView(img);
                // captureImage here receives the current option and its question, not
                // draftQuestion as in the asset form.
                existingImageLayout.addView(img, 0);
                horizontalScrollView.addView(existingImageLayout);
                questionContainer.addView(horizontalScrollView);

                break;

            case "MultiSelect":

                needsFooter = true;
                list = (ListView) inflater.inflate(R.layout.multi_select_list, null);
                savedQuestion = findSavedQuestion(currentQuestion, eventSession);

                if (savedQuestion != null && savedQuestion.getSelectedOption() != null) {

                    String option_ids = savedQuestion.getSelectedOption().getOptionId();
                    // Split on the exact ", " written by the joined answers; each piece is
                    // trimmed, and an option is marked when its id is in the list.
                    String[] selectedOptionIds = option_ids.split(", ");
                    List<String> list1 = new ArrayList<String>();
                    for (String s : selectedOptionIds) {
                        list1.add(s.trim());
                    }

                    for (int k = 0; k < options.size(); k++) {

                        if (list1.contains(options.get(k).getOptionId())) {
                            options.get(k).setIsSelected(1);
                        }
                    }
                }
                adapter = new AnswerAdapter(context, options, "MultiSelect", list);
                questionContainer.setVisibility(View.VISIBLE);
                final ListView finalList1 = list;
                finalList1.setAdapter(adapter);
                // A row tap replaces the answer with that single option, marks only it, saves and
                // closes. Ticking checkboxes only changes flags, because this adapter has no
                // formQuestions, until Save joins them.
                finalList1.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View parent, int position, long id) {
                        savedQuestion.setSelectedOption(options.get(position));
                        selectOption(position, options);
                        MainActivity.sessionChanged = true;
                        ((AssessmentActivity) context).refreshReport();
                        dialogFragment.getDialog().dismiss();
                    }
                });
                break;

            case "Date":
            case "Time":
                break;
        }
        // Text and MultiSelect set needsFooter here and get this Save row.
        if (needsFooter) {
            LinearLayout saveButtonLayout = (LinearLayout) inflater.inflate(R.layout.header_add_asset, null);
            saveButtonLayout.setPadding(10, 10, 0, 10);

            Button saveButton = saveButtonLayout.findViewById(R.id.btn_add);
            saveButtonLayout.setVisibility(View.VISIBLE);
            saveButton.setText("Save");
            saveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    // The question is looked up again at click time. If it is missing nothing is
                    // stored, but the report is still refreshed and the dialog dismissed.
                    AssetItemQuestion latestQuestion = findSavedQuestion(currentOption.getAssetQuestion(), eventSession);

                    if (latestQuestion != null) {
                        switch (latestQuestion.getQuesType()) {
                            case "Text":
                                // An answer not saved before gets its own option, as in the assessment.
                                if (latestQuestion.getSelectedOption() == null) {
                                    textOption = new Option();
                                    textOption.setAssetQuestion(currentQuestion);
                                    latestQuestion.setSelectedOption(textOption);
                                }
                                // The edit field's whole text replaces the option text.
                                latestQuestion.getSelectedOption().setOption(answerEditText.getText().toString());
                                break;

                            case "MultiSelect":

                                // The same joining as buildMultiSelectAnswer, but the result goes
                                // to the saved question instead of draftQuestion.
                                StringBuilder option_text = new StringBuilder();
                                StringBuilder assetOptionID = new StringBuilder();

                                textOption = new Option();
                                int count = 0;
                                for (int nn = 0; nn < options.size(); nn++) {

                                    if (options.get(nn).getIsSelected() == 1) {

                                        if (count == 0) {
                                            option_text.append(options.get(nn).getOption());
                                            assetOptionID.append(options.get(nn).getOptionId());
                                        } else {
                                            option_text.append(", ").append(options.get(nn).getOption());
                                            assetOptionID.append(", ").append(options.get(nn).getOptionId());
                                        }
                                        count++;
                                    }
                                }
                                System.out.println("OPT >>" + option_text + "------" + assetOptionID);
                                textOption.setOptionId(assetOptionID.toString());
                                textOption.setOption(option_text.toString());
                                latestQuestion.setSelectedOption(textOption);
                                break;
                        }
                    }

                    MainActivity.sessionChanged = true;
                    activity = (AssessmentActivity) context;
                    ((AssessmentActivity) activity).refreshReport();
                    dialogFragment.getDialog().dismiss();
                }
            });

            // For MultiSelect the Save row becomes the list's footer and the list is added to the
            // container only here; other types add the row below their views.
            if (!currentOption.getAssetQuestion().getQuesType().equalsIgnoreCase("MultiSelect")) {
                questionContainer.addView(saveButtonLayout);
            } else {
                list.addFooterView(saveButtonLayout);
                questionContainer.addView(list);
            }
        }
    }

    /**
     * Adapter over one question's options. It draws single-choice rows with a selection icon and
     * multi-select rows with a checkbox. Selection lives in each option's isSelected flag, read on
     * every bind. A tap on a single-choice row's text is forwarded to the list as an item click. A
     * checkbox change writes the flag back, and when formQuestions was given it also stores the
     * joined answer in the draft.
     */
    public class AnswerAdapter extends BaseAdapter {

        /**
         * The constructors replace this list with the caller's list, so flag changes made by
         * selectOption show after notifyDataSetChanged.
         */
        ArrayList<Option> options = new ArrayList<>();

        String viewType;
        ListView listView;
        Context context;
        LayoutInflater inflater;
        /**
         * Null when the four-argument constructor is used, and then checkbox changes only update
         * the flags.
         */
        private ArrayList<AssetItemQuestion> formQuestions;

        AnswerAdapter(Context context, ArrayList<Option> options, String viewType, ListView list) {
            listView = list;
            this.context = context;
            this.options = options;
            this.viewType = viewType;
            this.inflater = LayoutInflater.from(context);
        }

        AnswerAdapter(Context context, ArrayList<Option> options, String viewType, ListView list, ArrayList<AssetItemQuestion> formQuestions) {
            listView = list;
            this.context = context;
            this.options = options;
            this.viewType = viewType;
            this.inflater = LayoutInflater.from(context);
            this.formQuestions = formQuestions;
        }

        @Override
        public int getCount() {
            return options.size();
        }

        @Override
        public Object getItem(int i) {

            return options.get(i);
        }

        @Override
        public long getItemId(int i) {

            return i;
        }

        @Override
        public int getViewTypeCount() {
            // Each position has its own view type, so convertView is only ever a row drawn earlier
            // for the same position, never another option's row.
            return getCount();
        }

        @Override
        public int getItemViewType(int position) {
            return position;
        }

        @Override
        public void notifyDataSetInvalidated() {
            super.notifyDataSetInvalidated();
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {


            ViewHolder holder = null;
            // A new row is inflated by type, and its views are cached in a ViewHolder stored as
            // the row's tag.
            if (convertView == null) {
                holder = new ViewHolder();

                if (viewType.equalsIgnoreCase("MultiSelect")) {
                    convertView = inflater.inflate(R.layout.multiselect_row_item, null);
                    holder.checkBox = convertView
                            .findViewById(R.id.checkBox_opt);
                } else {
                    convertView = inflater.inflate(R.layout.answers_row_item, null);
                    holder.iconView = (ImageView) convertView
                            .findViewById(R.id.icon_selected);
                }
                holder.textView = (TextView) convertView
                        .findViewById(R.id.tv_option);
                convertView.setTag(holder);

            } else {
                // if holder created, get tag from view
                holder = (ViewHolder) convertView.getTag();
            }

            holder.textView.setText(options.get(position).getOption());

            // The text view is tagged with its option so the click handler can find the option's
            // position.
            holder.textView.setTag(options.get(position));
            final ViewHolder currentHolder = holder;
            holder.textView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Option tag = (Option) v.getTag();
                    if (viewType.equalsIgnoreCase("MultiSelect")) {

                        // Toggling the checkbox fires its change listener below, which writes the
                        // flag.
                        if (currentHolder.checkBox.isChecked()) {
                            currentHolder.checkBox.setChecked(false);
                        } else {
                            currentHolder.checkBox.setChecked(true);
                        }
                    } else {
                        // indexOf finds the option's position, and performItemClick sends it to
                        // the list's item click listener as if the row was tapped.
                        int index = options.indexOf(tag);
                        listView.performItemClick(v, index, 0);
                    }
                }
            });

            // The comparison ignores case, so this matches the MultiSelect rows.
            if (!viewType.equalsIgnoreCase("multiSelect")) {

                if (options.get(position).getIsSelected() == 1) {
                    holder.iconView.setSelected(true);
                } else {
                    holder.iconView.setSelected(false);
                }
            } else {

                // The box is set from the flag before a new listener is attached. Since rows are
                // reused only at the same position, any listener already on the box belongs to the
                // same option.
                if (options.get(position).getIsSelected() == 1) {
                    holder.checkBox.setChecked(true);
                } else {
                    holder.checkBox.setChecked(false);
                }

                holder.checkBox
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton buttonView,
                                                         boolean isChecked) {

                                if (isChecked) {
                                    options.get(position).setIsSelected(1);
                                } else {
                                    options.get(position).setIsSelected(0);
                                }

                                // Only in the asset form, where formQuestions is given, each tick
                                // rebuilds the joined answer and stores the draft in formQuestions
                                // and the session.
                                if (formQuestions != null) {

                                    buildMultiSelectAnswer(options);
                                    draftQuestion.setAssetOptions(options);
                                    replaceQuestion(formQuestions, draftQuestion);
                                    ((AssessmentActivity) context).currentEventSession.setFormQuestions(formQuestions);
                                }

                            }

                        });

            }

            return convertView;
        }

        /**
         * Cached views of one row: iconView is set only in single-choice rows, checkBox only in
         * multi-select rows.
         */
        private class ViewHolder {

            TextView textView;
            ImageView iconView;
            CheckBox checkBox;

        }
    }

}
