/*
 * Pairs a file name with a content string for one attachment; it has no XML or database mapping
 * and moves only in memory or by Java serialization.
 */
package pelnerel.busstop.Models.XmlModels;

import java.io.Serializable;

public class TaskAttachments implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Both fields start null, and the setters store any value without checks.
     */
    private String base64String;
    private String fileName;

    public String getBase64String()
    {
        return base64String;
    }

    public String getFileName()
    {
        return fileName;
    }

    public void setBase64String(String base64String)
    {
        this.base64String = base64String;
    }

    public void setFileName(String fileName)
    {
        this.fileName = fileName;
    }
}
