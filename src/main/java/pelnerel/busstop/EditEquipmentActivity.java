/*
 * Lets the user move one piece of equipment to a new location, or mark it disposed, and then
 * reports the change to a SOAP service and to the local database. The current location arrives as
 * a Locations extra and is used to preselect a chain of spinners. The location type spinner calls
 * populateSubSpinner, which loads either vehicle types or building subtypes from the local DAO.
 * Picking one of those fills the location spinner with vehicles or building locations. Every
 * listener writes ids and names into one shared EditEquipmentModel, and the selectionDone flag
 * limits preselection to the first pass. Submit validates the form and runs an AsyncTask that
 * calls UpdateEquipmentLocation. On "Success" it updates the local row and returns the new names
 * as result extras.
 */
package pelnerel.busstop;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.busstop.manage.R;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ksoap2.serialization.PropertyInfo;

import pelnerel.busstop.Models.XmlModels.Building;
import pelnerel.busstop.Models.XmlModels.LocationType;
import pelnerel.busstop.Models.XmlModels.Locations;
import pelnerel.busstop.Models.XmlModels.Vehicle;
import pelnerel.busstop.Models.XmlModels.VehicleType;
import pelnerel.busstop.utilities.DatabaseManager;
import pelnerel.busstop.utilities.SoapHandler;
import pelnerel.busstop.utilities.Util;

public class EditEquipmentActivity extends AppCompatActivity {

    Spinner locationTypeSpinner, locationSubTypeSpinner, locationSpinner;
    Button submitButton, cancelButton;
    /**
     * Holds the ids and names that the spinner listeners choose, and that submitUpdate sends. The
     * ids start as "" and are reset to "0" when a choice is cleared or the placeholder is picked.
     */
    EditEquipmentModel model;
    EditText commentEditText;

    ArrayList<LocationType> locationTypes;
    ArrayAdapter<LocationType> locationTypeAdapter;
    ArrayList<VehicleType> vehicleTypes;
    ArrayAdapter<VehicleType> vehicleTypeAdapter;
    private LocationType selectedLocationType;
    ArrayList<Vehicle> vehicles;
    ArrayList<Building> buildings, buildingSubTypes;
    TextView equipmentText;
    ArrayAdapter<Building> buildingAdapter;

    TextView textLocationSubType, locationText;

    RelativeLayout subTypeSpinnerLayout, locationLayout;
    /**
     * The equipment's current location, read from the KEY_EQUIPMENT_LOCATION extra. Its type,
     * subtype and location names are matched against the loaded lists only while selectionDone is
     * false.
     */
    Locations equipmentLocation;

    private NetworkHelper connection;

    CheckBoxWithPaddingFix disposeCheckBox;
    SharedPreferences preferences;
    ProgressDialog progressDialog;

    /**
     * Stays false until a real subtype has been picked, or "Rolling Stocks" has been chosen. While
     * it is false, the load methods record the index of the current value and the spinners jump to
     * it. After that, rebuilt spinners keep their default position so the user's choices are not
     * overwritten.
     */
    boolean selectionDone = false;
    /**
     * Indexes found by the load methods while preselecting. They stay 0 when nothing matches,
     * which for the subtype and location lists is the "-Select-" placeholder.
     */
    int locationTypeSelection = 0, subTypeSelection = 0, locationSelection = 0;

    /**
     * Used for a type that has no subtype or location. Clearing the adapters empties both
     * spinners. Resetting the model ids to "0" and names to "" stops a subtype or location from an
     * earlier type being sent.
     */
    public void hideAndClearSelection() {
        textLocationSubType.setVisibility(View.GONE);
        locationText.setVisibility(View.GONE);
        subTypeSpinnerLayout.setVisibility(View.GONE);
        locationLayout.setVisibility(View.GONE);

        locationSubTypeSpinner.setAdapter(null);
        locationSpinner.setAdapter(null);

        model.setLocationSubTypeId("0");
        model.setLocationSubTypeName("");
        model.setLocationId("0");
        model.setLocationName("");
    }

