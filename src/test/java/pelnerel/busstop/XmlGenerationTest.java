/*
 * Checks the AssessmentData XML that XMLGENRATION writes for a stored form and an in-memory
 * session. Each test builds a session, adds records made by record(), passes both to generate(),
 * parses the returned string into a DOM and reads elements and attributes in document order. The
 * generator reads the static AssessmentActivity.sessionImages list, so the image test clears or
 * fills that list before each generate() call. newSession comes from AssessmentFixture.
 */
package pelnerel.busstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.util.ArrayList;
import java.util.List;

import pelnerel.busstop.Models.XmlModels.AssessmentSession;
import pelnerel.busstop.Models.XmlModels.AssetItem;
import pelnerel.busstop.Models.XmlModels.AssetItemQuestion;
import pelnerel.busstop.Models.XmlModels.EventSessions;
import pelnerel.busstop.Models.XmlModels.ImagesModel;
import pelnerel.busstop.Models.XmlModels.Option;
import pelnerel.busstop.Models.XmlModels.Recommendation;
import pelnerel.busstop.utilities.DatabaseManager;
import pelnerel.busstop.utilities.VirtualDb;
import pelnerel.busstop.utilities.XMLGENRATION;

/** The AssessmentData document XMLGENRATION builds from form 12 and a session. */
@RunWith(RobolectricTestRunner.class)
public class XmlGenerationTest extends AssessmentFixture {

    /** A record of the asset with these answers, by question position: "id=text", or an Option. */
    private static EventSessions record(int asset, Object... answers) {
        // asset is an index into VirtualDb.allAssetItems. Each answer is matched by position to
        // that asset's questions, so more answers than questions throws IndexOutOfBoundsException.
        AssetItem item = VirtualDb.allAssetItems.get(asset);
        EventSessions record = new EventSessions();
        record.setCategoryItem(item);
        ArrayList<AssetItemQuestion> questions = VirtualDb.getQuestionByAsset(item);
        for (int i = 0; i < answers.length; i++) {
            // A fresh question copies the stored question's id, text and type, so the selected
            // option is attached to this copy rather than to the VirtualDb object.
            AssetItemQuestion question = new AssetItemQuestion();
            question.setQuestionID(questions.get(i).getQuestionID());
            question.setQuestion(questions.get(i).getQuestion());
            question.setQuesType(questions.get(i).getQuesType());
            // An Option argument, such as one from images(), is used as given. A String gets a new
            // Option, and any other type gets a new Option with no id or text.
            Option option = answers[i] instanceof Option ? (Option) answers[i] : new Option();
            if (answers[i] instanceof String) {
                // The limit of 2 keeps every later '=' in the text. "7, 9=Graffiti, Loose bolts"
                // gives id "7, 9" and text "Graffiti, Loose bolts", and "=" gives two empty
                // strings. A string with no '=' throws at the next line.
                option.setOptionId(((String) answers[i]).split("=", 2)[0]);
                option.setOption(((String) answers[i]).split("=", 2)[1]);
            }
            option.setAssetQuestion(question);
            question.setSelectedOption(option);
            record.getFormQuestions().add(question);
        }
        return record;
    }

    private static Option images(String... paths) {
        Option option = new Option();
        option.setOptionId("6");
        // Paths are keyed 0, 1, … by argument position, and every image option gets the same
        // option id.
        for (int i = 0; i < paths.length; i++) option.getImages_with_key().put(i, paths[i]);
        return option;
    }

    private static ImagesModel uploaded(String path, String url, int record) {
        ImagesModel image = new ImagesModel();
        image.setImgQuestionId("Q3");
        // The event session is named by the decimal record number, so uploaded(path, url, 1)
        // belongs to the second record added.
        image.setEventSessionID(String.valueOf(record));
        image.setImgLocalPath(path);
        image.setImgAWSUrl(url);
        return image;
    }

