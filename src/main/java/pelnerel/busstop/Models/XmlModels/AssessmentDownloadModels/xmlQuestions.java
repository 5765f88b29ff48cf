/*
 * Root model for a Questions document. It collects each Question child element into a list of
 * xQuestion.
 */
package pelnerel.busstop.Models.XmlModels.AssessmentDownloadModels;

import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Element;

import java.io.Serializable;
import java.util.List;

@Element(name = "Questions")
public class xmlQuestions implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * Inline list with no wrapper element. If there are no Question children the list stays null,
     * so getQuestions may return null.
     */
    @ElementList(entry = "Question", inline = true, required = false)
    private List<xQuestion> questions;

    public List<xQuestion> getQuestions() {
        return questions;
    }

    public void setQuestions(List<xQuestion> questions) {
        this.questions = questions;
    }
}
