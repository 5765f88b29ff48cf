/*
 * Tests the location picker that the form's address field opens. Each test starts the server with
 * group 1's forms stored and enables GPS at a fixed device position. It then builds the picker
 * activity, captures the GoogleMap it hands out, and waits with FieldLogin.settle() for the
 * background loading. Markers are read back by title, which holds the location code. The tests
 * cover the GPS-off dialog, the request-code round trip that fills the form, the range set from
 * the menu, and the coarse-location prompt.
 */
package pelnerel.busstop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.busstop.manage.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.Marker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import standin.server.AssetServer;

/** The map picker behind the address field: stored locations near the device, picked by a tap. */
@RunWith(RobolectricTestRunner.class)
public class FindLocationOnMapTest {

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The application's LocationManager, so providers and positions set through shadowOf are the
     * ones the picker sees.
     */
    private final LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
    private AssetServer server;

    @After
    public void stopServer() {
        // Null when FieldLogin.start failed before returning, so there is nothing to stop.
        if (server != null) {
            server.stop();
        }
    }

    /** The device stands about 15 m from BS001, about 1 km from BS003 and 1.2 km from BS002. */
    private Location device() {
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(40.7129);
        here.setLongitude(-74.0059);
        here.setTime(System.currentTimeMillis());
        return here;
    }

    /**
     * Grants exactly the listed permissions (none when the list is empty), turns GPS on and
     * reports the device position before the activity is built. map is a one-slot array so the
     * getMapAsync lambda can hand the map out. settle() lets that callback and the picker's
     * loading finish before the caller reads map[0].
     */
    private FindLocationOnMap openMap(Intent intent, GoogleMap[] map, String... granted) throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locationManager).simulateLocation(device());
        FindLocationOnMap picker = Robolectric.buildActivity(FindLocationOnMap.class, intent).setup().get();
        ((MapFragment) picker.getFragmentManager().findFragmentById(R.id.map)).getMapAsync(googleMap -> map[0] = googleMap);
        FieldLogin.settle();
        return picker;
    }

    private static List<String> markers(GoogleMap map) {
        List<String> codes = new ArrayList<>();
        // Titles come back in the order of map.markers, so the list assertions also check marker
        // order.
        for (Marker marker : map.markers) {
            codes.add(marker.getTitle());
        }
        return codes;
    }

    @Test
    public void mapFieldPicksANearbyStop() throws Exception {
        server = FieldLogin.start(1);
        PreAssessmentActivity activity = PreAssessmentActivityTest.open("12");
        // Maps each field label to its view; the Address and Bus Stop ID entries are used below.
        Map<String, ?> fields = PreAssessmentActivityTest.fields(activity);

        // GPS off: the location settings dialog instead of the map.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        ((TextView) fields.get("Address")).performClick();
        assertEquals("To continue, turn on device location",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // With GPS off the click only shows the dialog; no activity is started.
        assertNull(shadowOf(activity).getNextStartedActivity());

        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ((TextView) fields.get("Address")).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(FindLocationOnMap.class.getName(), started.intent.getComponent().getClassName());
        // The same number, 111, comes back below as the picker's result code.
        assertEquals(111, started.requestCode);

        GoogleMap[] map = new GoogleMap[1];
        FindLocationOnMap picker = openMap(started.intent, map,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        // With the starting range only BS001, about 15 m away, is marked, and the camera centres
        // on the device latitude.
        assertEquals(List.of("BS001"), markers(map[0]));
        assertEquals(40.7129, map[0].getCameraPosition().target.latitude, 1e-6);

        // A tap on the marker finishes the picker with code 111 and an intent carrying the
        // location's address and code.
        map[0].clickMarker(map[0].markers.get(0));
        assertEquals(111, shadowOf(picker).getResultCode());
        // Delivers the picker's result to the form as onActivityResult would, which fills both
        // fields.
        shadowOf(activity).receiveResult(started.intent, 111, shadowOf(picker).getResultIntent());
        assertEquals("301 Main St", ((TextView) fields.get("Address")).getText().toString());
        assertEquals("BS001", ((TextView) fields.get("Bus Stop ID")).getText().toString());
    }

    /** A stored location is marked when it lies within the range, its edge included; the range is set from the menu. */
    @Test
    public void rangeDecidesWhichLocationsAreMarked() throws Exception {
        server = FieldLogin.start(1);
        GoogleMap[] map = new GoogleMap[1];
        FindLocationOnMap picker = openMap(new Intent(app, FindLocationOnMap.class), map,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals(List.of("BS001"), markers(map[0]));

        Location bs003 = new Location("BS003");
        bs003.setLatitude(40.72010);
        bs003.setLongitude(-73.99820);
        // Distance in metres from the device to BS003. Ceil and floor put the range just on either
        // side of it. For a distance of 1003.4 m the ranges are 1004 and 1003: the first marks
        // BS003 after BS001, the second does not.
        double toBs003 = device().distanceTo(bs003);
        setRange(picker, (long) Math.ceil(toBs003));
        assertEquals(List.of("BS001", "BS003"), markers(map[0]));
        setRange(picker, (long) Math.floor(toBs003));
        assertEquals(List.of("BS001"), markers(map[0]));

        // Clears earlier toasts so the assertion reads only the toast from this range change.
        ShadowToast.reset();
        // 1 m is below the roughly 15 m to BS001, so no location qualifies and the empty-result
        // toast appears.
        setRange(picker, 1);
        assertEquals(List.of(), markers(map[0]));
        assertEquals("No nearby locations", ShadowToast.getTextOfLatestToast());
    }

    /** The map asks for coarse location only; once the user grants it in the prompt, the nearby stops are marked. */
    @Test
    public void coarseLocationGrantedInThePromptMarksTheStops() throws Exception {
        server = FieldLogin.start(1);
        GoogleMap[] map = new GoogleMap[1];
        // No permissions are granted, so the picker prompts and marks nothing until the prompt is
        // answered.
        FindLocationOnMap picker = openMap(new Intent(app, FindLocationOnMap.class), map);
        assertEquals(List.of(Manifest.permission.ACCESS_COARSE_LOCATION),
                List.of(shadowOf(picker).getLastRequestedPermission().requestedPermissions));
        assertEquals(List.of(), markers(map[0]));

        // The grant is made in the shadow as well as in the result below, so a permission check
        // and the callback agree.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        picker.onRequestPermissionsResult(shadowOf(picker).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, new int[]{PackageManager.PERMISSION_GRANTED});
        // Waits for the location loading that the grant starts.
        FieldLogin.settle();
        assertEquals(List.of("BS001"), markers(map[0]));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Opens the range dialog from the menu, types the metres into the EditText that is child 0 of
     * its LinearLayout and confirms. It then idles the main looper, so the markers are redrawn
     * before the caller checks them.
     */
    private static void setRange(FindLocationOnMap picker, long meters) {
        shadowOf(picker).clickMenuItem(R.id.action_range);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) ((LinearLayout) shadowOf(dialog).getView()).getChildAt(0)).setText(String.valueOf(meters));
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
