/*
 * Writes downloaded form data into the local database through DatabaseManager's helper, then
 * records in the default SharedPreferences whether that worked, along with each form's version
 * keyed by its form id. SaveModelToDb calls clearDbTables with no argument before inserting.
 * updateGroupData clears only the location, vehicle and building tables before its update, and
 * UpdateDbForms updates only the forms. getOnlyUpdatedForms picks the forms whose versions are
 * recorded, and it reads the FORMS_SAVED flag written by an earlier save.
 */
package pelnerel.busstop.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;

import pelnerel.busstop.Models.XmlModels.AssessmentForm;
import pelnerel.busstop.Models.XmlModels.Building;
import pelnerel.busstop.Models.XmlModels.FormData;
import pelnerel.busstop.Models.XmlModels.LocationType;
import pelnerel.busstop.Models.XmlModels.Locations;
import pelnerel.busstop.Models.XmlModels.Recommendation;
import pelnerel.busstop.Models.XmlModels.Vehicle;
import pelnerel.busstop.Models.XmlModels.VehicleType;
import pelnerel.busstop.Models.XmlModels.WorkOrderTypes;
import pelnerel.busstop.ProgressListener;

public class Parser {

    private SharedPreferences shPref;
    private SharedPreferences.Editor edit;

    /**
     * Uses the app's default preferences, so the keys written here share one file with the app's
     * other preferences.
     */
    public Parser(Context context) {
        shPref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * insertFormsData receives the full form list from formData; the filtered list only decides
     * which versions are stored afterwards.
     */
    public void SaveModelToDb(FormData formData, ProgressListener listener, int flag) {
        // getAssessmentForms must return an ArrayList at runtime, or this cast throws
        // ClassCastException.
        ArrayList<AssessmentForm> assessmentForms = getOnlyUpdatedForms((ArrayList<AssessmentForm>) formData.getAssessmentForms());
        Recommendation recommendations = formData.getRecommendation();
        WorkOrderTypes workOrderTypes = formData.getWorkOrderTypes();

        DatabaseManager.getInstance().getHelper().clearDbTables();

        boolean saved;
        if (formData.getEquipmentLocationMaster() != null) {
            saved = DatabaseManager.getInstance().getHelper().insertFormsData(listener,
                    (ArrayList<AssessmentForm>) formData.getAssessmentForms(),
                    formData.getLocationDetails(),
                    recommendations, workOrderTypes, formData.getEquipmentLocationMaster());
        } else {
            saved = DatabaseManager.getInstance().getHelper().insertFormsData(listener,
                    (ArrayList<AssessmentForm>) formData.getAssessmentForms(),
                    formData.getLocationDetails(),
                    recommendations, workOrderTypes, null);
        }

        // FORMS_SAVED records how this insert went; after a failure it is false, so the next
        // getOnlyUpdatedForms call returns its input unchanged.
        edit = shPref.edit();
        if (saved) {
            edit.putBoolean("FORMS_SAVED", true);
            // Stores each version under the form's own id, so a form with id A1 and version 2.0
            // becomes A1 = 2.0 and a later save overwrites it.
            for (int i = 0; i < assessmentForms.size(); i++)
                edit.putFloat(assessmentForms.get(i).getFormId(), assessmentForms.get(i).getFormVersion());
        } else {
            edit.putBoolean("FORMS_SAVED", false);
        }
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // a read right after this sees the new values.
        edit.apply();

    }

    /**
     * Only success is reported, on standard output. A false result from updateFormsData is
     * dropped, and FORMS_SAVED stays as it was.
     */
    public void UpdateDbForms(FormData formData) {
        boolean updated = DatabaseManager.getInstance().getHelper().updateFormsData((ArrayList<AssessmentForm>) formData.getAssessmentForms());
        if (updated)
            System.out.println("DB Data updated");
    }

    /**
     * Returns the given list itself when FORMS_SAVED is false or unset. Otherwise it builds a new
     * list by walking the forms and comparing each stored version, which defaults to 0 when unset,
     * with the form's current version; a stored 1.0 against version 2.0 takes the first branch.
     */
    ArrayList<AssessmentForm> getOnlyUpdatedForms(ArrayList<AssessmentForm> assessmentForms) {
        ArrayList<AssessmentForm> newList = new ArrayList<>();
        if (shPref.getBoolean("FORMS_SAVED", false)) {
            for (int i = 0; i < assessmentForms.size(); i++) {
                System.out.println(shPref.getFloat(assessmentForms.get(i).getFormId(), 1) + " === " + assessmentForms.get(i).getFormVersion());
                if (shPref.getFloat(assessmentForms.get(i).getFormId(), 0) < assessmentForms.get(i).getFormVersion()) {
                    newList.add(assessmentForms.get(i));
                }else {
                    newList.add(assessmentForms.get(i));
                }
            }
        } else newList = assessmentForms;
        return newList;
    }

    /**
     * Same flow as SaveModelToDb, except that only the five listed tables are cleared and
     * updateFormsData is used instead of insertFormsData.
     */
    public void updateGroupData(FormData formData, ProgressListener listener) {
        ArrayList<AssessmentForm> assessmentForms = getOnlyUpdatedForms((ArrayList<AssessmentForm>) formData.getAssessmentForms());
        Recommendation recommendations = formData.getRecommendation();
        WorkOrderTypes workOrderTypes = formData.getWorkOrderTypes();

        DatabaseManager.getInstance().getHelper().clearDbTables(Locations.class);
        DatabaseManager.getInstance().getHelper().clearDbTables(LocationType.class);
        DatabaseManager.getInstance().getHelper().clearDbTables(VehicleType.class);
        DatabaseManager.getInstance().getHelper().clearDbTables(Vehicle.class);
        DatabaseManager.getInstance().getHelper().clearDbTables(Building.class);

        boolean saved;
        if (formData.getEquipmentLocationMaster() != null) {
            saved = DatabaseManager.getInstance().getHelper().updateFormsData(listener,
                    (ArrayList<AssessmentForm>) formData.getAssessmentForms(),
                    formData.getLocationDetails(),
                    recommendations, workOrderTypes, formData.getEquipmentLocationMaster());
        } else {
            saved = DatabaseManager.getInstance().getHelper().updateFormsData(listener,
                    (ArrayList<AssessmentForm>) formData.getAssessmentForms(),
                    formData.getLocationDetails(),
                    recommendations, workOrderTypes, null);
        }

        // Same preference bookkeeping as SaveModelToDb: the outcome flag, then one stored version
        // per form id.
        edit = shPref.edit();
        if (saved) {
            edit.putBoolean("FORMS_SAVED", true);
            for (int i = 0; i < assessmentForms.size(); i++)
                edit.putFloat(assessmentForms.get(i).getFormId(), assessmentForms.get(i).getFormVersion());
        } else {
            edit.putBoolean("FORMS_SAVED", false);
        }
        edit.apply();
    }
}