    private Document generate(AssessmentSession session) throws Exception {
        // A set-up Activity serves as the generator's context.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        String xml = new XMLGENRATION(host, "").XMLGENERATION(DatabaseManager.getInstance().getHelper().getAssessmentForm(session.getFormId()), session);
        FieldLogin.settle();
        return AssessmentActivityTest.parse(xml);
    }

    private static List<String> texts(NodeList nodes) {
        List<String> texts = new ArrayList<>();
        // Text content is collected in document order, and empty elements add "".
        for (int i = 0; i < nodes.getLength(); i++) texts.add(nodes.item(i).getTextContent());
        return texts;
    }

    @Test
    public void documentCarriesTheFormHeaderRecommendationAndRecordsGroupedByAsset() throws Exception {
        // The null task and unique ids and the new-location flag feed the header Field checks
        // below.
        AssessmentSession session = newSession("BS009");
        session.setTaskId(null);
        session.setUniqueId(null);
        session.setLocationNew(true);
        session.setStartTime("2024-03-05 02:07:09 PM");
        Recommendation recommendation = new Recommendation();
        recommendation.setTagID("3");
        recommendation.setText("Replace");
        recommendation.setColor("#C62828");
        recommendation.setGroupID("1");
        recommendation.setBriefNote("Roof gone");
        recommendation.setEndTime("02:40 PM");
        session.setSelectedRecommendation(recommendation);
        // The records alternate between assets 0 and 1. The output groups them by asset and
        // numbers events in output order: asset 0 gets eventId 0 and 1, and asset 1 gets 2 and 3.
        session.getEventSessions().add(record(0, "1=Good"));
        session.getEventSessions().add(record(1, "7, 9=Graffiti, Loose bolts"));
        session.getEventSessions().add(record(0, "3=Poor"));
        session.getEventSessions().add(record(1, "="));

        Document xml = generate(session);
        Element form = (Element) xml.getElementsByTagName("AssessmentForm").item(0);
        assertEquals("1.0", form.getAttribute("version"));
        assertEquals(VirtualDb.assessmentForm.getDate(), form.getAttribute("dateModified"));
        assertEquals("1.0 1", form.getAttribute("appVersion"));
        // The last child's text is the literal "null", so a null header value is written as the
        // word.
        assertEquals(List.of("12", "", "collection", "Bus Stop Survey", "null"), texts(form.getChildNodes()));
        Element location = (Element) xml.getElementsByTagName("Field").item(0);
        assertEquals("busstop_id", location.getAttribute("type"));
        assertEquals("true", location.getAttribute("newLocation"));
        assertEquals("BS009", location.getTextContent());
        // Only the first Field carries newLocation. The second has no attribute at all, not
        // "false".
        assertFalse(((Element) xml.getElementsByTagName("Field").item(1)).hasAttribute("newLocation"));
        Element recommended = (Element) xml.getElementsByTagName("Recommendation").item(0);
        assertEquals("3", recommended.getAttribute("Tagid"));
        // subList(1, 4) skips the Recommendation element itself and takes the next three
        // descendants of its parent. The middle value is not set in this test.
        assertEquals(List.of("Roof gone", "10:30 AM", "02:40 PM"), texts(((Element) recommended.getParentNode()).getElementsByTagName("*")).subList(1, 4));
        assertEquals(3, xml.getElementsByTagName("FormAssets").item(0).getChildNodes().getLength());

        Element assessed = (Element) xml.getElementsByTagName("AssessmentSession").item(0);
        // The 12-hour start time is rewritten in 24-hour form with the same date: 02:07:09 PM
        // becomes 14:07:09.
        assertEquals("2024-03-05 14:07:09", assessed.getAttribute("StartTime"));
        // EndTime is taken when the document is built, so only its pattern is checked.
        assertTrue(assessed.getAttribute("EndTime").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
        NodeList assets = assessed.getChildNodes();
        assertEquals(2, assets.getLength());
        Element shelter = (Element) assets.item(0);
        assertEquals("A1", shelter.getAttribute("AssetId"));
        assertEquals("1", shelter.getAttribute("PageId"));
        NodeList events = shelter.getElementsByTagName("EventSession");
        assertEquals(List.of("0", "1"), List.of(((Element) events.item(0)).getAttribute("eventId"), ((Element) events.item(1)).getAttribute("eventId")));
        assertEquals(List.of("Good", "Poor"), texts(shelter.getElementsByTagName("Option")));
        Element bench = (Element) assets.item(1);
        assertEquals("2", ((Element) bench.getElementsByTagName("EventSession").item(0)).getAttribute("eventId"));
        NodeList damage = bench.getElementsByTagName("Option");
        assertEquals(3, damage.getLength());
        // The "7, 9" answer splits into two options, pairing ids and texts by position. The "="
        // record still yields one option with empty id and value.
        String[][] expected = {{"7", "Graffiti"}, {"9", "Loose bolts"}, {"", ""}};
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], ((Element) damage.item(i)).getAttribute("OptionId"));
            assertEquals(expected[i][1], ((Element) damage.item(i)).getAttribute("OptionValue"));
        }
    }

    @Test
    public void imagePathsAreSwappedForTheirUploadedUrlsOnlyOnceImagesWereUploaded() throws Exception {
        AssessmentSession session = newSession("BS002");
        session.setSelectedRecommendation(new Recommendation());
        // A value that is already a remote URL is written as it is in both runs.
        String kept = "https://s3.amazonaws.com/asset-images/ACME/old.jpg";
        session.getEventSessions().add(record(0, "1=Good", "4=Yes", images("/pictures/a.jpg", kept)));
        session.getEventSessions().add(record(0, "1=Good", "4=Yes", images("/pictures/b.jpg", "/pictures/lost.jpg")));

        // The list is static and outlives a test, so it is emptied to get the no-upload case.
        AssessmentActivity.sessionImages.clear();
        // With no uploads recorded, every stored path is written unchanged, all four in record
        // order.
        assertEquals(List.of("/pictures/a.jpg", kept, "/pictures/b.jpg", "/pictures/lost.jpg"), texts(generate(session).getElementsByTagName("image")));

        // Uploads are matched to image values by local path, here with record numbers 0 and 1.
        AssessmentActivity.sessionImages.add(uploaded("/pictures/a.jpg", "https://s3.amazonaws.com/asset-images/ACME/a.jpg", 0));
        AssessmentActivity.sessionImages.add(uploaded("/pictures/b.jpg", "https://s3.amazonaws.com/asset-images/ACME/b.jpg", 1));
        NodeList images = generate(session).getElementsByTagName("image");
        // Once uploads exist, a local path with no upload entry ("/pictures/lost.jpg") is left
        // out, so three images remain.
        assertEquals(List.of("https://s3.amazonaws.com/asset-images/ACME/a.jpg", kept, "https://s3.amazonaws.com/asset-images/ACME/b.jpg"), texts(images));
        // Image ids are renumbered 0, 1, 2 across the whole document, not per record.
        for (int i = 0; i < images.getLength(); i++) assertEquals(String.valueOf(i), ((Element) images.item(i)).getAttribute("id"));
    }

    @Test
    public void aStartTimeMissingOrInAnotherFormatIsWrittenEmpty() throws Exception {
        AssessmentSession session = newSession("BS002");
        session.setSelectedRecommendation(new Recommendation());
        // Neither a null nor a 24-hour string matches the 12-hour AM/PM form, and both give an
        // empty StartTime.
        for (String startTime : new String[]{null, "2024-03-05 14:07:09"}) {
            session.setStartTime(startTime);
            assertEquals("", ((Element) generate(session).getElementsByTagName("AssessmentSession").item(0)).getAttribute("StartTime"));
        }
    }
}
