/*
 * Builds an XML report of a completed assessment from a form definition and a filled-in session,
 * serializes it, saves a copy to external storage and starts an upload of the text. XMLGENERATION
 * is the entry point. It creates the root and five section elements, fills them through the
 * private generator methods, and appends them in a fixed order. It then runs a default Transformer
 * to produce the string. The generators share three fields: the document, the assetsId list of
 * asset ids already written, and assessmentStartTime, which SuperVisorFieldGenerator sets and
 * RecommendationGenerator reads, so the supervisor section must be built first. Image answers are
 * resolved against the static AssessmentActivity.sessionImages list.
 */
package pelnerel.busstop.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import pelnerel.busstop.AssessmentActivity;
import pelnerel.busstop.AsyncTasks.UploadAssessment;
import pelnerel.busstop.Models.XmlModels.AssessmentForm;
import pelnerel.busstop.Models.XmlModels.AssessmentSession;
import pelnerel.busstop.Models.XmlModels.AssetItem;
import pelnerel.busstop.Models.XmlModels.AssetItemQuestion;
import pelnerel.busstop.Models.XmlModels.EventSessions;
import pelnerel.busstop.Models.XmlModels.ImagesModel;
import pelnerel.busstop.Models.XmlModels.Option;
import pelnerel.busstop.Models.XmlModels.SupervisorDetails;
import pelnerel.busstop.NetworkHelper;

public class XMLGENRATION {
    /**
     * Used to look up the package version and handed to the upload task.
     */
    private Context context;
    /**
     * Holds the serialized XML and is returned even when generation fails part way, so a failure
     * returns "" on a fresh instance or the previous call's text on a reused one.
     */
    private String finalstring = "";
    /**
     * Passed unchanged to UploadAssessment together with the XML text.
     */
    private String action;
    /**
     * Assigned anew by each XMLGENERATION call; getAllSessionImagesPath also creates elements from
     * it, so XMLGENERATION must have run before that method.
     */
    private Document document;
    /**
     * Category ids whose AssetItem has already been written. Nothing clears it, so ids recorded by
     * one traversal are skipped by any later traversal on the same instance, including a second
     * XMLGENERATION call.
     */
    private ArrayList<Integer> assetsId = new ArrayList<>();
    /**
     * Filled from the supervisor field whose id is "time" and written as the recommendation's
     * StartTime; stays "" when no such field is present.
     */
    private String assessmentStartTime = "";

    /**
     * Only stores its arguments; no XML is built until XMLGENERATION is called.
     */
    public XMLGENRATION(Context context, String action) {
        this.context = context;
        this.action = action;
    }

