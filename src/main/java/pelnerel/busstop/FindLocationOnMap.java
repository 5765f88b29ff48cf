/*
 * Shows stored locations on a map around the user's last known position, so that one can be picked
 * and returned to the caller. onCreate loads every location from the database and requests the map
 * asynchronously. onMapReady then either asks for coarse location permission or fetches the last
 * location, and the permission callback resumes the same fetch. A successful fetch centres the
 * camera and marks each location within searchRange meters, setting nearbyStatus, which decides
 * whether the range menu item is shown. Tapping a marker ends the activity with that marker's
 * location code and address.
 */
package pelnerel.busstop;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.busstop.manage.R;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.maps.android.ui.IconGenerator;

import java.util.ArrayList;

import pelnerel.busstop.Models.XmlModels.Locations;
import pelnerel.busstop.utilities.DatabaseManager;
import pelnerel.busstop.utilities.Util;

public class FindLocationOnMap extends AppCompatActivity implements OnMapReadyCallback, GoogleMap.OnMarkerClickListener {

    /**
     * Null until onMapReady runs; the fetch, marking and range-dialog paths all dereference it.
     */
    private GoogleMap googleMap;
    /**
     * Loaded once in onCreate and rescanned on every search; matched entries are flagged active in
     * place.
     */
    private ArrayList<Locations> locations;
    /**
     * Set only by a successful last-location fetch, then read by markNearbyLocations, the range
     * dialog and addLocationMarker's camera move.
     */
    private LatLng userLatLng;
    private FusedLocationProviderClient fusedLocationClient;
    private ProgressDialog progressDialog;
    /**
     * 0 means no search has run, 1 means a search found nothing, 2 means at least one marker was
     * placed; onPrepareOptionsMenu shows the range item for any value above 0.
     */
    private int nearbyStatus = 0;
    /**
     * Counts requestLocation calls over the activity's life and is never reset; failed fetches
     * stop retrying once it reaches 4.
     */
    int attemptCount;
    /**
     * Radius in meters, compared inclusively against distanceTo; the default is 300 and the range
     * dialog replaces it.
     */
    private long searchRange = 300;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        // Initialize location services
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);

        LocationManager locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

        // Get map instance
        if (googleMap == null) {
            MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
            // onMapReady is called later on the main thread, so nothing that needs the map may run
            // before it.
            mapFragment.getMapAsync(this);
        }

        // Setup action bar
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowHomeEnabled(true);
            actionBar.setTitle("Select Location");
        }

        // Fetch locations from DB
        locations = new ArrayList<>();
        // Replaces the empty list with the full table; distance filtering happens later in
        // markNearbyLocations.
        locations = DatabaseManager.getInstance().getHelper().getAllLocations();

        // Show dialog if GPS is disabled (option to open settings)
        if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            showGpsDisabledDialog();
        }
    }

    private void showGpsDisabledDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Your GPS is disabled, do you want to enable it?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        dialog.cancel();
                    }
                });

        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * Only coarse is checked because that is the only permission requestLocationPermission asks
     * for.
     */
    private boolean hasCoarseLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        System.out.println("On Map Ready");
        this.googleMap = googleMap;
        // Rebuilds the menu now that the map exists, so onPrepareOptionsMenu re-reads
        // nearbyStatus.
        invalidateOptionsMenu();

        // The my-location layer needs a location permission; without one the map throws.
        if (hasCoarseLocationPermission()) {
            this.googleMap.setMyLocationEnabled(true);
        }
        this.googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);

        // Ask for permission or fetch the current location
        if (!hasCoarseLocationPermission()) {
            // The answer comes back in onRequestPermissionsResult under request code 37, which
            // then calls requestLocation.
            requestLocationPermission();
        } else {
            requestLocation();
        }

        // Marker taps go to onMarkerClick, which returns the chosen location to the caller.
        googleMap.setOnMarkerClickListener(this);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_map, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The item is visible only after markNearbyLocations has run, which needs userLatLng, so
        // userLatLng is set whenever the SET handler reads it.
        if (item.getItemId() ==  R.id.action_range) {

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            final EditText editText;
            LinearLayout.LayoutParams layoutParameter = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT);

            LinearLayout.LayoutParams editTextParams =new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
            );
            editTextParams.setMargins(15,10,15,10);

            LinearLayout linearLayout = new LinearLayout(this);
            linearLayout.setOrientation(LinearLayout.VERTICAL);
            linearLayout.setGravity(Gravity.CENTER_VERTICAL);
            linearLayout.setLayoutParams(layoutParameter);

            editText = new EditText(this);
            editText.setBackgroundResource(R.drawable.background_layout);
            editText.setLayoutParams(editTextParams);
            editText.setPadding(10,5,10,5);
            editText.setInputType(InputType.TYPE_CLASS_NUMBER);
            // Digits only and at most 6 characters, so the largest value, 999999, parses into a
            // long and no sign can be typed.
            editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(6)});

            linearLayout.addView(editText);
            builder.setView(linearLayout);

            // Add the buttons
            builder.setTitle("Set Range (meters)");
            builder.setPositiveButton("SET", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User clicked SET button

                    if(editText.getText().toString().trim().isEmpty()) {
                        searchRange = 300;
                    } else {
                        searchRange = Long.parseLong(editText.getText().toString());
                        // Clearing first removes markers outside the new range; with 500 entered,
                        // only locations within 500 m are redrawn.
                        googleMap.clear();
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(userLatLng.latitude, userLatLng.longitude), 17));
                        markNearbyLocations();
                    }
                }
            });
            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    // User cancelled the dialog
                    dialog.cancel();
                }
            });
            // Create the AlertDialog
            AlertDialog dialog = builder.create();
            dialog.show();
        }
        // The item is handled here, but the superclass result is still returned, so other handlers
        // may also see it.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // After any search, whether or not it matched, the range item is shown pinned to the
        // action bar.
        if(nearbyStatus > 0){
            menu.findItem(R.id.action_range).setVisible(true).setShowAsActionFlags(MenuItem.SHOW_AS_ACTION_ALWAYS);
        } else {
            menu.findItem(R.id.action_range).setVisible(false);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    private void requestLocation() {
        // Incremented before the fetch: failed calls 1 to 3 schedule another try 2 s later, and
        // the 4th failure gives up, so there are at most four lookups.
        attemptCount++;
        // Show fetching dialog
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("Fetching locations...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        }

        // Either permission lets the fused provider give the last location; only coarse is asked
        // for.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            // Binding the listener to the activity means the Tasks API drops it when the activity
            // stops.
            fusedLocationClient.getLastLocation().addOnCompleteListener(this, new OnCompleteListener<Location>() {
                @Override
                public void onComplete(@NonNull Task<Location> task) {
                    // getLastLocation can succeed with a null result when no fix is cached; that
                    // case is treated as a failure and retried.
                    if (task.isSuccessful() && task.getResult() != null) {
                        userLatLng = new LatLng(task.getResult().getLatitude(), task.getResult().getLongitude());
                        // Zoom 17 is used here; if any marker is added, addLocationMarker moves
                        // the camera again to zoom 15 on the same point.
                        googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(
                                new LatLng(userLatLng.latitude, userLatLng.longitude), 17));
                        markNearbyLocations();
                        if(progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                    } else {
                        // Retry a few times before giving up
                        if(attemptCount < 4) {
                            // Posting to the main looper keeps the retry on the UI thread, where
                            // the map and dialogs are touched.
                            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    requestLocation();
                                }
                            }, 2000);
                        } else {
                        if(progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();
                            Toast.makeText(FindLocationOnMap.this, "No location found", Toast.LENGTH_SHORT).show();
                        }

                    }
                }
            });
        } else {
            // With neither permission granted, nothing is fetched and no retry is scheduled.
            Log.e("Permission Check", "Missing location permissions");
        }
    }

    private void markNearbyLocations() {
        Log.e("Get NearBy", "Locations--" + locations.size());
        // 1 records that a search ran; the first match raises it to 2, and a value still at 1
        // after the loop triggers the toast.
        nearbyStatus = 1;
        Location userLocation = new Location("Loc1");
        userLocation.setLatitude(userLatLng.latitude);
        userLocation.setLongitude(userLatLng.longitude);
        for (int i = 0; i < locations.size(); i++) {
            Location checkLocation = new Location("SecondLocation");
            // Blank coordinates are skipped silently; non-numeric ones throw, are reported via
            // Util.POST_EXCEPTION, and the loop moves on.
            if (!locations.get(i).getLongitude().isEmpty() && !locations.get(i).getLatitude().isEmpty()) {
                try {
                    checkLocation.setLatitude(Double.parseDouble(locations.get(i).getLatitude()));
                    checkLocation.setLongitude(Double.parseDouble(locations.get(i).getLongitude()));
                    // Check if current result is within searchRange or not
                    if (isWithinRange(userLocation, checkLocation)) {
                        // The flag is set on the shared list objects and is not cleared by later
                        // searches.
                        locations.get(i).setActive(true);
                        addLocationMarker(googleMap, new LatLng(checkLocation.getLatitude(), checkLocation.getLongitude()), locations.get(i));
                        nearbyStatus = 2;
                    }

                } catch (NumberFormatException e) {
                    Util.POST_EXCEPTION(e);
                }
            }

        }
        if (nearbyStatus == 1) {
            Toast.makeText(this, "No nearby locations", Toast.LENGTH_LONG).show();
        }

        // Redraws the menu so the range item appears now that nearbyStatus is above 0.
        invalidateOptionsMenu();

        progressDialog.dismiss();

    }

    private void requestLocationPermission() {
        // The request code 37 must match the check in onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                37);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Once the user grants the location asked for in onMapReady, the stops near them are marked
        // (a screen recreated meanwhile has no map yet, and its onMapReady does it).
        if (requestCode == 37 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                && googleMap != null) {
            googleMap.setMyLocationEnabled(true);
            requestLocation();
        }
    }

    /**
     * The title carries the location code and the snippet the address; onMarkerClick reads both
     * back.
     */
    void addLocationMarker(GoogleMap googleMap, LatLng latLng, Locations location) {
        MarkerOptions marker = new MarkerOptions();
        marker.position(latLng);
        marker.title(location.getLocationCode());
        marker.snippet(location.getAddress());
        // The marker icon is a blue bubble labelled with the location code.
        IconGenerator iconGenerator = new IconGenerator(this);
        iconGenerator.setStyle(IconGenerator.STYLE_BLUE);
        marker.icon(BitmapDescriptorFactory.fromBitmap(iconGenerator
                .makeIcon(location.getLocationCode())));

        CameraPosition cameraPosition;
        CameraPosition.Builder builder = new CameraPosition.Builder();
        // The camera targets the user, not the marker, so with several matches it ends centred on
        // the user at zoom 15.
        builder.target(userLatLng);
        builder.zoom(15);
        builder.tilt(0);
        cameraPosition = builder.build();
        CameraUpdate cameraUpdate = CameraUpdateFactory.newCameraPosition(cameraPosition);

        googleMap.addMarker(marker);
        googleMap.moveCamera(cameraUpdate);
        invalidateOptionsMenu();
    }

    boolean isWithinRange(Location userLocation, Location checkLocation) {
        // distanceTo gives meters as a float; with the range at 300, a location 299.6 m away
        // matches and one 300.4 m away does not.
        return userLocation.distanceTo(checkLocation) <= searchRange;
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
         // The caller receives result code 111 with the extras "address" and "locationCode" taken
         // from the marker's snippet and title.
         Intent returnIntent = new Intent();
            returnIntent.putExtra("address", marker.getSnippet());
            returnIntent.putExtra("locationCode", marker.getTitle());
            setResult(111, returnIntent);
            finish();
        // Returning true consumes the tap, so the map neither opens the info window nor moves the
        // camera.
        return true;
    }
}
