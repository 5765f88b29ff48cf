/*
 * Checks three private helpers of QuestionFormBuilder by reflection, on plain model objects under
 * Robolectric: how a MultiSelect answer joins the ticked options, how image views fold their
 * tagged options into one answer, and how a form question is matched to its saved copy. Each
 * helper is reached through call, which finds a declared method by name and one parameter type and
 * invokes it on the shared builder. The MultiSelect test first sets the builder's private
 * draftQuestion, because buildMultiSelectAnswer writes its answer into that question.
 */
package pelnerel.busstop.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import pelnerel.busstop.Models.XmlModels.AssetItemQuestion;
import pelnerel.busstop.Models.XmlModels.EventSessions;
import pelnerel.busstop.Models.XmlModels.Option;

/** The rules QuestionFormBuilder turns answers by: MultiSelect joins, image folding, finding a saved answer. */
@RunWith(RobolectricTestRunner.class)
public class QuestionFormBuilderTest {

    /**
     * Application context from Robolectric, needed only to construct the views in the image test.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final QuestionFormBuilder builder = new QuestionFormBuilder();

    /**
     * getDeclaredMethod needs the exact declared parameter type, so callers pass List for
     * buildMultiSelectAnswer and ArrayList for buildImageOption; an exception from the helper
     * arrives wrapped in InvocationTargetException.
     */
    private Object call(String name, Class<?> type, Object argument) throws Exception {
        Method method = QuestionFormBuilder.class.getDeclaredMethod(name, type);
        method.setAccessible(true);
        return method.invoke(builder, argument);
    }

    private static AssetItemQuestion question(String id) {
        AssetItemQuestion question = new AssetItemQuestion();
        question.setQuestionID(id);
        return question;
    }

    /**
     * isSelected is an int flag: the tests pass 1 for a ticked option and 0 for an unticked one.
     */
    private static Option option(String id, String text, int selected, AssetItemQuestion question) {
        Option option = new Option();
        option.setOptionId(id);
        option.setOption(text);
        option.setIsSelected(selected);
        option.setAssetQuestion(question);
        return option;
    }

    @Test
    public void multiSelectJoinsTheSelectedIdsAndValuesInListOrderOrLeavesThemEmpty() throws Exception {
        AssetItemQuestion draft = question("Q4");
        // buildMultiSelectAnswer answers the question held in this private field, so the field is
        // set before the first call.
        Field field = QuestionFormBuilder.class.getDeclaredField("draftQuestion");
        field.setAccessible(true);
        field.set(builder, draft);

        // Options 7 and 9 are ticked and 8 is not, so ids join as "7, 9" and texts as "Graffiti,
        // Loose bolts": comma and space between them, in list order.
        call("buildMultiSelectAnswer", List.class, List.of(option("7", "Graffiti", 1, draft), option("8", "Broken slat", 0, draft), option("9", "Loose bolts", 1, draft)));
        assertEquals("7, 9", draft.getSelectedOption().getOptionId());
        assertEquals("Graffiti, Loose bolts", draft.getSelectedOption().getOption());

        // With nothing ticked both joined strings are empty rather than null, and the earlier
        // answer is replaced, not added to.
        call("buildMultiSelectAnswer", List.class, List.of(option("7", "Graffiti", 0, draft)));
        assertEquals("", draft.getSelectedOption().getOptionId());
        assertEquals("", draft.getSelectedOption().getOption());
    }

    @Test
    public void imageOptionFoldsEveryTaggedImageByItsViewIdAndIgnoresTheRest() throws Exception {
        AssetItemQuestion photo = question("Q3");
        ArrayList<View> views = new ArrayList<>();
        // An empty view list gives null, not an empty Option.
        assertNull(call("buildImageOption", ArrayList.class, views));

        Option saved = option("6", "", 0, photo);
        saved.getImages_with_key().put(0, "/pictures/a.jpg");
        Option taken = option("6", "", 0, photo);
        taken.getImages_with_key().put(1, "/pictures/b.jpg");
        taken.getImages_uri().add("/pictures/b.jpg");
        // Each row is a view id and its tag: id 0 carries the saved option, id 7 has no tag, and
        // id 1 carries the newly taken one. The untagged view and the trailing TextView must both
        // be skipped.
        for (Object[] image : new Object[][]{{0, saved}, {7, null}, {1, taken}}) {
            ImageView view = new ImageView(context);
            view.setId((Integer) image[0]);
            view.setTag(image[1]);
            views.add(view);
        }
        views.add(new TextView(context));

        Option answer = (Option) call("buildImageOption", ArrayList.class, views);
        // Only the two tagged images are kept, under keys 0 and 1, which are both their view ids
        // and their keys in the tagged options.
        assertEquals(Map.of(0, "/pictures/a.jpg", 1, "/pictures/b.jpg"), answer.getImages_with_key());
        assertEquals("6", answer.getOptionId());
        assertEquals("Q3", answer.getQuestionId());
        assertSame(photo, answer.getAssetQuestion());
        // The URI list is the same object as the last tagged option's list (checked by identity),
        // not a merged copy.
        assertSame(taken.getImages_uri(), answer.getImages_uri());
    }

    @Test
    public void savedQuestionIsFoundByIdWhateverItsCase() throws Exception {
        // findSavedQuestion is private and takes the form question and the saved session record.
        Method find = QuestionFormBuilder.class.getDeclaredMethod("findSavedQuestion", AssetItemQuestion.class, EventSessions.class);
        find.setAccessible(true);
        EventSessions record = new EventSessions();
        AssetItemQuestion saved = question("q2");
        record.setFormQuestions(new ArrayList<>(List.of(question("Q1"), saved)));

        // Saved id "q2" matches the asked "Q2", so ids are compared ignoring case. An unknown id
        // or a null record gives null instead of throwing.
        assertSame(saved, find.invoke(builder, question("Q2"), record));
        assertNull(find.invoke(builder, question("Q5"), record));
        assertNull(find.invoke(builder, question("Q2"), null));
    }
}