    /**
     * Returns the XML text and, as side effects, writes it to Download/assessment.xml and starts
     * UploadAssessment with it and action. Sections are built in the order supervisor,
     * recommendation, assets, session, because the recommendation reads the start time the
     * supervisor pass records. They are appended to the root in a separate step, whose order fixes
     * their position in the output.
     */
    public String XMLGENERATION(AssessmentForm data, AssessmentSession session) {
        DocumentBuilderFactory mDocumentBuilderFactory = DocumentBuilderFactory.newInstance();
        PackageInfo mPackageInfo = null;
        try {
            // Flags 0 asks only for basic package data; if the lookup throws, mPackageInfo stays
            // null and the appVersion attribute is left out.
            mPackageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            Util.POST_EXCEPTION(e);
        }
        try {
            DocumentBuilder documentBuilder = mDocumentBuilderFactory.newDocumentBuilder();
            // A fresh document per call replaces the one from any earlier call on this instance.
            document = documentBuilder.newDocument();
            Element assessmentData = document.createElement("AssessmentData");
            document.appendChild(assessmentData);
            //AssessmentForm
            Element assessmentForm = document.createElement("AssessmentForm");
            assessmentForm.setAttribute("version", String.valueOf(data.getFormVersion()));
            assessmentForm.setAttribute("dateModified", data.getDate());
            if (mPackageInfo != null) {
                // Name and code are joined by a space, so versionName "2.1" with versionCode 14
                // gives "2.1 14".
                assessmentForm.setAttribute("appVersion", mPackageInfo.versionName + " " + mPackageInfo.versionCode);
            }
            assessmentForm.setAttribute("Downloadable", data.getDownloadable());
            Element mFormID = document.createElement("FormID");
            mFormID.setTextContent(data.getFormId());
            Element mTaskID = document.createElement("TaskID");
            // TaskID is appended even when the session has no task id, which produces an empty
            // element.
            if (session.getTaskId() != null) {
                mTaskID.setTextContent(session.getTaskId());
            }
            Element mFormType = document.createElement("FormType");
            mFormType.setTextContent(data.getFormType());
            Element mTitle = document.createElement("Title");
            mTitle.setTextContent(data.getTitle());
            Element mUniqueId = document.createElement("UniqueID");
            mUniqueId.setTextContent("" + session.getUniqueId());
            assessmentForm.appendChild(mFormID);
            assessmentForm.appendChild(mTaskID);
            assessmentForm.appendChild(mFormType);
            assessmentForm.appendChild(mTitle);
            assessmentForm.appendChild(mUniqueId);

            //SuperVisorField
            Element mSuperVisorField = document.createElement("SupervisorDetails");
            SuperVisorFieldGenerator(mSuperVisorField, document, session);

            //Recommendations
            Element mRecommendation = document.createElement("RecommendedInput");
            // Must follow SuperVisorFieldGenerator, which records the assessmentStartTime this
            // section writes.
            RecommendationGenerator(session, mRecommendation, document);

            //AssetItems
            Element mAssetItems = document.createElement("FormAssets");
            // Lists the whole form definition, independent of which answers were given.
            AssetItemsGenerator(mAssetItems, document, data);

            Element mEventSession = document.createElement("AssessmentSession");
            mEventSession.setAttribute("ID", String.valueOf(session.getId()));
            // The stored start time is reparsed with START_TIME_FORMAT and reformatted with
            // TIME_FORMAT. A start time that is missing or cannot be parsed leaves date null, and
            // StartTime is then written empty.
            String wantedStartTime = session.getStartTime();
            DateFormat inputFormat = new SimpleDateFormat(NetworkHelper.START_TIME_FORMAT, Locale.US);
            Date date = null;
            try {
                if (wantedStartTime != null) date = inputFormat.parse(wantedStartTime);
            } catch (ParseException e1) {
                Util.POST_EXCEPTION(e1);
            }
            DateFormat outputFormat = new SimpleDateFormat(NetworkHelper.TIME_FORMAT, Locale.US);
            String outputStartText = date != null ? outputFormat.format(date) : "";
            mEventSession.setAttribute("StartTime", outputStartText);
            DateFormat outputFormatEndTime = new SimpleDateFormat(NetworkHelper.TIME_FORMAT, Locale.US);
            // EndTime is the moment the XML is generated, not a value stored in the session.
            Date currentDate = new Date();
            String outputEndText = outputFormatEndTime.format(currentDate);
            mEventSession.setAttribute("EndTime", outputEndText);
            Log.e("IMAGE-PAths >", "" + AssessmentActivity.sessionImages.size());
            // Writes the answers grouped per asset and adds each written asset id to assetsId.
            AsessmentSessionGenerator(mEventSession, document, session);

            // This append order, not the creation order above, sets the section order in the
            // serialized XML.
            assessmentData.appendChild(assessmentForm);
            assessmentData.appendChild(mSuperVisorField);
            assessmentData.appendChild(mRecommendation);
            assessmentData.appendChild(mAssetItems);
            assessmentData.appendChild(mEventSession);

            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = null;
            DOMSource source = null;
            try {
                // No output properties are set, so the transformer's defaults decide indentation
                // and the XML declaration.
                transformer = transformerFactory.newTransformer();
                source = new DOMSource(document);
                System.out.println(document.toString());
            } catch (TransformerConfigurationException e) {
                Util.POST_EXCEPTION(e);
            }
            StringWriter sw = new StringWriter();
            StreamResult result = new StreamResult(sw);
            try {
                // If transform throws, the catch below skips both the file write and the upload,
                // and finalstring keeps its earlier value.
                transformer.transform(source, result);
                finalstring = sw.getBuffer().toString();
                // writeToFile handles its own IOException, so a failed write still lets the upload
                // start.
                writeToFile(finalstring);
                // execute starts the upload task and returns at once; this method does not wait
                // for the upload to finish.
                new UploadAssessment(context, finalstring, action).execute();
            } catch (Exception e) {
                Util.POST_EXCEPTION(e);
            }
        } catch (ParserConfigurationException anE) {
            Util.POST_EXCEPTION(anE);
        }
        return finalstring;
    }


