/*
 * Loads one assessment form by id from DatabaseManager and spreads it into static lists: the asset
 * items on its default page, its pages, and every question and option across all of its asset
 * items. The lookup methods then filter those lists by id. Because the lists are static, each call
 * to getAssessmentForm replaces the data seen through every instance, and getQuestionByAsset finds
 * nothing until a form has been loaded.
 */
package pelnerel.busstop.utilities;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import pelnerel.busstop.Models.XmlModels.AssessmentForm;
import pelnerel.busstop.Models.XmlModels.AssetItem;
import pelnerel.busstop.Models.XmlModels.AssetItemQuestion;
import pelnerel.busstop.Models.XmlModels.Option;
import pelnerel.busstop.Models.XmlModels.Pages;

public class VirtualDb {

    private int formId;
    public static AssessmentForm assessmentForm;
    public static List<AssetItem> assets = new ArrayList<>();
    /**
     * Filled only by getAssessmentForm and read only by getQuestionByAsset.
     */
    private static ArrayList<AssetItemQuestion> allQuestions = new ArrayList<>();
    public static ArrayList<Option> options = new ArrayList<>();
    public static ArrayList<Pages> pages = new ArrayList<>();
    public static List<AssetItem> allAssetItems;

    /**
     * Only assets is reset here; the other static lists keep the previous form's data until
     * getAssessmentForm runs.
     */
    public VirtualDb(Context context, int formId) {
        this.formId = formId;
        assets = new ArrayList<>();
    }

    /**
     * Everything is cleared before the load, so nothing from an earlier form survives. The
     * helper's result is used at once, so a null form ends in a NullPointerException.
     */
    public AssessmentForm getAssessmentForm() {
        assets.clear();
        allQuestions.clear();
        options.clear();
        pages.clear();
        assessmentForm = null;
        assessmentForm = DatabaseManager.getInstance().getHelper().getAssessmentForm(formId);
        allAssetItems = new ArrayList<>(assessmentForm.getMformAssets());
        for (int i = 0; i < allAssetItems.size(); i++) {
            // The page IDs are compared ignoring case; for example a default page of "P1" keeps
            // items whose page ID is "p1".
            if (allAssetItems.get(i).getPageID().equalsIgnoreCase(assessmentForm.getDefaultPage())){
                assets.add(allAssetItems.get(i));
            }
        }

        pages = new ArrayList<>(assessmentForm.getmPages());
        // Questions and options come from every asset item, not only from those on the default
        // page.
        for(AssetItem assetItem: allAssetItems) {
            ArrayList<AssetItemQuestion> questions = new ArrayList(assetItem.getQuestions());
            for (AssetItemQuestion question : questions) {
                allQuestions.add(question);
                options.addAll(question.getOptions());
            }
        }
        return assessmentForm;
    }


    /**
     * Scans the flat options list linearly and keeps the options whose question id matches; it
     * returns an empty list when nothing matches.
     */
    ArrayList<Option> getOptionByQuestion(AssetItemQuestion assetQuestion) {
        ArrayList<Option> opt = new ArrayList<>();
        for (int i = 0; i < options.size(); i++) {
            if(assetQuestion.getId() == options.get(i).getAssetQuestion().getId()){
                opt.add(options.get(i));
            }
        }
        return opt;
    }

    public static ArrayList<AssetItemQuestion> getQuestionByAsset(AssetItem assetItem){

        ArrayList<AssetItemQuestion> questions = new ArrayList<>();
        for(int i =0; i < allQuestions.size(); i++){
            if(assetItem.getId() == allQuestions.get(i).getAssetItem().getId()){
                questions.add(allQuestions.get(i));
            }
        }
        Log.e("VirtualDB","................size..........."+questions.size());
        return questions;
    }


    /**
     * Leaves formId at 0, so getAssessmentForm then loads the form with id 0.
     */
    public VirtualDb() {
    }
}
