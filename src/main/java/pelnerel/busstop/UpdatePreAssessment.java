/*
 * Shows a pre-assessment form built at runtime from the supervisor details held in
 * MainActivity.assessmentSession, lets the user edit them, saves the assessment locally and then
 * checks the entered location code against a SOAP service. onCreate loads the stored locations and
 * binds the container, then LoadDetailsTask copies the session's details off the main thread and
 * hands them to buildForm, which creates one labelled row per detail plus an Update button. Every
 * generated field is tagged with its SupervisorDetails object and kept in childViews, which the
 * lookups, collectValues and onActivityResult all rely on, so none of them can run before
 * buildForm. Pressing Update matches the location code, writes field values back into the session,
 * saves it as COMPLETED and starts ValidateLocationTask, which closes the screen only when the
 * service answers "Success".
 */
package pelnerel.busstop;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.busstop.manage.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.serialization.PropertyInfo;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

import pelnerel.busstop.Models.XmlModels.Locations;
import pelnerel.busstop.Models.XmlModels.Orders;
import pelnerel.busstop.Models.XmlModels.SupervisorDetails;
import pelnerel.busstop.adapters.OrderSpinnerAdapter;
import pelnerel.busstop.fragments.TimePickerFragment;
import pelnerel.busstop.utilities.DatabaseHelper;
import pelnerel.busstop.utilities.DatabaseManager;
import pelnerel.busstop.utilities.SaveAssessment;
import pelnerel.busstop.utilities.SoapHandler;
import pelnerel.busstop.utilities.Util;

public class UpdatePreAssessment extends AppCompatActivity {

