/*
 * Models one question of a downloaded assessment. Its id, type and text come from three required
 * attributes, and its options come from Option child elements. Each option becomes an xOption, so
 * a question holds its options and, through them, their images.
 */
package pelnerel.busstop.Models.XmlModels.AssessmentDownloadModels;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

import java.io.Serializable;
import java.util.List;

/*
<Questions>
    <Question>
        <QuestionId></QuestionId>
        <Text></Text>
        <QuestionType></QuestionType>
        <Option>
            <OptionId></OptionId>
            <Type></Type>
            <OptionValue></OptionValue>
        </Option>
    </Question>
</Questions>
 */
@ElementList
public class xQuestion implements Serializable{
    private static final long serialVersionUID = 1L;
    /**
     * All three attributes are required, so a question element missing any of them makes the read
     * fail.
     */
    @Attribute(name = "QuestionId")
    private String quesId;
    @Attribute(name = "QuestionType")
    private String quesType;
    @Attribute(name = "Text")
    private String qText;


    /**
     * Inline list: Option elements appear directly under the question element, with no wrapper.
     * With none present the list stays null, so getOption may return null.
     */
    @ElementList(entry = "Option", inline = true, required = false)
    private List<xOption> opt;

    public String getQuesId() {
        return quesId;
    }

    public String getQuesType() {
        return quesType;
    }

    public String getqText() {
        return qText;
    }

    public void setQuesId(String quesId) {
        this.quesId = quesId;
    }

    public void setQuesType(String quesType) {
        this.quesType = quesType;
    }

    public void setqText(String qText) {
        this.qText = qText;
    }

    /**
     * These accessors are named for the option list rather than for the field opt.
     */
    public void setOption(List<xOption> opt) {
        this.opt = opt;
    }

    public List<xOption> getOption() {
        return opt;
    }
}
