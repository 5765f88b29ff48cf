/*
 * Groups four optional sections of equipment and location reference data: Buildings,
 * LocationTypes, VehicleTypes and Vehicles. Each is read from a child element of the same name. A
 * section missing from the XML leaves its field null, so check each getter's result for null
 * before use.
 */
package pelnerel.busstop.Models.XmlModels.equipmentmodel;

import org.simpleframework.xml.Element;

import java.io.Serializable;

@Element
public class EquipmentLocationMaster implements Serializable {
    /**
     * required = false lets a document omit this section without failing the read; the same holds
     * for the other three.
     */
    @Element(name = "Buildings", required = false)
    private Buildings buildings;


    @Element(name = "LocationTypes", required = false)
    private LocationTypes locationTypes;

    @Element(name = "VehicleTypes", required = false)
    private VehicleTypes vehicleTypes;


    @Element(name = "Vehicles", required = false)
    private Vehicles vehicles;

    public Buildings getBuildings() {
        return buildings;
    }

    public LocationTypes getLocationTypes() {
        return locationTypes;
    }

    public VehicleTypes getVehicleTypes() {
        return vehicleTypes;
    }

    public Vehicles getVehicles() {
        return vehicles;
    }

    public void setBuildings(Buildings buildings) {
        this.buildings = buildings;
    }

    public void setLocationTypes(LocationTypes locationTypes) {
        this.locationTypes = locationTypes;
    }

    public void setVehicleTypes(VehicleTypes vehicleTypes) {
        this.vehicleTypes = vehicleTypes;
    }

    public void setVehicles(Vehicles vehicles) {
        this.vehicles = vehicles;
    }
}