    /**
     * Holds the generated rows and the Update button; set by bindViews. Being static, it refers to
     * the layout of the most recently created instance of this activity.
     */
    public static LinearLayout container;
    /**
     * Filled by LoadDetailsTask with a copy of the session's details; being static, it keeps its
     * last value across instances.
     */
    private static List<SupervisorDetails> supervisorDetails;
    private List<String> locationCodes;
    /**
     * Stored locations from the database; locPosition indexes into this list and the Update
     * handler matches the typed code against it.
     */
    private ArrayList<Locations> locations;
    private TextView formNameView;
    /**
     * Positions in the spinner lists, where 0 is the "Select" placeholder that buildForm inserts;
     * 0 also means "nothing chosen yet", which lets buildForm fill a spinner from its stored value
     * or default option. They survive recreation through the saved-state bundle.
     */
    private Integer locPosition = 0, workOrderPos = 0, maintenancePos = 0, componentPos = 0;
    /**
     * Set in onBackPressed; once true, onSaveInstanceState stops saving the location position.
     */
    private Boolean backPressed = false;
    private NetworkHelper connectionHelper;
    private ProgressDialog progressDialog;
    private SharedPreferences prefs;
    private ArrayList<View> childViews;
    /**
     * Read back from saved state; when true, an empty auto-complete field is filled with the code
     * of locations[locPosition].
     */
    boolean locSelected = false;
    /**
     * busstopId is captured from the busstop_id field in collectValues and passed to the session
     * as its location; address mirrors the map field's text so it can be saved and restored.
     */
    private String busstopId = "", address = "";
    /**
     * Copied from the session in LoadDetailsTask and sent as the formType parameter during
     * validation.
     */
    String formType;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form_detail);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowHomeEnabled(true);
        actionBar.setTitle("Pre-Assessment");
        progressDialog = new ProgressDialog(this);
        connectionHelper = new NetworkHelper(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        locations = new ArrayList<>();
        DatabaseHelper helper = DatabaseManager.getInstance().getHelper();
        locations = helper.getAllLocations();
        locationCodes = new ArrayList<>();
        // Must run before LoadDetailsTask, whose onPostExecute passes container to buildForm.
        bindViews();
        // Without a network the details task is never started, so the form stays empty and only
        // the alert is shown.
        if (connectionHelper.isNetworkAvailable())
            new LoadDetailsTask().execute();
        else
            connectionHelper.showNetworkAlert();

        // Phones are held in portrait, following the sensor between normal and reversed portrait;
        // tablets may rotate freely.
        if (!isTablet(getApplicationContext()))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // Keys match those written in onSaveInstanceState; a missing LocPosition, as after a back
        // press, reads as Bundle's default 0.
        if (savedInstanceState != null) {
            locPosition = savedInstanceState.getInt("LocPosition");
            locSelected = savedInstanceState.getBoolean("isLocSelected");
            workOrderPos = savedInstanceState.getInt("WorkOrder");
            maintenancePos = savedInstanceState.getInt("MaintenanceType");
            componentPos = savedInstanceState.getInt("ComponentCode");
            address = savedInstanceState.getString("address");
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // LocPosition is left out after a back press, so a later restore falls back to position 0.
        if (locPosition != null && !backPressed)
            outState.putInt("LocPosition", locPosition);
        outState.putInt("WorkOrder", workOrderPos);
        outState.putInt("MaintenanceType", maintenancePos);
        outState.putInt("ComponentCode", componentPos);
        outState.putBoolean("isLocSelected", locSelected);
        outState.putString("address", address);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStop() {
        // Dismissing here keeps a dialog shown by ValidateLocationTask from outliving the visible
        // activity.
        if (progressDialog != null)
            progressDialog.dismiss();
        super.onStop();
    }

    /**
     * Builds one horizontal row per detail, with its name on the left and a field chosen by detail
     * type on the right, records each field in childViews and ends with the Update button.
     * Restored positions and the address are read here, so those fields show the state saved
     * before recreation.
     */
    private void buildForm(LinearLayout container, final List<SupervisorDetails> details) {
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Label and field halves both use weight 1, so they split each row equally.
        LayoutParams outer = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, 2);
        LayoutParams child = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, 1);
        LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LayoutParams textParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        LayoutParams fieldsparams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        outer.setMargins(30, 10, 30, 0);
        textParams.setMargins(20, 0, 0, 0);
        fieldsparams.setMargins(10, 0, 20, 0);

        // Rebuilt on each call; its order follows details, skipping details whose type produced no
        // field.
        childViews = new ArrayList<>();

        for (int j = 0; j < details.size(); j++) {
            View view = null;
            LinearLayout outerlayout = new LinearLayout(this);
            outerlayout.setOrientation(LinearLayout.HORIZONTAL);
            outerlayout.setGravity(Gravity.CENTER_VERTICAL);
            outerlayout.setLayoutParams(outer);
            LinearLayout layLeft = new LinearLayout(this);
            LinearLayout layRight = new LinearLayout(this);
            layLeft.setLayoutParams(child);
            layRight.setLayoutParams(child);
            TextView text = new TextView(this);
            text.setTextSize(20);
            text.setLayoutParams(textParams);
            text.setText(details.get(j).getDetailName());
            text.setPadding(50, 20, 20, 20);
            layLeft.addView(text);
            outerlayout.addView(layLeft);
            // Detail types not handled below leave view null, and the whole row, label included,
            // is then dropped.
            switch (details.get(j).getDetailType()) {
                case "text":
                    view = inflater.inflate(R.layout.edittext, null);
                    // The tag links the field back to its detail so the lookups and collectValues
                    // can find and update it.
                    view.setTag(details.get(j));
                    ((EditText) view).setEms(20);
                    view.setLayoutParams(fieldsparams);
                    ((EditText) view).setGravity(Gravity.LEFT);
                    // The user name and id always come from preferences and are locked, whatever
                    // value the detail carries.
                    if (details.get(j).getDetailId().equalsIgnoreCase("user_name")) {
                        ((EditText) view).setText(prefs.getString(getString(R.string.SupervisorName), ""));
                        view.setEnabled(false);
                    } else if (details.get(j).getDetailId().equalsIgnoreCase("user_id")) {
                        ((EditText) view).setText(prefs.getString(getString(R.string.SupervisorId), ""));
                        view.setEnabled(false);
                    } else if (details.get(j).getDetailValue() != null)
                        ((EditText) view).setText(details.get(j).getDetailValue());

                    break;
                case "map":
                    view = inflater.inflate(R.layout.textview_with_map, null);
                    view.setTag(details.get(j));
                    ((TextView) view).setEms(20);
                    view.setLayoutParams(fieldsparams);
                    if (details.get(j).getDetailValue() != null)
                        ((TextView) view).setText(address = details.get(j).getDetailValue());
                    else
                        ((TextView) view).setText(address);
                    view.setEnabled(false);
                    break;
                case "drop_down":
                    // The string "true" gives a locked auto-complete location field and "false" a
                    // spinner of orders; any other value yields no field.
                    switch (details.get(j).getAutoPopulate()) {
                        case "true":
                            view = inflater.inflate(R.layout.auto_input_field, null);
                            view.setTag(details.get(j));
                            ((AutoCompleteTextView) view).setEms(20);
                            view.setLayoutParams(fieldsparams);
                            // A stored value wins; otherwise the restored location's code is used.
                            // The field is disabled, so its text changes only from code such as
                            // onActivityResult.
                            if (details.get(j).getDetailValue() != null)
                                ((AutoCompleteTextView) view).setText(details.get(j).getDetailValue());
                            else if (locSelected)
                                ((AutoCompleteTextView) view).setText(locations.get(locPosition).getLocationCode());

                            view.setEnabled(false);
                            break;
                        case "false":
                            view = inflater.inflate(R.layout.spinner, null);
                            view.setTag(details.get(j));
                            view.setLayoutParams(fieldsparams);
                            DatabaseHelper helper = DatabaseManager.getInstance().getHelper();
                            // Options come from the database through an id looked up from the
                            // detail id.
                            List<Orders> workOrders = helper.getWorkOrders(helper.getWorkOrderID(details.get(j).getDetailId()));
                            Orders placeholder = new Orders();
                            placeholder.setOrder("Select");
                            // The placeholder at index 0 shifts every real order up by one
                            // position.
                            workOrders.add(0, placeholder);
                            OrderSpinnerAdapter adapter = new OrderSpinnerAdapter(workOrders, this);
                            ((Spinner) view).setAdapter(adapter);

                            // For the three known ids, a stored value (parsed as an integer order
                            // id) wins, then a non-zero default option, else the current position.
                            // Both lookups happen only while the position is 0, so a restored or
                            // user-chosen position is kept. Example: value "7" with orders
                            // [Select, id 3, id 7] gives position 2. A non-numeric value throws
                            // here and ends form building in onPostExecute's catch.
                            switch (details.get(j).getDetailId()) {
                                case "work_order_type":
                                    if (details.get(j).getDetailValue() != null && workOrderPos == 0) {
                                        workOrderPos = findOrderIndex(workOrders, Integer.valueOf(details.get(j).getDetailValue()));
                                        ((Spinner) view).setSelection(workOrderPos);
                                    } else if (details.get(j).getDefaultOpt() != 0 && workOrderPos == 0) {
                                        workOrderPos = findOrderIndex(workOrders, details.get(j).getDefaultOpt());
                                        ((Spinner) view).setSelection(workOrderPos);
                                    } else {
                                        ((Spinner) view).setSelection(workOrderPos);
                                    }
                                    break;
                                case "maintenance_type":
                                    if (details.get(j).getDetailValue() != null && maintenancePos == 0) {
                                        maintenancePos = findOrderIndex(workOrders, Integer.valueOf(details.get(j).getDetailValue()));
                                        ((Spinner) view).setSelection(maintenancePos);
                                    } else if (details.get(j).getDefaultOpt() != 0 && maintenancePos == 0) {
                                        maintenancePos = findOrderIndex(workOrders, details.get(j).getDefaultOpt());
                                        ((Spinner) view).setSelection(maintenancePos);
                                    } else {
                                        ((Spinner) view).setSelection(maintenancePos);
                                    }
                                    break;
                                case "component_code":
                                    if (details.get(j).getDetailValue() != null && componentPos == 0) {
                                        componentPos = findOrderIndex(workOrders, Integer.valueOf(details.get(j).getDetailValue()));
                                        ((Spinner) view).setSelection(componentPos);
                                    } else if (details.get(j).getDefaultOpt() != 0 && componentPos == 0) {
                                        componentPos = findOrderIndex(workOrders, details.get(j).getDefaultOpt());
                                        ((Spinner) view).setSelection(componentPos);
                                    } else {
                                        ((Spinner) view).setSelection(componentPos);
                                    }
                                    break;
                            }

                            // Copied into a final local so the listener can read which detail it
                            // belongs to.
                            final int index = j;
                            ((Spinner) view).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                                    // Records the chosen position so onSaveInstanceState can keep
                                    // it; spinners with other ids are not tracked.
                                    switch (details.get(index).getDetailId()) {
                                        case "work_order_type":
                                            workOrderPos = i;
                                            break;
                                        case "maintenance_type":
                                            maintenancePos = i;
                                            break;
                                        case "component_code":
                                            componentPos = i;
                                            break;
                                    }
                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> adapterView) {

                                }
                            });
                            break;
                    }
                    break;
                case "Date":
                    view = inflater.inflate(R.layout.textview, null);
                    view.setLayoutParams(fieldsparams);
                    view.setTag(details.get(j));
                    ((TextView) view).setEms(20);
                    if (details.get(j).getDetailValue() != null)
                        ((TextView) view).setText(details.get(j).getDetailValue());
                    else {
                        // With no stored value, today's date is shown as two-digit day, short
                        // month name and four-digit year in the device locale.
                        SimpleDateFormat formatter = new SimpleDateFormat("dd/MMM/yyyy", Locale.getDefault());
                        Date now = new Date();
                        String date = formatter.format(now);
                        ((TextView) view).setText(date);
                    }

                    break;
                case "Time":
                    view = inflater.inflate(R.layout.textview_with_clock, null);
                    view.setLayoutParams(fieldsparams);
                    view.setTag(details.get(j));
                    ((TextView) view).setEms(20);
                    if (details.get(j).getDetailValue() != null)
                        ((TextView) view).setText(details.get(j).getDetailValue());
                    else {
                        // Current time in 12-hour form with an AM/PM marker.
                        SimpleDateFormat formatter = new SimpleDateFormat("hh:mm a", Locale.getDefault());
                        Date now = new Date();
                        String time = formatter.format(now);
                        ((TextView) view).setText(time);
                    }
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens the time picker through the framework fragment manager.
                            new TimePickerFragment().show(getFragmentManager(), "timePicker");
                        }
                    });

                    break;

            }
            // Only rows that got a field are added to the layout and to childViews.
            if (view != null) {
                childViews.add(view);
                layRight.addView(view);
                outerlayout.addView(layRight);
                container.addView(outerlayout);
            }
        }

        // Appended after all rows, with a larger top margin on tablets.
        Button update = new Button(this);
        if (isTablet(getApplicationContext()))
            buttonParams.setMargins(0, 20, 0, 0);
        else
            buttonParams.setMargins(0, 6, 0, 0);
        update.setLayoutParams(buttonParams);
        update.setText(" Update ");
        update.setTypeface(null, Typeface.BOLD);
        update.setTextColor(getResources().getColor(android.R.color.white));
        update.setPadding(25, 15, 25, 15);
        update.setBackgroundResource(R.drawable.button_drawable);
        container.addView(update);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Takes the first drop_down field in form order; the cast requires that field to
                // be the auto-complete location field.
                final AutoCompleteTextView locationCode = (AutoCompleteTextView) findViewByDetailType(container, "drop_down");
                TextView address = (TextView) findViewByDetailId(container, "address");
                // An empty location code blocks saving and marks the field as required.
                if (!(locationCode.getText().toString().isEmpty())) {
                    // Matching ignores case and the last match wins; it rewrites the field with
                    // the stored code and fills the address. With no match, the typed text is
                    // validated as is.
                    for (int k = 0; k < locations.size(); k++)
                        if (locations.get(k).getLocationCode().equalsIgnoreCase(locationCode.getText().toString())) {
                            locPosition = k;
                            locationCode.setText(locations.get(k).getLocationCode());
                            address.setText(locations.get(k).getAddress());
                            UpdatePreAssessment.this.address = locations.get(k).getAddress();
                        }
                    // Saves the assessment as COMPLETED before the server check, so the local save
                    // happens whatever the validation result.
                    collectValues();
                    // Must follow collectValues, which sets busstopId from the busstop_id field.
                    MainActivity.assessmentSession.setLocation(busstopId);
                    if (connectionHelper.isNetworkAvailable())
                        new ValidateLocationTask(UpdatePreAssessment.this).execute(locationCode.getText() + "");
                    else
                        connectionHelper.showNetworkAlert();
                } else {
                    locationCode.requestFocus();
                    locationCode.setError("Field Required");
                }
            }
        });
    }

    /**
     * Searches from index 1, skipping the placeholder, and compares order ids as text ignoring
     * case; for id 12 it looks for "12". Returns 0, the placeholder, when nothing matches.
     */
    private int findOrderIndex(List<Orders> workOrders, int id) {
        for (int i = 1; i < workOrders.size(); i++)
            if (workOrders.get(i).getOrderId().equalsIgnoreCase(id + ""))
                return i;

        return 0;
    }

    /**
     * Linear search of childViews for the first field whose tag has the given detail id, ignoring
     * case; returns null if none. Each tag visited is logged at error level.
     */
    private View findViewByDetailId(ViewGroup container, String detailId) {
        for (int i = 0; i < childViews.size(); i++) {
            View v = childViews.get(i);
            SupervisorDetails detail = (SupervisorDetails) v.getTag();
            if (detail != null) {
                Log.e("what found is", detail.getDetailId());
                if (detail.getDetailId().equalsIgnoreCase(detailId)) {
                    Log.e("Found ", detail.getDetailName() + "---" + detail.getDetailId());
                    return v;
                }
            }
        }
        return null;
    }

    /**
     * Same search as findViewByDetailId but by detail type, so it returns the first field of that
     * type in form order.
     */
    private View findViewByDetailType(ViewGroup container, String detailType) {
        for (int i = 0; i < childViews.size(); i++) {
            System.out.println("><>< " + i);
            View v = childViews.get(i);
            SupervisorDetails detail = (SupervisorDetails) v.getTag();
            if (detail != null) {
                Log.e("what found is", detail.getDetailType());
                if (detail.getDetailType().equalsIgnoreCase(detailType)) {
                    Log.e("Found ", detail.getDetailName() + "---" + detail.getDetailType());
                    return v;
                }
            }
        }
        return null;
    }

    private void bindViews() {
        container = (LinearLayout) findViewById(R.id.lyt_container);
        formNameView = (TextView) findViewById(R.id.textViewAssessmentFormName);
    }

    /**
     * Writes each field's current content back into its tagged detail, stores the resulting list
     * in the session and saves it as COMPLETED.
     */
    private void collectValues() {
        ArrayList<SupervisorDetails> supervisorDetails = new ArrayList<>();
        List<View> childViews = this.childViews;
        System.out.println("ChildViews >>" + childViews.size());
        for (int i = 0; i < childViews.size(); i++) {
            // AutoCompleteTextView extends EditText and EditText extends TextView, so this branch
            // must come before the TextView branch to catch text fields and the bus stop id.
            if (childViews.get(i) instanceof EditText || childViews.get(i) instanceof AutoCompleteTextView) {
                SupervisorDetails detail = (SupervisorDetails) childViews.get(i).getTag();
                // Overwrites the detail's value with the field text, including locked fields.
                detail.setDetailValue(((EditText) childViews.get(i)).getText().toString());
                supervisorDetails.add(detail);
                if (detail.getDetailId().equalsIgnoreCase("busstop_id"))
                    busstopId = detail.getDetailValue();
            } else if (childViews.get(i) instanceof TextView) {
                SupervisorDetails detail = (SupervisorDetails) childViews.get(i).getTag();
                if (detail != null) {
                    // Date, time and map fields land here; fields without a tag are skipped.
                    detail.setDetailValue(((TextView) childViews.get(i)).getText().toString());
                    supervisorDetails.add(detail);
                }
            } else if (childViews.get(i) instanceof Spinner) {
                SupervisorDetails detail = (SupervisorDetails) childViews.get(i).getTag();
                if (detail != null) {
                    // Stores the order id of the selected item, which is the placeholder order
                    // when nothing was chosen.
                    detail.setDetailValue(((Orders) ((Spinner) childViews.get(i)).getSelectedItem()).getOrderId());
                    supervisorDetails.add(detail);
                }
            } else if (childViews.get(i) instanceof ImageView) {
                SupervisorDetails detail = (SupervisorDetails) childViews.get(i).getTag();
                // Image fields are stored as PNG bytes; PNG is lossless, so the quality argument
                // has no effect.
                Bitmap bitmap = ((BitmapDrawable) ((ImageView) childViews.get(i)).getDrawable()).getBitmap();
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.PNG, 90, stream);
                byte[] bytes = stream.toByteArray();
                detail.setImageData(bytes);
                supervisorDetails.add(detail);
            }
        }
        // Replaces the session's detail list with the values just read.
        MainActivity.assessmentSession.setSupervisorDetails(supervisorDetails);
        saveAssessmentWithStatus("COMPLETED");
    }

    /**
     * Copies the session's details on a background thread and builds the form with them on the
     * main thread.
     */
    class LoadDetailsTask extends AsyncTask<String, Void, List<SupervisorDetails>> {
        @Override
        protected List<SupervisorDetails> doInBackground(String... s) {
            try {
                // If this copy throws, the static field keeps whatever it held before, and that is
                // what gets returned.
                supervisorDetails = new ArrayList<>(MainActivity.assessmentSession.getSupervisorDetails());
                formType = MainActivity.assessmentSession.getFormType();
                for (int i = 0; i < locations.size(); i++)
                    locationCodes.add(locations.get(i).getLocationCode());

            } catch (Exception ex) {
                Util.POST_EXCEPTION(ex);
            }
            return supervisorDetails;
        }

        @Override
        protected void onPostExecute(List<SupervisorDetails> details) {
            super.onPostExecute(details);
            try {
                // A null result shows a toast instead of a form.
                if (details != null) {
                    if (MainActivity.assessmentSession.getFormName() != null)
                        formNameView.setText(MainActivity.assessmentSession.getFormName());
                    buildForm(container, details);
                } else
                    Toast.makeText(UpdatePreAssessment.this, "Response Null from DB", Toast.LENGTH_SHORT).show();
            } catch (Exception ex) {
                // Exceptions from buildForm, such as a non-numeric stored spinner value, are
                // reported here, leaving the form partly built.
                Util.POST_EXCEPTION(ex);
            }
        }
    }

    /**
     * Posts the location code, group id and form type to the ValidateLocation SOAP method and
     * shows the result; it finishes the activity only on "Success".
     */
    private class ValidateLocationTask extends AsyncTask<String, Integer, String> {
        String message = "", locationCode = "";
        SharedPreferences prefs;

        public ValidateLocationTask(Context context) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        @Override
        protected String doInBackground(String... locCode) {
            locationCode = locCode[0];
            List<PropertyInfo> properties = new ArrayList<>();
            PropertyInfo codeParam = new PropertyInfo();
            codeParam.setName("locationCode");
            codeParam.setValue(locationCode);
            properties.add(codeParam);

            PropertyInfo groupParam = new PropertyInfo();
            groupParam.setName("groupId");
            // Group id comes from preferences, defaulting to 0 when never stored.
            groupParam.setValue(prefs.getInt("GroupId", 0));
            properties.add(groupParam);

            PropertyInfo formTypeParam = new PropertyInfo();
            formTypeParam.setName("formType");
            formTypeParam.setValue(formType);
            properties.add(formTypeParam);

            String responseXml = null;
            try {
                // An I/O or parse failure is reported and leaves responseXml null.
                responseXml = new SoapHandler(UpdatePreAssessment.this).callSoapMethod("http://tempuri.org/ValidateLocation", "ValidateLocation", properties);
                System.out.println(responseXml);
            } catch (IOException e) {
                Util.POST_EXCEPTION(e);
            } catch (XmlPullParserException e) {
                Util.POST_EXCEPTION(e);
            }

            Document doc = null;
            // the SOAP call may have failed and left no response to parse
            if (responseXml != null) {
                try {
                    DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder documentBuilder = factory.newDocumentBuilder();
                    doc = documentBuilder.parse(new InputSource(new StringReader(responseXml)));

                } catch (SAXException e) {
                    Util.POST_EXCEPTION(e);
                } catch (IOException e) {
                    Util.POST_EXCEPTION(e);
                } catch (ParserConfigurationException e) {
                    Util.POST_EXCEPTION(e);
                }
            }
            if (doc != null) {
                // The first Message element's text is the answer; without one, message stays
                // empty.
                NodeList messages = doc.getElementsByTagName("Message");
                if (messages.getLength() > 0) {
                    message = messages.item(0).getTextContent();
                }
            }
            return message;
        }

        @Override
        protected void onPostExecute(String message) {
            super.onPostExecute(message);
            // Hides the dialog opened in onPreExecute; onStop later dismisses it.
            progressDialog.hide();
            // Only "Success" accepts the location; any other answer is shown and the screen stays
            if (message.equalsIgnoreCase("Success")) {
                Toast.makeText(UpdatePreAssessment.this, "Details updated", Toast.LENGTH_SHORT).show();
                finish();
            } else if (message.isEmpty())
                Toast.makeText(UpdatePreAssessment.this, "Network Error! Please check your internet connection", Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(UpdatePreAssessment.this, message, Toast.LENGTH_LONG).show();
        }

        @Override
        protected void onPreExecute() {
            progressDialog.setTitle("Validating Details");
            // The dialog cannot be cancelled, so the form is blocked until the answer arrives.
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }
    }

    // large and xlarge screens count as tablets
    public boolean isTablet(Context context) {
        // Masks the size bits of screenLayout and compares them with the large and xlarge size
        // classes.
        boolean xlarge = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Sets the status, writes the session through SaveAssessment and inserts it into the database.
     * A first save uses the current Unix time in seconds as the id, so 1,234,567 ms gives "1234";
     * later saves pass the stored object path back in its place.
     */
    public void saveAssessmentWithStatus(String status) {
        MainActivity.assessmentSession.setAssessmentStatus(status);
        String assessmentId = Long.valueOf(System.currentTimeMillis() / 1000).toString();
        if (MainActivity.assessmentSession.getObject_path() == null) {
            MainActivity.assessmentSession.setObject_path(SaveAssessment.saveData(UpdatePreAssessment.this, MainActivity.assessmentSession, assessmentId));
        } else {
            MainActivity.assessmentSession.setObject_path(SaveAssessment.saveData(UpdatePreAssessment.this, MainActivity.assessmentSession, MainActivity.assessmentSession.getObject_path()));
        }
        DatabaseManager.getInstance().getHelper().insertAssessmentintoDB(MainActivity.assessmentSession);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result with data and request code 111 is handled; it fills the address and bus
        // stop fields from the extras and puts the cursor after the new bus stop text.
        if (data != null)
            if (requestCode == 111) {
                TextView address = (TextView) findViewByDetailId(container, "address");
                // The cast requires the busstop_id field to be an auto-complete field.
                EditText busstop = (AutoCompleteTextView) findViewByDetailId(container, "busstop_id");
                address.setText(data.getStringExtra("address"));
                busstop.setText(data.getStringExtra("locationCode"));
                busstop.setSelection(busstop.getText().length());
            }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Set after the default handling so any later onSaveInstanceState omits the location
        // position.
        backPressed = true;
        finish();
    }

}