    public void showSubFields() {
        textLocationSubType.setVisibility(View.VISIBLE);
        locationText.setVisibility(View.VISIBLE);
        subTypeSpinnerLayout.setVisibility(View.VISIBLE);
        locationLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Loads every location type with no placeholder, so index 0 is a real type. The current type
     * is found by exact, case-sensitive name match. Exceptions are passed to Util.POST_EXCEPTION,
     * and locationTypes keeps whatever value it had before.
     */
    public void loadLocationTypes() {
        try {
            locationTypes = (ArrayList<LocationType>) DatabaseManager.getInstance().getHelper().getDao(LocationType.class).queryForAll();
            if (!selectionDone) {
                for (int i = 0; i < locationTypes.size(); i++) {
                    LocationType locationType = locationTypes.get(i);
                    if (locationType.getName().equals(equipmentLocation.getLocationType())) {
                        locationTypeSelection = i;
                        break;
                    }
                }
            }
            if (locationTypes == null) {
                Toast.makeText(EditEquipmentActivity.this, "Please update the data from settings.", Toast.LENGTH_LONG).show();
            } else if (locationTypes.size() == 0) {
                Toast.makeText(EditEquipmentActivity.this, "Please update the data from settings.", Toast.LENGTH_LONG).show();
            }
        } catch (Exception ex) {
            Util.POST_EXCEPTION(ex);
        }
    }

    /**
     * Rows with IsBuilding false and BuildingId equal to the chosen building are the locations
     * inside that building. The "-Select-" row is inserted at index 0, so real rows shift up by
     * one. Matching uses toString() and ignores case. For example, if the current location is
     * "room 5" and the entry at index 3 prints as "Room 5", locationSelection becomes 3.
     */
    public void loadBuildingLocations(Building building) {
        try {
            Map<String, Object> criteria = new HashMap<>();
            criteria.put("IsBuilding", false);
            criteria.put("BuildingId", building.getId());
            buildings = (ArrayList<Building>) DatabaseManager.getInstance().getHelper().getDao(Building.class).queryForFieldValues(criteria);
            Building fakeBuilding = new Building();
            fakeBuilding.setName("-Select-");
            fakeBuilding.setBuilding(true);
            buildings.add(0, fakeBuilding);
            if (!selectionDone) {
                for (int i = 0; i < buildings.size(); i++) {
                    if (buildings.get(i).toString().toLowerCase().equals(equipmentLocation.getLocation().toLowerCase())) {
                        locationSelection = i;
                        break;
                    }
                }
            }
        } catch (SQLException ex) {
            Util.POST_EXCEPTION(ex);
        }
    }

    public void loadBuildingSubTypes() {
        try {
            // Rows flagged IsBuilding true act as the subtypes of the "Building" location type.
            // Real rows shift to index 1 and up once the placeholder is inserted below.
            buildingSubTypes = (ArrayList<Building>) DatabaseManager.getInstance().getHelper().getDao(Building.class).queryForEq("IsBuilding", true);
            Building fakeBuilding = new Building();
            fakeBuilding.setName("-Select-");
            fakeBuilding.setBuilding(true);
            buildingSubTypes.add(0, fakeBuilding);
            if (!selectionDone) {
                for (int i = 0; i < buildingSubTypes.size(); i++) {
                    Building building = buildingSubTypes.get(i);
                    // Exact, case-sensitive match against the current subtype name. With no match,
                    // subTypeSelection stays 0 (the placeholder).
                    if (building.getName().equals(equipmentLocation.getLocationSubType())) {
                        subTypeSelection = i;
                        break;
                    }
                }
            }
        } catch (SQLException ex) {
            Util.POST_EXCEPTION(ex);
        }
    }

    /**
     * Lists the vehicles of the chosen vehicle type, with a "-Select-" placeholder at index 0. The
     * vehicle name is matched exactly against the current location. The result goes into
     * locationSelection, the same field the building path uses.
     */
    public void loadVehicles(VehicleType vehicleType) {
        try {
            vehicles = (ArrayList<Vehicle>) DatabaseManager.getInstance().getHelper().getDao(Vehicle.class).queryForEq("VehicleTypeId", vehicleType.getId());
            Vehicle fakeVehicle = new Vehicle();
            fakeVehicle.setName("-Select-");
            vehicles.add(0, fakeVehicle);
            if (!selectionDone) {
                for (int i = 0; i < vehicles.size(); i++) {
                    if (vehicles.get(i).getName().equals(equipmentLocation.getLocation())) {
                        locationSelection = i;
                        break;
                    }
                }
            }
        } catch (SQLException ex) {
            Util.POST_EXCEPTION(ex);
        }
    }

    /**
     * Loads every vehicle type, with a placeholder at index 0. The current subtype name is matched
     * into subTypeSelection.
     */
    public void loadVehicleTypes() {
        try {
            vehicleTypes = (ArrayList<VehicleType>) DatabaseManager.getInstance().getHelper().getDao(VehicleType.class).queryForAll();
            VehicleType fakeVehicle = new VehicleType();
            fakeVehicle.setName("-Select-");
            vehicleTypes.add(0, fakeVehicle);
            if (!selectionDone) {
                for (int i = 0; i < vehicleTypes.size(); i++) {
                    if (vehicleTypes.get(i).getName().equals(equipmentLocation.getLocationSubType())) {
                        subTypeSelection = i;
                        break;
                    }
                }
            }
        } catch (SQLException ex) {
            Util.POST_EXCEPTION(ex);
        }
    }

    /**
     * Size classes LARGE and XLARGE count as tablet.
     */
    public boolean isTablet(Context context) {
        // screenLayout packs several fields. Masking with SCREENLAYOUT_SIZE_MASK keeps only the
        // size class, so the equality tests ignore the other bits.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Sends the chosen location to the server off the UI thread. doInBackground copies the values
     * to send into the task's own fields. onPostExecute then uses those same copied names both for
     * the local update and for the result intent.
     */
    public void submitUpdate() {
        new AsyncTask<Void, Void, Boolean>() {
            // Set only when the background work throws. A non-success reply leaves it null, and
            // the error toast then falls back to generic text.
            Exception exception;
            String locationTypeId, locationSubTypeId, locationId, locationTypeName, locationSubTypeName, locationName;


            @Override
            protected Boolean doInBackground(Void... objects) {
                Boolean isComplete = false;
                try {
                    // Disposal ignores whatever the spinners hold and sends "0" for every id. The
                    // names are also "0", so the local row and the result extras get "0" as well.
                    if (disposeCheckBox.isChecked()) {
                        locationId = "0";
                        locationTypeId = "0";
                        locationSubTypeId = "0";

                        locationName = "0";
                        locationTypeName = "0";
                        locationSubTypeName = "0";
                    } else {
                        locationId = model.getLocationId();
                        locationTypeId = model.getLocationTypeId();
                        locationSubTypeId = model.getLocationSubTypeId();

                        locationName = model.getLocationName();
                        locationTypeName = model.getLocationTypeName();
                        locationSubTypeName = model.getLocationSubTypeName();
                    }
                    // Loading parameters
                    List<PropertyInfo> paramList = new ArrayList<>();
                    PropertyInfo equipmentParam = new PropertyInfo();
                    equipmentParam.setName("equipmentCode");
                    equipmentParam.setValue(model.getEquipmentId());
                    paramList.add(equipmentParam);

                    PropertyInfo typeParam = new PropertyInfo();
                    typeParam.setName("locationTypeId");
                    typeParam.setValue(locationTypeId);
                    paramList.add(typeParam);

                    PropertyInfo subtypeParam = new PropertyInfo();
                    subtypeParam.setName("locationSubtypeId");
                    subtypeParam.setValue(locationSubTypeId);
                    paramList.add(subtypeParam);

                    PropertyInfo locationParam = new PropertyInfo();
                    locationParam.setName("locationId");
                    locationParam.setValue(locationId);
                    paramList.add(locationParam);

                    PropertyInfo commentsParam = new PropertyInfo();
                    commentsParam.setName("comments");
                    commentsParam.setValue(model.getComment());
                    paramList.add(commentsParam);

                    PropertyInfo userParam = new PropertyInfo();
                    userParam.setName("userId");
                    // The user id is read from default preferences under the key held in
                    // R.string.SupervisorId, and is "" when nothing is stored.
                    userParam.setValue(preferences.getString(getString(R.string.SupervisorId), ""));
                    paramList.add(userParam);

                    SoapHandler soapHandler = new SoapHandler(EditEquipmentActivity.this);
                    // Takes the SOAP action and the method name. A null response leaves isComplete
                    // false, so the user sees the generic error.
                    String uploadResponse = soapHandler.callSoapMethod("http://tempuri.org/UpdateEquipmentLocation", "UpdateEquipmentLocation", paramList);
                    if (uploadResponse != null) {
                        Log.e("Upload response", uploadResponse);
                        // Only the text "Success", in any letter case, counts as done. Any other
                        // reply is a failure with no exception attached.
                        isComplete = uploadResponse.equalsIgnoreCase("Success");
                    }
                } catch (Exception ex) {
                    exception = ex;
                    Util.POST_EXCEPTION(ex);
                }

                return isComplete;
            }

            @Override
            protected void onPostExecute(Boolean updated) {
                super.onPostExecute(updated);
                // The dialog was created in onPreExecute and is closed before either branch, so it
                // never stays on screen after a failure.
                progressDialog.dismiss();
                if (updated) {
                    // The local database is changed only after the server has accepted the move.
                    DatabaseManager.getInstance().getHelper().updateLocation(model.getEquipmentId(), locationTypeName, locationSubTypeName, locationName);
                    Toast.makeText(EditEquipmentActivity.this, model.getEquipmentId() + " Equipment location has been changed successfully.", Toast.LENGTH_LONG).show();
                    // Hands the new type, subtype and location names back to the screen that
                    // started this one. After a disposal, all three are "0".
                    Intent intent = new Intent();
                    intent.putExtra("KEY_LOCATION_TYPE", locationTypeName);
                    intent.putExtra("KEY_LOCATION_SUB_TYPE", locationSubTypeName);
                    intent.putExtra("KEY_LOCATION", locationName);
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    String error = exception != null ? exception.getMessage() : "while updating equipment";
                    Toast.makeText(EditEquipmentActivity.this, "Error " + error, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Kept in a field so that onPostExecute, which runs later on the UI thread, can
                // dismiss it.
                progressDialog = new ProgressDialog(EditEquipmentActivity.this);
                progressDialog.setTitle("Please wait! switching equipment location.");
                progressDialog.show();
            }
        }.execute();
    }

    /**
     * Rebuilds the subtype spinner for the chosen location type by switching on its name. Only
     * "Rolling Stocks", "Vehicle" and "Building" are handled. Any other name leaves the sub fields
     * and the model subtype as they were.
     */
    public void populateSubSpinner(LocationType locationType, Spinner spinner) {
        switch (locationType.getName()) {
            case "Rolling Stocks":
                // This type has nothing to preselect below it, so preselection ends here.
                selectionDone = true;
                hideAndClearSelection();
                break;
            case "Vehicle":
                showSubFields();
                loadVehicleTypes();
                vehicleTypeAdapter = new ArrayAdapter<>(EditEquipmentActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, vehicleTypes);
                spinner.setAdapter(vehicleTypeAdapter);
                // On the first pass, jumps to the equipment's current vehicle type. That selection
                // leads the listener below to load and preselect the matching vehicle.
                if (!selectionDone) {
                    spinner.setSelection(subTypeSelection);
                }
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        VehicleType vehicleType = (VehicleType) adapterView.getItemAtPosition(i);
                        // Choosing the placeholder clears the subtype in the model and shows a
                        // location list holding only "-Select-".
                        if (!vehicleType.getName().equals("-Select-")) {
                            // The subtype id and name come from the picked vehicle type. The
                            // location spinner is then refilled with that type's vehicles.
                            model.setLocationSubTypeId(vehicleType.getId());
                            model.setLocationSubTypeName(vehicleType.getName());
                            loadVehicles(vehicleType);
                            ArrayAdapter<Vehicle> vehicleAdapter = new ArrayAdapter<>(EditEquipmentActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, vehicles);
                            locationSpinner.setAdapter(vehicleAdapter);
                            if (!selectionDone) {
                                locationSpinner.setSelection(locationSelection);
                            }
                            // Example: the current subtype is at index 2 and the vehicle at index
                            // 4. The first pass selects 2, loads the vehicles, selects 4, and only
                            // then sets the flag. If the subtype matched nothing, index 0 is the
                            // placeholder, this line is not reached, and the flag stays false.
                            selectionDone = true;
                        } else {
                            // With only the placeholder in the location list, the location
                            // listener writes id "0" and an empty name. That way no vehicle from
                            // an earlier subtype stays in the model.
                            model.setLocationSubTypeId("0");
                            model.setLocationSubTypeName("");
                            vehicles = new ArrayList<>();
                            Vehicle fakeVehicle = new Vehicle();
                            fakeVehicle.setName("-Select-");
                            vehicles.add(0, fakeVehicle);
                            ArrayAdapter<Vehicle> vehicleAdapter = new ArrayAdapter<>(EditEquipmentActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, vehicles);
                            locationSpinner.setAdapter(vehicleAdapter);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        // nothing to select
                    }
                });

                break;
            case "Building":
                showSubFields();
                loadBuildingSubTypes();
                // Building subtypes use a two-line item layout, but the text comes only from
                // toString() in text1.
                buildingAdapter = new ArrayAdapter<>(EditEquipmentActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1, buildingSubTypes);
                spinner.setAdapter(buildingAdapter);
                if (!selectionDone) {
                    spinner.setSelection(subTypeSelection);
                }
                spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                        Building building = (Building) adapterView.getItemAtPosition(i);
                        if (!building.getName().equals("-Select-")) {
                            model.setLocationSubTypeId(building.getId());
                            model.setLocationSubTypeName(building.getName());
                            // The chosen subtype row's id is used as the BuildingId filter for the
                            // locations inside it.
                            loadBuildingLocations(building);
                            ArrayAdapter<Building> buildingAdapter = new ArrayAdapter<>(EditEquipmentActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, buildings);
                            locationSpinner.setAdapter(buildingAdapter);
                            if (!selectionDone) {
                                locationSpinner.setSelection(locationSelection);
                            }
                            selectionDone = true;
                        } else {
                            // Mirrors the vehicle branch: the subtype is cleared, and the location
                            // list is reduced to the placeholder so the location id falls back to
                            // "0".
                            model.setLocationSubTypeId("0");
                            model.setLocationSubTypeName("");
                            buildings = new ArrayList<>();
                            Building fakeBuilding = new Building();
                            fakeBuilding.setName("-Select-");
                            fakeBuilding.setBuilding(true);
                            buildings.add(0, fakeBuilding);
                            ArrayAdapter<Building> buildingAdapter = new ArrayAdapter<>(EditEquipmentActivity.this, android.R.layout.simple_list_item_1, android.R.id.text1, buildings);
                            locationSpinner.setAdapter(buildingAdapter);
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> adapterView) {
                        // nothing to select
                    }
                });
                break;
        }
    }

