/*
 * Plain holder for one image tied to a question and an event session, keeping both its local file
 * path and a remote URL. It carries no XML or database annotations, so it moves only in memory or
 * by Java serialization.
 */
package pelnerel.busstop.Models.XmlModels;

import java.io.Serializable;

public class ImagesModel implements Serializable
{
    private String imgQuestionId, imgLocalPath, imgAWSUrl, eventSessionID;

    public ImagesModel()
    {

    }

    public String getEventSessionID()
    {
        return eventSessionID;
    }

    public String getImgAWSUrl()
    {
        return imgAWSUrl;
    }

    public String getImgLocalPath()
    {
        return imgLocalPath;
    }

    public String getImgQuestionId()
    {
        return imgQuestionId;
    }

    public void setEventSessionID(String eventSessionID)
    {
        this.eventSessionID = eventSessionID;
    }

    public void setImgAWSUrl(String imgAWSUrl)
    {
        this.imgAWSUrl = imgAWSUrl;
    }

    public void setImgLocalPath(String imgLocalPath)
    {
        this.imgLocalPath = imgLocalPath;
    }

    public void setImgQuestionId(String imgQuestionId)
    {
        this.imgQuestionId = imgQuestionId;
    }

    /**
     * Has the same effect as setImgQuestionId, since both write the question id field.
     */
    public void setQuestionId(String pQuestionId)
    {
        this.imgQuestionId = pQuestionId;
    }
}
