/*
 * Root object for a FormData XML document, read with Simple XML; unknown elements are skipped
 * because strict is false. It gathers assessment forms, an optional equipment location master, and
 * the location details, recommendation and work order type sections, each bound to a field through
 * its annotation. The getters and setters read and write those fields directly, with no checks.
 */
package pelnerel.busstop.Models.XmlModels;

import org.simpleframework.xml.Element;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

import java.io.Serializable;
import java.util.List;

import pelnerel.busstop.Models.XmlModels.equipmentmodel.EquipmentLocationMaster;

@Root(name = "FormData", strict = false)
public class FormData implements Serializable
{
    private static final long serialVersionUID = 1L;

    /**
     * Inline list: each AssessmentForm element sits directly under FormData with no wrapping
     * element; when none appear the field stays null, so callers must check before iterating.
     */
    @ElementList(inline = true, entry = "AssessmentForm", required = false)
    private List<AssessmentForm> assessmentForms;

    @Element(name = "EquipmentLocationMaster", required = false)
    private EquipmentLocationMaster equipmentLocationMaster;

    /**
     * Required by default, so a document without LocationDetails, Recommendation or WorkOrderTypes
     * fails to deserialize, unlike the two optional members above.
     */
    @Element(name = "LocationDetails")
    private LocationDetails locationDetails;

    @Element(name = "Recommendation")
    private Recommendation recommendation;

    @Element(name = "WorkOrderTypes")
    private WorkOrderTypes workOrderTypes;

    public List<AssessmentForm> getAssessmentForms()
    {
        return assessmentForms;
    }

    public EquipmentLocationMaster getEquipmentLocationMaster()
    {
        return equipmentLocationMaster;
    }

    public LocationDetails getLocationDetails()
    {
        return locationDetails;
    }

    public Recommendation getRecommendation()
    {
        return recommendation;
    }

    public WorkOrderTypes getWorkOrderTypes()
    {
        return workOrderTypes;
    }

    public void setAssessmentForms(List<AssessmentForm> assessmentForms)
    {
        this.assessmentForms = assessmentForms;
    }

    public void setEquipmentLocationMaster(
            EquipmentLocationMaster equipmentLocationMaster)
    {
        this.equipmentLocationMaster = equipmentLocationMaster;
    }

    public void setLocationDetails(LocationDetails locationDetails)
    {
        this.locationDetails = locationDetails;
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
