/*
 * Imports group forms fetched from a local AssetServer with Parser, then checks DatabaseHelper's
 * queries against what was stored. Both tests fetch through ParserTest.download, so they rely on
 * the service URL and credentials that startServer writes to default preferences. Group 1 supplies
 * assessment forms with supervisor details and work orders, and group 9 supplies equipment
 * locations and their orders.
 */
package pelnerel.busstop.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import pelnerel.busstop.Models.XmlModels.AssessmentForm;
import pelnerel.busstop.Models.XmlModels.Locations;
import pelnerel.busstop.Models.XmlModels.Orders;
import pelnerel.busstop.Models.XmlModels.SupervisorDetails;
import standin.server.AssetServer;

/** The import of a group's forms and the queries the pre-assessment and map screens read it with. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Helper from DatabaseManager's shared instance; the assertions expect Parser's import to land
     * in the database it reads.
     */
    private final DatabaseHelper db = DatabaseManager.getInstance().getHelper();
    private AssetServer server;

    @Before
    public void startServer() throws Exception {
        server = AssetServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("WebServiceURL", server.serviceUrl())
                .putString("WebServiceUsername", "acme-service").putString("WebServicePassword", "svc-7Hq2").commit();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Both helpers reduce results to the one field the assertions compare, keeping query order.
     */
    private static List<String> codes(List<Locations> locations) {
        List<String> codes = new ArrayList<>();
        for (Locations location : locations) codes.add(location.getLocationCode());
        return codes;
    }

    private static List<String> names(List<Orders> orders) {
        List<String> names = new ArrayList<>();
        for (Orders order : orders) names.add(order.getOrder());
        return names;
    }

    @Test
    public void formDetailsAndWorkOrdersFollowTheirFormAndType() throws Exception {
        // NO_PROGRESS drops progress callbacks; the trailing int is the same group id as a number.
        new Parser(app).SaveModelToDb(ParserTest.download(app, "1"), ParserTest.NO_PROGRESS, 1);

        // FORM_ID 14 picks the maintenance form; its row id from getmId, not the form id, keys the
        // details query.
        AssessmentForm maintenance = db.getDao(AssessmentForm.class).queryForEq("FORM_ID", "14").get(0);
        List<SupervisorDetails> details = db.getFormDetailsFromDB("SupervisorDetails", "" + maintenance.getmId());
        // All eight supervisor details of the form come back, in an order the index checks below
        // depend on.
        assertEquals(8, details.size());
        assertEquals("busstop_id", details.get(0).getDetailId());
        assertEquals("drop_down", details.get(0).getDetailType());
        assertEquals("true", details.get(0).getAutoPopulate());
        assertEquals("Maintenance", details.get(6).getDetailName());
        assertEquals(4, details.get(6).getDefaultOpt());

        // getWorkOrderID maps a detail id to the key its orders are stored under; each list keeps
        // its import order.
        assertEquals(List.of("Preventive", "Corrective"), names(db.getWorkOrders(db.getWorkOrderID("maintenance_type"))));
        assertEquals(List.of("Glass panel", "Roof", "Seat"), names(db.getWorkOrders(db.getWorkOrderID("component_code"))));
        // An empty id returns all eight work orders of the group, not just the orders of one
        // detail.
        assertEquals(8, db.getWorkOrders("").size());
        // Group 1 has no equipment, so the code list is empty.
        assertEquals(List.of(), codes(db.getAllEquipmentCode()));
    }

    @Test
    public void equipmentImportKeepsLocationColumnsAndDropsDisposedCodes() throws Exception {
        new Parser(app).SaveModelToDb(ParserTest.download(app, "9"), ParserTest.NO_PROGRESS, 9);

        List<Locations> locations = db.getAllLocations();
        // All four locations are kept, including the inactive one.
        assertEquals(List.of("EQ100", "EQ200", "EQ300", "EQ400"), codes(locations));
        Locations fareBox = locations.get(1);
        assertEquals("Vehicle", fareBox.getLocationType());
        assertEquals("Bus", fareBox.getLocationSubType());
        assertEquals("Bus 101", fareBox.getLocation());
        assertEquals("Fare box FB-7", fareBox.getDescription());
        // The location columns (type, subtype, location, description) and the active flag survive
        // the import.
        assertFalse(fareBox.isActive());

        // EQ400 is missing from the equipment codes though it is still a location, while inactive
        // EQ200 stays, so this list is not filtered by isActive.
        assertEquals(List.of("EQ100", "EQ200", "EQ300"), codes(db.getAllEquipmentCode()));
        // For group 9 a null id returns its two orders.
        assertEquals(List.of("Inspection", "Service"), names(db.getWorkOrders(null)));
    }
}
