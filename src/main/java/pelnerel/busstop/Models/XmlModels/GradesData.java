/*
 * Root object for a GradesData XML document that holds only a recommendation and the work order
 * types; unknown elements are ignored because strict is false.
 */
package pelnerel.busstop.Models.XmlModels;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.Root;

import java.io.Serializable;

@Root(name = "GradesData", strict = false)
public class GradesData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Both elements are required by default, so reading fails if either one is absent.
     */
    @Element(name = "Recommendation")
    private Recommendation recommendation;


    @Element(name = "WorkOrderTypes")
    private WorkOrderTypes workOrderTypes;

    public Recommendation getRecommendation()
    {
        return recommendation;
    }

    public WorkOrderTypes getWorkOrderTypes()
    {
        return workOrderTypes;
    }

    public void setRecommendation(Recommendation recommendation)
    {
        this.recommendation = recommendation;
    }

    public void setWorkOrderTypes(WorkOrderTypes workOrderTypes)
    {
        this.workOrderTypes = workOrderTypes;
    }
}