    /**
     * Order matters here. The model and equipmentLocation must exist before loadLocationTypes
     * reads them. The location type adapter is built only after the list is loaded. Listeners are
     * attached before setSelection, so preselection goes through the same code path as a user tap.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_equipment);
        model = new EditEquipmentModel();
        connection = new NetworkHelper(EditEquipmentActivity.this);

        locationTypeSpinner = (Spinner) findViewById(R.id.locationTypeSpinner);
        equipmentText = (TextView) findViewById(R.id.equipmentAutoCompleteTextView);
        locationSubTypeSpinner = (Spinner) findViewById(R.id.locationSubTypeSpinner);
        locationSpinner = (Spinner) findViewById(R.id.locationSpinner);
        commentEditText = (EditText) findViewById(R.id.commentEditText);
        submitButton = (Button) findViewById(R.id.submitButton);
        cancelButton = (Button) findViewById(R.id.cancelButton);
        textLocationSubType = (TextView) findViewById(R.id.textLocationSubType);
        locationText = (TextView) findViewById(R.id.locationText);
        subTypeSpinnerLayout = (RelativeLayout) findViewById(R.id.subTypeSpinnerLayout);
        locationLayout = (RelativeLayout) findViewById(R.id.locationLayout);
        disposeCheckBox = (CheckBoxWithPaddingFix) findViewById(R.id.disposeCheckBox);

        preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // The incoming extra supplies the equipment code, which is sent as equipmentCode and shown
        // in equipmentText.
        equipmentLocation = (Locations) getIntent().getSerializableExtra("KEY_EQUIPMENT_LOCATION");
        model.setEquipmentId(equipmentLocation.getLocationCode());

        loadLocationTypes();

        locationTypeAdapter = new ArrayAdapter<>(EditEquipmentActivity.this, android.R.layout.simple_list_item_2, android.R.id.text1, locationTypes);

        locationTypeSpinner.setAdapter(locationTypeAdapter);
        equipmentText.setText(model.getEquipmentId());

        locationTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Records the chosen type in the model and rebuilds the subtype spinner. The
                // location id in the model is left alone here; it changes only when the location
                // spinner fires or hideAndClearSelection runs.
                selectedLocationType = (LocationType) adapterView.getItemAtPosition(i);
                model.setLocationTypeId(selectedLocationType.getId());
                model.setLocationTypeName(selectedLocationType.getName());
                populateSubSpinner(selectedLocationType, locationSubTypeSpinner);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // do nothing
            }
        });
        if (!selectionDone) {
            // Starts the preselection chain at the index found by loadLocationTypes.
            locationTypeSpinner.setSelection(locationTypeSelection);
        }
        // A single listener serves both the building and the vehicle location lists, and tells
        // them apart with instanceof. Picking the placeholder gives id "0" and an empty name.
        locationSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                Object item = adapterView.getItemAtPosition(i);
                if (item instanceof Building) {
                    Building location = (Building) item;
                    if (location.getName().equals("-Select-")) {
                        model.setLocationId("0");
                        model.setLocationName("");
                    } else {
                        model.setLocationId(location.getId());
                        // The name sent and returned combines the building location and its floor.
                        // For example, "Hall" on floor "2" becomes "Hall - 2".
                        model.setLocationName(location.getName() + " - " + location.getFloor());
                    }
                } else if (item instanceof Vehicle) {
                    Vehicle location = (Vehicle) item;
                    if (location.getName().equals("-Select-")) {
                        model.setLocationId("0");
                        model.setLocationName("");
                    } else {
                        model.setLocationId(location.getId());
                        model.setLocationName(location.getName());
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Nothing to do
            }
        });

        // Checking the box only disables and dims the spinners. It does not clear the model,
        // because submitUpdate sends zeros whenever the box is checked.
        disposeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    locationTypeSpinner.setEnabled(false);
                    locationSubTypeSpinner.setEnabled(false);
                    locationSpinner.setEnabled(false);

                    locationTypeSpinner.setAlpha(0.4f);
                    locationSubTypeSpinner.setAlpha(.6f);
                    locationSpinner.setAlpha(.6f);
                } else {
                    locationTypeSpinner.setEnabled(true);
                    locationSubTypeSpinner.setEnabled(true);
                    locationSpinner.setEnabled(true);

                    locationTypeSpinner.setAlpha(1f);
                    locationSubTypeSpinner.setAlpha(1f);
                    locationSpinner.setAlpha(1f);
                }
            }
        });

        // Checks are made in this order: connection refreshed, location types loaded, network
        // available, then the form fields. Each failure shows a toast or dialog and sends nothing.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                connection.checkConnection(EditEquipmentActivity.this);
                if (locationTypes == null) {
                    Toast.makeText(EditEquipmentActivity.this, "Please update the data from settings.", Toast.LENGTH_LONG).show();
                } else if (locationTypes.size() == 0) {
                    Toast.makeText(EditEquipmentActivity.this, "Please update the data from settings.", Toast.LENGTH_LONG).show();
                } else if (connection.isConnected()) {
                    // Every path needs a non-blank comment. Only the ordinary move path also
                    // checks that a subtype is chosen (not empty, not the placeholder's "0").
                    if (disposeCheckBox.isChecked()) {
                        if (commentEditText.getText().toString().trim().length() == 0) {
                            Toast.makeText(EditEquipmentActivity.this, "Please enter comment", Toast.LENGTH_SHORT).show();
                        } else {
                            model.setComment(commentEditText.getText().toString().trim());
                            submitUpdate();
                        }
                    } else {
                        if (selectedLocationType.getName().equals("Rolling Stocks")) {
                            if (commentEditText.getText().toString().trim().length() == 0) {
                                Toast.makeText(EditEquipmentActivity.this, "Please enter comment", Toast.LENGTH_SHORT).show();
                            } else {
                                model.setComment(commentEditText.getText().toString().trim());
                                submitUpdate();
                            }
                        } else {
                            // A subtype id is missing when it is null, the initial "", or the
                            // placeholder's "0".
                            if (model.getLocationSubTypeId() == null || model.getLocationSubTypeId().length() == 0 || model.getLocationSubTypeId().equals("0")) {
                                Toast.makeText(EditEquipmentActivity.this, "Select Location Sub type", Toast.LENGTH_SHORT).show();
                            } else if (commentEditText.getText().toString().trim().length() == 0) {
                                Toast.makeText(EditEquipmentActivity.this, "Please enter comment", Toast.LENGTH_SHORT).show();
                            } else {
                                model.setComment(commentEditText.getText().toString().trim());
                                submitUpdate();
                            }
                        }
                    }
                    // Logged after every branch, including those where validation failed and
                    // nothing was sent.
                    Log.e("postParam", model.toString());

                } else {
                    connection.showNoConnectionDialog();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        if (!isTablet(getApplicationContext())) {
            // Phones are held in portrait, with the sensor allowed to flip it upside down. Tablets
            // may rotate freely.
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }
    }

    /**
     * Mutable holder shared by the listeners and submitUpdate. The ids default to "" and the names
     * to null until a spinner sets them.
     */
    class EditEquipmentModel {
        String locationTypeName, locationSubTypeName, locationName;
        String equipmentId = "", locationTypeId = "", locationSubTypeId = "", locationId = "", comment = "";

