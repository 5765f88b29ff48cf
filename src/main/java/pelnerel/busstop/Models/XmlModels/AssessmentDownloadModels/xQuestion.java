package pelnerel.busstop.Models.XmlModels.AssessmentDownloadModels;

import i.b.a.XmlElement;
import i.b.a.XmlNode;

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
@XmlNode
public class xQuestion implements Serializable{
    private static final long serialVersionUID = 1L;
    @XmlElement(name = "QuestionId")
    private String quesId;
    @XmlElement(name = "QuestionType")
    private String quesType;
    @XmlElement(name = "Text")
    private String qText;


    /**
     * Inline: as in the sample above, each Option element sits directly inside Question with no
     * wrapping list element. Optional and uninitialised, so null is possible.
     */
    @XmlNode(entry = "Option", inline = true, required = false)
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
     * The accessors are named Option although the field is opt; keep the pair in step when
     * renaming.
     */
    public void setOption(List<xOption> opt) {
        this.opt = opt;
    }

    public List<xOption> getOption() {
        return opt;
    }
}
