package pelnerel.busstop.Models.XmlModels;

import i.b.a.d_2;
import i.b.a.o;

import java.io.Serializable;

/**
 * Lenient root for the grades payload; unknown elements are skipped.
 */
@o(name = "GradesData", strict = false)
public class GradesData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Both elements below carry no required flag, so each must be present in the payload.
     */
    @d_2(name = "Recommendation")
    private Recommendation recommendation;


    @d_2(name = "WorkOrderTypes")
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