        public String getComment() {
            return comment;
        }

        public String getEquipmentId() {
            return equipmentId;
        }

        public String getLocationId() {
            return locationId;
        }

        public String getLocationName() {
            return locationName;
        }

        public String getLocationSubTypeId() {
            return locationSubTypeId;
        }

        public String getLocationSubTypeName() {
            return locationSubTypeName;
        }

        public String getLocationTypeId() {
            return locationTypeId;
        }

        public String getLocationTypeName() {
            return locationTypeName;
        }

        public void setEquipmentId(String equipmentId) {
            this.equipmentId = equipmentId;
        }

        public void setLocationTypeId(String locationTypeId) {
            this.locationTypeId = locationTypeId;
        }

        public void setLocationSubTypeId(String locationSubTypeId) {
            this.locationSubTypeId = locationSubTypeId;
        }

        public void setLocationId(String locationId) {
            this.locationId = locationId;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        public void setLocationTypeName(String locationTypeName) {
            this.locationTypeName = locationTypeName;
        }

        public void setLocationSubTypeName(String locationSubTypeName) {
            this.locationSubTypeName = locationSubTypeName;
        }

        public void setLocationName(String locationName) {
            this.locationName = locationName;
        }

        /**
         * Produces the text of the postParam log line. It prints every id, the comment, and every
         * name.
         */
        @Override
        public String toString() {
            return "EditEquipmentModel{" +
                    "mEquipmentId='" + equipmentId + '\'' +
                    ", mLocationTyPeId='" + locationTypeId + '\'' +
                    ", mLocationSubTypeId='" + locationSubTypeId + '\'' +
                    ", mLocationId='" + locationId + '\'' +
                    ", mComment='" + comment + '\'' +
                    ", mLocationTypeName='" + locationTypeName + '\'' +
                    ", mLocationSubTypeName='" + locationSubTypeName + '\'' +
                    ", mLocationName='" + locationName + '\'' +
                    '}';
        }
    }
}