    /**
     * Writes one AssetItem per distinct category id, in order of first appearance, and nests under
     * it an EventSession for every session with that id. For example, sessions with categories A,
     * B, A give AssetItem A holding eventId 0 and 1, then AssetItem B holding eventId 2. eventId
     * and imageId count across the whole call rather than per asset.
     */
    private void AsessmentSessionGenerator(Element mEvents, Document document, AssessmentSession session) {
        int eventId = 0;
        int imageId = 0;
        ArrayList<EventSessions> mEvent = session.getEventSessions();
        // A null session list leaves the AssessmentSession element with only its attributes.
        if (mEvent != null) {

            for (int assetIndex = 0; assetIndex < mEvent.size(); assetIndex++) {
                EventSessions mEventSessions = mEvent.get(assetIndex);
                if (mEventSessions != null) {
                    // Ids already in assetsId are skipped, including ids recorded by earlier
                    // traversals on this instance.
                    if (!assetsId.contains((mEventSessions.getCategoryItem().getId()))) {

                        // Recorded before the inner loop, so later sessions in the list with this
                        // id are not turned into a second AssetItem.
                        assetsId.add((mEventSessions.getCategoryItem().getId()));
                        Element assetItemElement = document.createElement("AssetItem");
                        // The asset attributes come from the first session seen for this category.
                        assetItemElement.setAttribute("Title", (mEventSessions.getCategoryItem().getAsssetName()));
                        assetItemElement.setAttribute("AssetId", (mEventSessions.getCategoryItem().getAssetId()));
                        assetItemElement.setAttribute("FormID", (mEventSessions.getCategoryItem().getFormID()));
                        assetItemElement.setAttribute("Mandatary", (mEventSessions.getCategoryItem().getIsMandatory()));
                        assetItemElement.setAttribute("PageId", (mEventSessions.getCategoryItem().getPageID()));
                        assetItemElement.setAttribute("Type", (mEventSessions.getCategoryItem().getAssetType()));
                        // eventIndex is also passed as the event id used to match session images.
                        for (int eventIndex = 0; eventIndex < mEvent.size(); eventIndex++) {

                            EventSessions mEventSession = mEvent.get(eventIndex);
                            if (mEventSessions.getCategoryItem().getId() == (mEventSession.getCategoryItem().getId())) {

                                Element mEventSessionElement = document.createElement("EventSession");
                                mEventSessionElement.setAttribute("eventId", String.valueOf(eventId));
                                eventId++;
                                Element mQuestionsElement = document.createElement("Questions");
                                ArrayList<AssetItemQuestion> mQuestions = (ArrayList<AssetItemQuestion>) mEventSession.getFormQuestions();
                                // Every question gets a Question element; one whose selected
                                // option is null is written without an Option child.
                                for (int mIndex = 0; mIndex < mQuestions.size(); mIndex++) {
                                    Element mQuestionElement = document.createElement("Question");
                                    mQuestionElement.setAttribute("Text", mQuestions.get(mIndex).getQuestion());
                                    mQuestionElement.setAttribute("QuestionId", mQuestions.get(mIndex).getQuestionID());
                                    mQuestionElement.setAttribute("QuestionType", mQuestions.get(mIndex).getQuesType());
                                    Option mSelectedOption = mQuestions.get(mIndex).getSelectedOption();
                                    if (mSelectedOption != null) {
                                        // MultiSelect answers hold ids and labels as
                                        // comma-separated strings, which are split on a comma plus
                                        // optional whitespace and paired by position. For example,
                                        // ids "3, 5" and labels "Red,Blue" yield Option 3 with
                                        // value Red and Option 5 with value Blue.
                                        if ("MultiSelect".equals(mQuestions.get(mIndex).getQuesType())) {
                                            if (!mQuestions.get(mIndex).getSelectedOption().getOptionId().isEmpty()) {
                                                List<String> mOptionIdList = Arrays.asList(mQuestions.get(mIndex).getSelectedOption().getOptionId().split(",\\s*"));
                                                List<String> mOptionValueList = Arrays.asList(mQuestions.get(mIndex).getSelectedOption().getOption().split(",\\s*"));
                                                for (int mIndex1 = 0; mIndex1 < mOptionIdList.size(); mIndex1++) {
                                                    Element mOptionElement = document.createElement("Option");
                                                    mOptionElement.setAttribute("Type", mQuestions.get(mIndex).getQuesType());
                                                    mOptionElement.setAttribute("OptionId", mOptionIdList.get(mIndex1));
                                                    if (mOptionValueList.get(mIndex1) != null) {
                                                        mOptionElement.setAttribute("OptionValue", mOptionValueList.get(mIndex1));
                                                    } else {
                                                        mOptionElement.setAttribute("OptionValue", "");
                                                    }
                                                    mOptionElement.setTextContent((mOptionValueList.get(mIndex1)));
                                                    mQuestionElement.appendChild(mOptionElement);
                                                }
                                            } else {
                                                // An empty id string means nothing was chosen; a
                                                // single empty Option is written so the question
                                                // still has an option child.
                                                Element mOptionElement = document.createElement("Option");
                                                mOptionElement.setAttribute("Type", mQuestions.get(mIndex).getQuesType());
                                                mOptionElement.setAttribute("OptionId", "");
                                                mOptionElement.setAttribute("OptionValue", "");
                                                mOptionElement.setTextContent("");
                                                mQuestionElement.appendChild(mOptionElement);
                                            }
                                        } else {
                                            Element mOptionElement = document.createElement("Option");
                                            mOptionElement.setAttribute("Type", mQuestions.get(mIndex).getQuesType());
                                            // Picks the encoding by question type: a list of image
                                            // URLs, a Base64 map snapshot, or the plain option
                                            // value for every other type.
                                            switch (mQuestions.get(mIndex).getQuesType()) {
                                                case "Image":
                                                    mOptionElement.setAttribute("OptionId", mSelectedOption.getOptionId());
                                                    ArrayList<String> images_uri = new ArrayList<>();
                                                    Element images = document.createElement("images");
                                                    // With no uploaded images recorded, the values
                                                    // stored in images_with_key are written unchanged,
                                                    // in the key set's iteration order.
                                                    if (AssessmentActivity.sessionImages.isEmpty()) {
                                                        for (int key : mSelectedOption.getImages_with_key().keySet()) {
                                                            images_uri.add(mSelectedOption.getImages_with_key().get(key));
                                                        }
                                                    } else {
                                                        // Refreshes the option's images_uri from
                                                        // sessionImages before the key map below is read.
                                                        getAWSLinksforImages(eventIndex, mSelectedOption);
                                                        for (int key : mSelectedOption.getImages_with_key().keySet()) {

                                                            if (mSelectedOption.getImages_with_key().get(key).startsWith("https://")) {
                                                                images_uri.add(mSelectedOption.getImages_with_key().get(key));
                                                            } else {
                                                                // Local image: use the uploaded URL recorded for this path
                                                                for (int p = 0; p < AssessmentActivity.sessionImages.size(); p++) {
                                                                    // A path with no matching entry adds nothing, and a
                                                                    // path matching several entries adds each of their
                                                                    // URLs.
                                                                    if (AssessmentActivity.sessionImages.get(p).getImgLocalPath().equals(mSelectedOption.getImages_with_key().get(key))) {
                                                                        images_uri.add(AssessmentActivity.sessionImages.get(p).getImgAWSUrl());
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }

                                                    // imageId keeps counting across questions and
                                                    // events, so every image id within one document is
                                                    // distinct.
                                                    for (int m = 0; m < images_uri.size(); m++) {
                                                        Element image = document.createElement("image");
                                                        image.setAttribute("id", String.valueOf(imageId));
                                                        image.setTextContent(images_uri.get(m));
                                                        images.appendChild(image);
                                                        imageId++;
                                                    }
                                                    mOptionElement.appendChild(images);
                                                    break;
                                                case "map":
                                                    mOptionElement.setAttribute("OptionId", mSelectedOption.getOptionId());
                                                    // Only the first byte array is encoded;
                                                    // Base64.DEFAULT wraps the output with line breaks.
                                                    byte[] byteArray = mSelectedOption.getImagesData().get(0);
                                                    mOptionElement.setTextContent(Base64.encodeToString(byteArray, Base64.DEFAULT));
                                                    break;
                                                default:
                                                    mOptionElement.setAttribute("OptionId", mSelectedOption.getOptionId());
                                                    // A missing value becomes an empty OptionValue
                                                    // attribute, while the text content is set from the
                                                    // value directly.
                                                    if (mSelectedOption.getOption() != null) {
                                                        mOptionElement.setAttribute("OptionValue", mSelectedOption.getOption());
                                                    } else {
                                                        mOptionElement.setAttribute("OptionValue", "");
                                                    }
                                                    mOptionElement.setTextContent((mSelectedOption.getOption()));
                                                    break;
                                            }
                                            mQuestionElement.appendChild(mOptionElement);
                                        }
                                    }
                                    // The Question is appended whether or not an Option was added
                                    // above.
                                    mQuestionsElement.appendChild(mQuestionElement);
                                }
                                mEventSessionElement.appendChild(mQuestionsElement);
                                assetItemElement.appendChild(mEventSessionElement);
                            }
                        }
                        // Each AssetItem has at least one EventSession, because the inner loop
                        // always matches the session that started the group.
                        mEvents.appendChild(assetItemElement);
                    }
                }
            }
        }
    }

    /**
     * Writes the form definition: one AssetItem per form asset, an AssetItemQuestion per question
     * and an AssetOption per option. Each list is copied into a new ArrayList before iteration, so
     * the loops read a snapshot of the model's lists.
     */
    private void AssetItemsGenerator(Element mAssetItems, Document document, AssessmentForm data) {
        ArrayList<AssetItem> mAssets = new ArrayList<>(data.getMformAssets());
        for (int index = 0; index < mAssets.size(); index++) {
            AssetItem asset = mAssets.get(index);
            Element mAssetItem = document.createElement("AssetItem");
            mAssetItem.setAttribute("FormID", asset.getFormID());
            mAssetItem.setAttribute("AssetId", asset.getAssetId());
            mAssetItem.setAttribute("AssetItemName", asset.getAsssetName());
            mAssetItem.setAttribute("Mandatary", asset.getIsMandatory());
            mAssetItem.setAttribute("Type", asset.getAssetType());
            ArrayList<AssetItemQuestion> mQuestions = new ArrayList<>(asset.getQuestions());
            for (int mIndex = 0; mIndex < mQuestions.size(); mIndex++) {
                AssetItemQuestion question = mQuestions.get(mIndex);
                Element mAssetItemQuestion = document.createElement("AssetItemQuestion");
                mAssetItemQuestion.setAttribute("AssetItemQuestionId", question.getQuestionID());
                // AssetItemId comes from the question's own asset reference rather than from the
                // enclosing asset variable.
                mAssetItemQuestion.setAttribute("AssetItemId", question.getAssetItem().getAssetId());
                mAssetItemQuestion.setAttribute("Title", question.getQuesTitle());
                mAssetItemQuestion.setAttribute("Question", question.getQuestion());
                mAssetItemQuestion.setAttribute("QuestionType", question.getQuesType());
                ArrayList<Option> mOptions = new ArrayList<>(question.getOptions());
                for (int mIndex1 = 0; mIndex1 < mOptions.size(); mIndex1++) {
                    Option mOption = mOptions.get(mIndex1);
                    Element mAssetOption = document.createElement("AssetOption");
                    // Type and question id are read through the option's back-reference to its
                    // question, not from the enclosing loop's question.
                    mAssetOption.setAttribute("QuestionType", mOption.getAssetQuestion().getQuesType());
                    mAssetOption.setAttribute("AssetItemQuestionId", mOption.getAssetQuestion().getQuestionID());
                    mAssetOption.setAttribute("AssetQuestionOptionID", mOption.getOptionId());
                    mAssetOption.setAttribute("OptionValue", mOption.getOption());
                    mAssetItemQuestion.appendChild(mAssetOption);
                }
                mAssetItem.appendChild(mAssetItemQuestion);
            }
            mAssetItems.appendChild(mAssetItem);
        }
    }

    /**
     * Writes one Recommendation element from the session's selected recommendation, followed by
     * Notes, StartTime and EndTime. StartTime comes from assessmentStartTime, so it is empty
     * unless SuperVisorFieldGenerator has already seen a "time" field. EndTime comes from the
     * recommendation itself.
     */
    private void RecommendationGenerator(AssessmentSession session, Element mRecommendation, Document document) {
        Element mRecommendationModel = document.createElement("Recommendation");
        mRecommendationModel.setAttribute("Tagid", session.getSelectedRecommendation().getTagID());
        mRecommendationModel.setAttribute("Text", session.getSelectedRecommendation().getText());
        mRecommendationModel.setAttribute("Color", session.getSelectedRecommendation().getColor());
        mRecommendationModel.setAttribute("GroupId", session.getSelectedRecommendation().getGroupID());
        mRecommendation.appendChild(mRecommendationModel);
        Element mNotes = document.createElement("Notes");
        mNotes.setTextContent(session.getSelectedRecommendation().getBriefNote());
        mRecommendation.appendChild(mNotes);
        Element mStartTime = document.createElement("StartTime");
        mStartTime.setTextContent(assessmentStartTime);
        mRecommendation.appendChild(mStartTime);
        Element mEndTime = document.createElement("EndTime");
        mEndTime.setTextContent(session.getSelectedRecommendation().getEndTime());
        mRecommendation.appendChild(mEndTime);
    }

    /**
     * Writes one Field per supervisor detail, with the detail value as its text. Two ids, matched
     * ignoring case, get extra handling: busstop_id gets a newLocation flag from the session, and
     * the value of time becomes assessmentStartTime, with the last one winning if there are
     * several.
     */
    private void SuperVisorFieldGenerator(Element mSuperVisorField, Document document, AssessmentSession session) {
        ArrayList<SupervisorDetails> supervisorDetailsArrayList = new ArrayList<>(session.getSupervisorDetails());
        for (int index = 0; index < supervisorDetailsArrayList.size(); index++) {
            Element mField = document.createElement("Field");
            SupervisorDetails data = supervisorDetailsArrayList.get(index);
            mField.setAttribute("type", data.getDetailId());
            mField.setAttribute("label", data.getDetailName());
            mField.setAttribute("input", data.getDetailType());
            mField.setAttribute("autoPopulate", data.getAutoPopulate());
            if (data.getDetailId().equalsIgnoreCase("busstop_id")) {
                if (session.isLocationNew()) {
                    mField.setAttribute("newLocation", "true");
                } else {
                    mField.setAttribute("newLocation", "false");
                }
            } else if (data.getDetailId().equalsIgnoreCase("time")) {
                assessmentStartTime = data.getDetailValue();
            }
            mField.setTextContent(data.getDetailValue());
            mSuperVisorField.appendChild(mField);
        }
    }

    /**
     * Ensures AssetsBackup/Attachments exists under external storage, then creates a new empty
     * file there. Its name is the prefix "assets", a generated unique part and the suffix ".png".
     */
    private File createImageFile() throws IOException {
        File pictureFile = new File(Environment.getExternalStorageDirectory() + "/AssetsBackup/Attachments/");
        if (!pictureFile.exists()) {
            pictureFile.mkdirs();
        }
        return File.createTempFile("assets", ".png", pictureFile);
    }

    /**
     * Collects the uploaded URLs of session images whose question id matches the option's question
     * and whose event session id equals eventId as text, for example 2 matches "2".
     */
    private void getAWSLinksforImages(int eventId, Option mSelectedOption) {
        ArrayList<String> links = new ArrayList<>();
        for (int d = 0; d < AssessmentActivity.sessionImages.size(); d++) {
            // The stored event session id is compared as text, so it must hold the plain decimal
            // form of the index.
            if (AssessmentActivity.sessionImages.get(d).getImgQuestionId()
                    .equals(mSelectedOption.getAssetQuestion().getQuestionID()) && String.valueOf(eventId).equals(AssessmentActivity.sessionImages.get(d).getEventSessionID())) {
                links.add(AssessmentActivity.sessionImages.get(d).getImgAWSUrl());
            }
        }
        // The option's previous URI list is replaced, with an empty list when nothing matches.
        mSelectedOption.setImages_uri(links);
    }

    /**
     * Walks the sessions in the same per-asset grouping as AsessmentSessionGenerator. For each
     * non-MultiSelect Image question with a selection, it appends one ImagesModel per stored URI
     * to the static sessionImages list, holding the question id and the URI as local path, and
     * returns that same list. It shares assetsId with AsessmentSessionGenerator, so asset ids
     * already written there are skipped, and it uses the document field, which XMLGENERATION
     * assigns.
     */
    private ArrayList<ImagesModel> getAllSessionImagesPath(AssessmentSession session) {
        ArrayList<EventSessions> mEvent = session.getEventSessions();
        EventSessions mEventSessions = null;
        if (mEvent != null) {

            for (int assetIndex = 0; assetIndex < mEvent.size(); assetIndex++) {
                mEventSessions = mEvent.get(assetIndex);
                if (mEventSessions != null) {
                    // As in AsessmentSessionGenerator, each category id is handled once and
                    // recorded before its sessions are read.
                    if (!assetsId.contains((mEventSessions.getCategoryItem().getId()))) {
                        assetsId.add((mEventSessions.getCategoryItem().getId()));
                        for (int eventIndex = 0; eventIndex < mEvent.size(); eventIndex++) {
                            EventSessions mEventSession = mEvent.get(eventIndex);
                            if (mEventSessions.getCategoryItem().getId() == (mEventSession.getCategoryItem().getId())) {
                                ArrayList<AssetItemQuestion> mQuestions = (ArrayList<AssetItemQuestion>) mEventSession.getFormQuestions();
                                for (int mIndex = 0; mIndex < mQuestions.size(); mIndex++) {
                                    Option mSelectedOption = mQuestions.get(mIndex).getSelectedOption();
                                    if (mSelectedOption != null) {
                                        if (!"MultiSelect".equals(mQuestions.get(mIndex).getQuesType())) {
                                            Element mOptionElement = document.createElement("Option");
                                            mOptionElement.setAttribute("Type", mQuestions.get(mIndex).getQuesType());
                                            if ("Image".equals(mQuestions.get(mIndex).getQuesType())) {
                                                ArrayList<String> images_uri = mSelectedOption.getImages_uri();
                                                for (int m = 0; m < images_uri.size(); m++) {
                                                    ImagesModel images = new ImagesModel();
                                                    images.setQuestionId(mQuestions.get(mIndex).getQuestionID());
                                                    images.setImgLocalPath(images_uri.get(m));
                                                    AssessmentActivity.sessionImages.add(images);
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return AssessmentActivity.sessionImages;
    }

    /**
     * Writes the generated XML content to assessment.xml in the 'Download'
     * folder of the external storage.
     *
     * @param mContent the XML text to write
     */
    private void writeToFile(String mContent) {
        try {
            File mPath = new File(Environment.getExternalStorageDirectory() + "/Download");
            if (!mPath.exists()) {
                mPath.mkdirs();
            }
            // The FileWriter is opened without the append flag, so each call replaces the previous
            // assessment.xml.
            File mFile = new File(mPath, "assessment.xml");
            // The try-with-resources block closes the writer even if append throws; that
            // IOException then reaches the outer catch.
            try (FileWriter mWriter = new FileWriter(mFile)) {
                mWriter.append(mContent);
                mWriter.flush();
            }
            System.out.println("XML saved in 'Download' Assessment.xml");
        } catch (IOException e) {
            Util.POST_EXCEPTION(e);
        }
    }
}
