/*
 * Builds and runs a pre-assessment screen that turns supervisor detail rows from the local
 * database into a form, lets the user pick a location or equipment code, checks that code with a
 * SOAP service and then opens the assessment screen. onCreate loads the form and the code list,
 * then LoadFormDetailsTask reads the detail rows and calls buildFormFields, which records every
 * input it creates in formViews. The start button calls collectFormValues and then
 * ValidateLocationTask, whose reply leads either to AssessmentActivity, to a dialog, or to
 * MaintenanceDataTask, which feeds openAssessment and attachSelectedOptions. The finders,
 * collectFormValues and the selection indices all rely on formViews and on the locations list, and
 * every step writes its results into the shared MainActivity.assessmentSession.
 */
package pelnerel.busstop;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.busstop.manage.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.serialization.PropertyInfo;
import org.simpleframework.xml.core.Persister;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

import pelnerel.busstop.Models.XmlModels.AssessmentDownloadModels.image;
import pelnerel.busstop.Models.XmlModels.AssessmentDownloadModels.xQuestion;
import pelnerel.busstop.Models.XmlModels.AssessmentDownloadModels.xmlAssetItem;
import pelnerel.busstop.Models.XmlModels.AssessmentDownloadModels.xmlQuestions;
import pelnerel.busstop.Models.XmlModels.AssessmentForm;
import pelnerel.busstop.Models.XmlModels.AssessmentSession;
import pelnerel.busstop.Models.XmlModels.AssetItem;
import pelnerel.busstop.Models.XmlModels.AssetItemQuestion;
import pelnerel.busstop.Models.XmlModels.EventSessions;
import pelnerel.busstop.Models.XmlModels.Locations;
import pelnerel.busstop.Models.XmlModels.Option;
import pelnerel.busstop.Models.XmlModels.Orders;
import pelnerel.busstop.Models.XmlModels.SupervisorDetails;
import pelnerel.busstop.adapters.OrderSpinnerAdapter;
import pelnerel.busstop.fragments.TimePickerFragment;
import pelnerel.busstop.utilities.DatabaseHelper;
import pelnerel.busstop.utilities.DatabaseManager;
import pelnerel.busstop.utilities.SoapHandler;
import pelnerel.busstop.utilities.Util;
import pelnerel.busstop.utilities.VirtualDb;

public class PreAssessmentActivity extends AppCompatActivity {
    /**
     * Read from the "SelectedFormID" preference in onCreate, with 1000 when none is stored.
     * LoadFormDetailsTask sends it to the database as a string key.
     */
    private static int formId;
    private SharedPreferences prefs;
    public LinearLayout container = null;
    private AssessmentForm form = null;
    /**
     * Static, so it holds the rows of the last load; LoadFormDetailsTask sets it to null when that
     * load fails.
     */
    private static List<SupervisorDetails> formDetails;
    private AutoCompleteTextView locationInput;
    private String formType;
    /**
     * Remembered positions: locationIndex points into locations, and the other three point into
     * their spinners, where 0 is the "Select" placeholder. All four go into the saved instance
     * state so a rebuilt form can restore them.
     */
    private Integer locationIndex = 0, workOrderIndex = 0,
            maintenanceTypeIndex = 0,
            componentCodeIndex = 0;
    /**
     * Once set, onSaveInstanceState no longer saves LocPosition.
     */
    private Boolean backPressed = false;
    /**
     * Filled by collectFormValues from the detail whose id is "busstop_id". It is sent to
     * GetMaintenanceData and passed on as the locationId extra.
     */
    private String busstopId = "";
    private TextView formTitleView;
    private NetworkHelper networkHelper;
    private ProgressDialog progressDialog;
    /**
     * Equipment codes for preference group 9 and all locations for other groups. It backs the code
     * suggestions, and locationIndex indexes into it.
     */
    private List<Locations> locations;
    /**
     * Holds one input view per rendered detail row, in detail order. Each view carries its
     * SupervisorDetails as its tag, except the group-9 code row, whose tag is on the inner
     * locationInput, so finders that skip untagged views cannot reach that row.
     */
    private ArrayList<View> formViews;
    /**
     * Set when a suggestion is picked. Together with locationIndex it decides whether a rebuilt
     * form refills the code field.
     */
    boolean locationSelected = false;
    private LocationManager locationManager;
    /**
     * Address of the last picked location; it is saved with the instance state and shown in the
     * map field.
     */
    private String address = "";
    private TextView editLocationButton;
    private HashMap<Integer, String> imagesWithKey;

    /**
     * Pairs each local question with the server answer whose question id matches, ignoring case,
     * and stores an Option on that question by type. Unmatched questions get an empty Option, and
     * the same list is returned. For example, a MultiSelect answer with options (id "3", value
     * "Red") and (id "5", value "Blue") gives option id "3, 5" and text "Red, Blue".
     */
    private ArrayList<AssetItemQuestion> attachSelectedOptions(ArrayList<AssetItemQuestion> assetQues, xmlQuestions xQues) {

        for (int i = 0; i < assetQues.size(); i++) {

            // Set to 1 once a server question matches; if it is still 0 after the inner loop, the
            // empty fallback below runs.
            int isFound = 0;
            for (int j = 0; j < xQues.getQuestions().size(); j++) {
                // A fresh map for each candidate, so an image answer never shares its map with
                // another question.
                imagesWithKey = new HashMap<>();
                xQuestion xQuestion = xQues.getQuestions().get(j);
                if (xQuestion.getQuesId().equalsIgnoreCase(assetQues.get(i).getQuestionID()))
                {
                    Option option = new Option();
                    option.setAssetQuestion(assetQues.get(i));
                    isFound = 1;

                    // Single-answer types, including free text, keep one value: only the last
                    // server option is read.
                    if (assetQues.get(i).getQuesType().equalsIgnoreCase("MultipleChoice") || assetQues.get(i).getQuesType().equalsIgnoreCase("TwoChoice") || assetQues.get(i).getQuesType().equalsIgnoreCase("Text"))
                    {
                        if (xQuestion.getOption() != null ) {

                            for (int k = 0; k < xQuestion.getOption().size(); k++) {
                                // The earlier entries are skipped, so when several options arrive
                                // the last one wins.
                                if (k == xQuestion.getOption().size() - 1 ){
                                    option.setOptionId(xQuestion.getOption().get(k).getOptID());
                                    // An option that arrives with an id but no text gets its text
                                    // from the local Option table. A failed lookup is reported and
                                    // leaves the text empty.
                                    if (xQuestion.getOption().get(k).getOptValue().isEmpty() && !xQuestion.getOption().get(k).getOptID().isEmpty() )
                                    {
                                        try {
                                            String value = DatabaseManager.getInstance().getHelper().getOptValueByID("Option", xQuestion.getOption().get(k).getOptID());
                                            option.setOption(value);
                                        } catch (Exception e) {
                                            Util.POST_EXCEPTION(e);
                                            option.setOption("");
                                        }
                                    }else{
                                        option.setOption(xQuestion.getOption().get(k).getOptValue());
                                    }
                                }

                            }
                        }
                        else{
                            // No options means an empty answer; the question is still marked
                            // selected further down.
                            option.setAssetQuestion(assetQues.get(i));
                            option.setOption("");
                            assetQues.get(i).setSelectedOption(option);
                        }
                    }
                    else if(assetQues.get(i).getQuesType().equalsIgnoreCase("MultiSelect")){

                        // Options are joined in server order. Without options the Option keeps
                        // only its question link.
                        if (xQuestion.getOption() != null) {

                            StringBuilder valuesBuilder = new StringBuilder();
                            StringBuilder idBuilder = new StringBuilder();

                            for (int k = 0; k < xQuestion.getOption().size(); k++) {

                                // Puts ", " before every entry except the first, so two entries
                                // give "a, b".
                                if (k != 0 && (k < xQuestion.getOption().size()) ) {
                                    idBuilder.append(", ");
                                    valuesBuilder.append(", ");
                                }

                                valuesBuilder.append( xQuestion.getOption().get(k).getOptValue());
                                idBuilder.append( xQuestion.getOption().get(k).getOptID());
                            }
                            option.setOptionId(idBuilder.toString());
                            option.setOption(valuesBuilder.toString());
                        }
                    }else if( assetQues.get(i).getQuesType().equalsIgnoreCase("Image")){

                        // Image answers are carried as base64 strings keyed by position; the byte
                        // list and URI list set on the option stay empty.
                        ArrayList<byte[]> images = new ArrayList<>();
                        ArrayList<String> images_uri = new ArrayList<>();
                        List<image> allImages = new ArrayList<>();

                        // Only the first option's images are read, and entries with an empty
                        // base64 string are dropped.
                        if ((xQuestion.getOption() != null) && (xQuestion.getOption().get(0).getImages() != null)) {

                            for (int k = 0; k < xQuestion.getOption().get(0).getImages().size(); k++) {

                                if ( !xQuestion.getOption().get(0).getImages().get(k).getImageBase64().isEmpty()) {
                                    allImages.add(xQuestion.getOption().get(0).getImages().get(k));
                                }

                            }

                            // Keys are renumbered from 0 over the images that were kept, so the
                            // list ["a", "", "b"] becomes {0: "a", 1: "b"}.
                            for (int k = 0; k < allImages.size(); k++) {
                                imagesWithKey.put(k, allImages.get(k).getImageBase64());
                            }

                            option.setImages_uri(images_uri);
                            option.setImagesData(images);

                            Log.e("AWS IMAGESSS", "" + imagesWithKey.size());
                            option.setImages_with_key(imagesWithKey);

                        }else
                        {
                            option.setImagesData(images);
                        }
                    }
                    // Every matched question is marked selected, whatever its type. Types not
                    // listed above get an Option that holds only the question link and id.
                    option.setIsSelected(1);
                    option.setQuestionId(xQuestion.getQuesId());
                    assetQues.get(i).setSelectedOption(option);
                    // Stops at the first matching server question, so later duplicates are
                    // ignored.
                    break;
                }
            }
            // The fallback leaves isSelected unset, which tells a question with no server answer
            // apart from one that has an empty answer.
            if (isFound == 0) {
                Option option = new Option();
                option.setQuestionId(assetQues.get(i).getQuestionID());
                option.setAssetQuestion(assetQues.get(i));
                option.setOption("");
                assetQues.get(i).setSelectedOption(option);
            }
        }
        return assetQues;
    }

    /**
     * Creates one horizontal row per detail, with a label column and an input column, and picks
     * the input by detail type. A detail whose type or autoPopulate value is not handled produces
     * no field and so no row. Each input is added to formViews in order, and the start button
     * comes last.
     */
    private void buildFormFields(LinearLayout layout, final List<SupervisorDetails> details) {
        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        LinearLayout.LayoutParams outerLP =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT, 2.0f);


        LinearLayout.LayoutParams columnLP =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        LinearLayout.LayoutParams buttonLP =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams inputTextLP =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        LinearLayout.LayoutParams input_lbl_LP =
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);

        // These margins and the paddings below are raw pixels, not density-independent units.
        outerLP.setMargins(30, 10, 30, 0);
        input_lbl_LP.setMargins(20, 0, 0, 0);
        inputTextLP.setMargins(10, 0, 20, 0);

        // Starting with a new list means the finders and collectFormValues see only the views of
        // this build.
        formViews = new ArrayList<View>();

        for (int i = 0; i < details.size(); i++) {
            View field = null;
            LinearLayout formDetailRow = new LinearLayout(this);
            formDetailRow.setOrientation(LinearLayout.HORIZONTAL);
            formDetailRow.setGravity(Gravity.CENTER_VERTICAL);
            formDetailRow.setLayoutParams(outerLP);

            LinearLayout formDetailLabelCol = new LinearLayout(this);
            LinearLayout formDetailInputCol = new LinearLayout(this);
            formDetailLabelCol.setLayoutParams(columnLP);
            formDetailInputCol.setLayoutParams(columnLP);

            TextView detail = new TextView(this);
            detail.setTextSize(20);
            detail.setLayoutParams(input_lbl_LP);
            detail.setText(details.get(i).getDetailName());
            detail.setPadding(50, 20, 20, 20);

            formDetailLabelCol.addView(detail);
            formDetailRow.addView(formDetailLabelCol);

            // The switch is on the exact, case-sensitive type strings.
            switch (details.get(i).getDetailType()) {
                // A Date field shows today in dd/MMM/yyyy using the device locale, for example
                // 05/Mar/2024 style text.
                case "Date":
                    field = inflater.inflate(R.layout.textview, null);
                    field.setLayoutParams(inputTextLP);
                    field.setTag(details.get(i));
                    ((TextView) field).setEms(20);
                    ((TextView) field).setText(new SimpleDateFormat(
                            "dd/MMM/yyyy", Locale.getDefault()).format(new Date()));
                    break;

                // A Time field shows the current time as 12-hour text with AM/PM in the US locale,
                // and tapping it opens TimePickerFragment.
                case "Time":
                    field = inflater.inflate(R.layout.textview_with_clock, null);
                    field.setLayoutParams(inputTextLP);
                    field.setTag(details.get(i));
                    ((TextView) field).setEms(20);
                    ((TextView) field).setText(new SimpleDateFormat(
                            "hh:mm a", Locale.US).format(new Date()));
                    field.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {
                            new TimePickerFragment().show(getFragmentManager(), "timePicker");
                        }
                    });
                    break;

                // For drop_down, autoPopulate "true" builds a code input with suggestions and
                // "false" builds a spinner of orders. Any other value builds nothing.
                case "drop_down":

                    // As with the detail type, any other autoPopulate value leaves the field null
                    // and drops the row.
                    switch (details.get(i).getAutoPopulate()) {
                        case "true":
                            // Group 9 works with equipment. Its row is an inflated layout holding
                            // the auto-complete input and an edit button, and the detail tag goes
                            // on the input rather than the row.
                            if (prefs.getInt("GroupId", 0) == 9) {
                                field = inflater.inflate(R.layout.auto_edit_equipment, null);
                                locationInput = (AutoCompleteTextView) field.findViewById(R.id.autoText);
                                locationInput.setTag(details.get(i));
                                locationInput.setEms(20);
                                // The button keeps the input as its tag so the shared click
                                // handler can read the typed code.
                                editLocationButton = (TextView) field.findViewById(R.id.editButton);
                                editLocationButton.setTag(locationInput);
                                editLocationButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        AutoCompleteTextView textView = (AutoCompleteTextView) v.getTag();
                                        // Checked in order: an empty code, then a code the
                                        // database does not know, then a lookup in the list.
                                        if (textView.getText().toString().trim().length() == 0) {
                                            Toast.makeText(PreAssessmentActivity.this, "Please enter code", Toast.LENGTH_SHORT).show();
                                        }

                                        else if (!DatabaseManager.getInstance().getHelper().checkLocationExist(textView.getText().toString().trim())) {
                                            Toast.makeText(PreAssessmentActivity.this, "Please select the equipment", Toast.LENGTH_SHORT).show();
                                        }
                                        else {
                                            // The typed code picks the equipment, as the start
                                            // button does; a code no longer in the list (disposed
                                            // here) finds none.
                                            Locations location = null;
                                            // No break, so the last entry whose code matches
                                            // ignoring case decides both location and
                                            // locationIndex. updateLocationFromResult later edits
                                            // locations.get(locationIndex).
                                            for (int i = 0; i < locations.size(); i++) {
                                                if (locations.get(i).getLocationCode().equalsIgnoreCase(textView.getText().toString().trim())) {
                                                    locationIndex = i;
                                                    location = locations.get(i);
                                                }
                                            }

                                            // A missing entry or a null, empty or "0" location
                                            // type is treated as disposed equipment.
                                            if (location == null || location.getLocationType() == null
                                                    || location.getLocationType().equals("0") ||
                                                    location.getLocationType().trim().length() == 0) {
                                                Toast.makeText(PreAssessmentActivity.this, "Equipment has been disposed.", Toast.LENGTH_SHORT).show();
                                            } else {
                                                Intent intent = new Intent(PreAssessmentActivity.this, EditEquipmentActivity.class);
                                                intent.putExtra("KEY_EQUIPMENT_LOCATION", location);
                                                startActivityForResult(intent, 186);
                                            }
                                        }
                                    }
                                });
                                // Suggestions come from locations and start after the first typed
                                // character.
                                setLocationAdapter(locationInput, "LocationId");
                                // After a recreation the restored index refills the code, but only
                                // if a suggestion had been picked before.
                                if (locationIndex != null && locationSelected) {
                                    locationInput.setText(locations.get(locationIndex).getLocationCode());
                                }
                                // An AssetLocation extra fixes the code and disables the row. No
                                // text watcher is attached in that case.
                                if (getIntent().hasExtra("AssetLocation")) {
                                    locationInput.setText(getIntent().getStringExtra("AssetLocation"));
                                    field.setEnabled(false);
                                } else {
                                    // Clearing the text also clears the address field. Typing
                                    // again removes the "Field Required" error that the start
                                    // button sets.
                                    locationInput.addTextChangedListener(new TextWatcher() {
                                        public void afterTextChanged(Editable s) {
                                            if (s.toString().isEmpty()) {
                                                TextView textView = (TextView) findViewByDetailId(container, "address");
                                                if (textView != null) {
                                                    textView.setText("");
                                                }
                                            } else {
                                                locationInput.requestFocus();
                                                locationInput.setError(null);

                                            }
                                        }

                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                        }

                                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        }
                                    });
                                }
                                // Fills the dependent fields from the picked item.
                                locationInput.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view,
                                                            int position, long id) {

                                        locationSelected = true;
                                        Locations location = (Locations) parent.getItemAtPosition(position);
                                        String locName = getViewText(locationInput);
                                        EditText code = locationInput;
                                        EditText description = (EditText) findViewByDetailId(container, "description");
                                        TextView address = (TextView) findViewByDetailId(container, "address");
                                        EditText locationType = (EditText) findViewByDetailId(container, "location_type");
                                        EditText locationSubType = (EditText) findViewByDetailId(container, "location_subtype");
                                        EditText locationField = (EditText) findViewByDetailId(container, "location");
                                        // Fields are filled only when the picked code equals the
                                        // input text ignoring case.
                                        if (location.getLocationCode().equalsIgnoreCase(locName)) {
                                            // indexOf gives the position in the full list, not in
                                            // the filtered suggestions, so locationIndex stays
                                            // valid for locations.get.
                                            locationIndex = locations.indexOf(location);
                                            code.setText(location.getLocationCode());
                                            if (address != null) {
                                                address.setText(location.getAddress());
                                            }
                                            PreAssessmentActivity.this.address = location.getAddress();
                                            description.setText(location.getDescription());
                                            if (locationType != null && location.getLocationType() != null) {
                                                locationType.setText(location.getLocationType());
                                            }
                                            if (locationSubType != null && location.getLocationSubType() != null) {
                                                locationSubType.setText(location.getLocationSubType());
                                            }
                                            if (locationField != null && location.getLocation() != null) {
                                                locationField.setText(location.getLocation());
                                            }
                                            // A null, "0" or blank location type marks the
                                            // equipment as disposed, and the button turns into a
                                            // red "Disposed" label. Otherwise it reads "Edit
                                            // location".
                                            if (location.getLocationType() == null
                                                    || location.getLocationType().equals("0") || location.getLocationType().trim().length() == 0) {
                                                editLocationButton.setText("Disposed");
                                                editLocationButton.setTextColor(getResources().getColor(R.color.white));
                                                editLocationButton.setBackgroundColor(getResources().getColor(R.color.android_red_light));
                                            } else {
                                                editLocationButton.setText("Edit location");
                                                editLocationButton.setTextColor(getResources().getColor(R.color.background_gradient_start));
                                                editLocationButton.setBackgroundColor(getResources().getColor(R.color.trk_green_bright_2_transparent50));
                                            }
                                        }
                                    }
                                });
                            } else {
                                // Other groups get a plain auto-complete input that carries its
                                // own tag, so the finders can locate it by id "busstop_id" or by
                                // type drop_down.
                                field = inflater.inflate(R.layout.auto_input_field, null);
                                field.setTag(details.get(i));
                                field.setLayoutParams(inputTextLP);
                                ((AutoCompleteTextView) field).setEms(20);

                                // Suggestions and refilling work as in the group-9 branch above.
                                setLocationAdapter(((AutoCompleteTextView) field), "LocationId");
                                if (locationIndex != null && locationSelected) {
                                    ((AutoCompleteTextView) field).setText(locations.get(locationIndex).getLocationCode());
                                }
                                // A fixed AssetLocation disables the input and skips the watcher.
                                if (getIntent().hasExtra("AssetLocation")) {
                                    ((AutoCompleteTextView) field).setText(getIntent().getStringExtra("AssetLocation"));
                                    field.setEnabled(false);
                                } else {
                                    ((AutoCompleteTextView) field).addTextChangedListener(new TextWatcher() {
                                        public void afterTextChanged(Editable s) {
                                            if (s.toString().isEmpty()) {
                                                TextView textView = (TextView) findViewByDetailId(container, "address");
                                                if (textView != null) {
                                                    textView.setText("");
                                                }
                                            } else {
                                                // Typing moves focus to the "busstop_id" input and
                                                // clears its error.
                                                AutoCompleteTextView busstopIdInput = (AutoCompleteTextView) findViewByDetailId(container, "busstop_id");
                                                busstopIdInput.requestFocus();
                                                busstopIdInput.setError(null);

                                            }
                                        }

                                        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                        }

                                        public void onTextChanged(CharSequence s, int start, int before, int count) {
                                        }
                                    });
                                }
                                ((AutoCompleteTextView) field).setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(AdapterView<?> parent, View view,
                                                            int position, long id) {

                                        // The text is read from the detail with id "busstop_id",
                                        // and the code is written to the first view whose type is
                                        // drop_down.
                                        locationSelected = true;
                                        Locations location = (Locations) parent.getItemAtPosition(position);
                                        AutoCompleteTextView codeTextView = (AutoCompleteTextView) findViewByDetailId(container, "busstop_id");

                                        String locName = getViewText(codeTextView);
                                        EditText code = (EditText) findViewByDetailType(container, "drop_down");
                                        EditText description = (EditText) findViewByDetailId(container, "description");
                                        TextView address = (TextView) findViewByDetailId(container, "address");
                                        // As in the group-9 branch, the fields are filled only
                                        // when the picked code matches the typed text.
                                        if (location.getLocationCode().equalsIgnoreCase(locName)) {
                                            locationIndex = locations.indexOf(location);
                                            code.setText(location.getLocationCode());
                                            if (address != null) {
                                                address.setText(location.getAddress());
                                            }
                                            PreAssessmentActivity.this.address = location.getAddress();
                                            description.setText(location.getDescription());
                                        }
                                    }
                                });
                            }
                            break;
                        case "false":
                            // Spinner details list orders from the local database. The detail id
                            // first resolves to a work order id, and that id selects the orders.
                            field = inflater.inflate(R.layout.spinner, null);
                            field.setTag(details.get(i));
                            field.setLayoutParams(inputTextLP);

                            DatabaseHelper databaseHelper = DatabaseManager.getInstance().getHelper();

                            String id = databaseHelper.getWorkOrderID(details.get(i).getDetailId());
                            List<Orders> orders = databaseHelper.getWorkOrders(id);

                            Orders placeholder = new Orders();
                            placeholder.setOrder("Select");
                            // The "Select" placeholder sits at position 0, so 0 means nothing has
                            // been chosen. findWorkOrderPosition starts its search at 1.
                            orders.add(0, placeholder);
                            OrderSpinnerAdapter adapter = new OrderSpinnerAdapter(orders, this);
                            ((Spinner) field).setAdapter(adapter);
                            final int detailPosition = i;
                            // Only these three detail ids restore a position; any other spinner
                            // starts on the placeholder.
                            switch (details.get(i).getDetailId()) {
                                case "work_order_type":
                                    // The default is used only while the index is still 0, so a
                                    // restored or user choice is kept. With defaultOpt 7 and an
                                    // order whose id is "7" at position 3, the index becomes 3.
                                    if (details.get(i).getDefaultOpt() != 0
                                            && workOrderIndex == 0) {
                                        workOrderIndex = findWorkOrderPosition(orders, details.get(i).getDefaultOpt());
                                    }
                                    ((Spinner) field).setSelection(workOrderIndex);
                                    break;
                                case "component_code":
                                    if (details.get(i).getDefaultOpt() != 0
                                            && componentCodeIndex == 0) {
                                        componentCodeIndex = findWorkOrderPosition(orders, details.get(i).getDefaultOpt());
                                    }
                                    ((Spinner) field).setSelection(componentCodeIndex);
                                    break;
                                case "maintenance_type":
                                    if (details.get(i).getDefaultOpt() != 0
                                            && maintenanceTypeIndex == 0) {
                                        maintenanceTypeIndex = findWorkOrderPosition(orders, details.get(i).getDefaultOpt());
                                    }
                                    ((Spinner) field).setSelection(maintenanceTypeIndex);
                                    break;
                            }
                            ((Spinner) field).setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                @Override
                                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                                    // Each pick is stored in the index for its detail id, and
                                    // onSaveInstanceState carries that index across a recreation.
                                    switch (details.get(detailPosition).getDetailId()) {
                                        case "work_order_type":
                                            workOrderIndex = position;
                                            break;
                                        case "maintenance_type":
                                            maintenanceTypeIndex = position;
                                            break;
                                        case "component_code":
                                            componentCodeIndex = position;
                                            break;
                                    }

                                }

                                @Override
                                public void onNothingSelected(AdapterView<?> parent) {
                                }
                            });
                            break;
                    }
                    break;

                // Free-text fields. The user name and user id fields are filled from preferences
                // and locked.
                case "text":
                    field = inflater.inflate(R.layout.edittext, null);
                    field.setTag(details.get(i));
                    ((EditText) field).setEms(20);
                    field.setLayoutParams(inputTextLP);
                    ((EditText) field).setGravity(Gravity.LEFT);
                    if (details.get(i).getDetailId().equalsIgnoreCase("user_name")) {
                        ((EditText) field).setText(prefs.getString(getString(R.string.SupervisorName), ""));
                        field.setEnabled(false);
                    } else if (details.get(i).getDetailId().equalsIgnoreCase("user_id")) {
                        ((EditText) field).setText(prefs.getString(getString(R.string.SupervisorId), ""));
                        field.setEnabled(false);
                    }
                    break;

                // The map field shows the stored address. A tap opens the map picker under request
                // 111 only when the GPS provider is enabled; otherwise it shows the location
                // settings dialog.
                case "map":

                    TextView mapInput = (TextView) inflater.inflate(R.layout.textview_with_map, null);
                    field = mapInput;
                    field.setTag(details.get(i));
                    ((TextView) field).setEms(20);
                    field.setLayoutParams(inputTextLP);
                    ((TextView) field).setText(address);

                    mapInput.setOnClickListener(new View.OnClickListener() {
                        public void onClick(View v) {

                            if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {

                                Util.showLocationSettingsDialog(PreAssessmentActivity.this);

                            } else {
                                Util.closeDialog();

                                Intent intent = new Intent(PreAssessmentActivity.this, FindLocationOnMap.class);
                                startActivityForResult(intent, 111);
                            }
                        }
                    });
                    break;
            }

            // A null field adds no row at all, so its label is dropped too.
            if (field != null) {
                formViews.add(field);
                formDetailInputCol.addView(field);
                formDetailRow.addView(formDetailInputCol);
                // add row to main form layout
                layout.addView(formDetailRow);
            }
        }
        // The start button always comes after the detail rows.
        Button button = new Button(this);
        buttonLP.setMargins(0, 20, 0, 0);
        button.setLayoutParams(buttonLP);
        button.setText(R.string.startAssessment);
        button.setTextColor(getResources().getColor(android.R.color.white));
        button.setPadding(15, 15, 15, 15);
        button.setBackgroundResource(R.drawable.button_drawable);
        layout.addView(button);

        // Validates the code and starts the server check.
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                System.out.println("Start Assessss " + formViews.size());
                EditText codeInput = null;
                // Group 9 reads the code from locationInput. Other groups use the first view whose
                // detail type is drop_down.
                if (prefs.getInt("GroupId", 0) == 9 && locationInput != null) {
                    codeInput = locationInput;
                } else {
                    codeInput = (AutoCompleteTextView) findViewByDetailType(container, "drop_down");
                }
                // The address field is optional and is only written when present.
                TextView address = (TextView) findViewByDetailId(container, "address");
                // An empty code stops the flow with a field error.
                if (!codeInput.getText().toString().isEmpty()) {
                    // The typed code is normalised to the stored case. A code with no match leaves
                    // locationIndex and the text unchanged.
                    for (int i = 0; i < locations.size(); i++) {
                        if (locations.get(i).getLocationCode().equalsIgnoreCase(codeInput.getText().toString())) {
                            locationIndex = i;
                            codeInput.setText((locations.get(i).getLocationCode()));
                            if (address != null) {
                                address.setText(locations.get(i).getAddress());
                            }
                            PreAssessmentActivity.this.address = locations.get(i).getAddress();
                        }
                    }
                    // This must run first, because it sets busstopId, which the session location
                    // and later requests use.
                    collectFormValues();
                    MainActivity.assessmentSession.setLocation(busstopId);
                    // Without a network only the alert is shown and nothing is sent.
                    if (networkHelper.isNetworkAvailable()) {
                        new ValidateLocationTask(PreAssessmentActivity.this).execute(codeInput.getText() + "");
                    } else {
                        networkHelper.showNetworkAlert();
                    }
                } else {
                    // The text watchers clear this error once the user types.
                    codeInput.requestFocus();
                    codeInput.setError("Field Required");
                }
            }
        });
    }

    /**
     * Counts the sessions whose asset id equals the item's, ignoring case, including the item's
     * own session. For asset ids A, B and a, item A gets 2.
     */
    private int countAssetSessions(xmlAssetItem item , List<EventSessions> sessions)
    {
        int count = 0;
        for (EventSessions xevent:sessions)
        {
            // Assumes every session carries an asset item.
            if (item.getAssetId().equalsIgnoreCase(xevent.getXassetItem().getAssetId()))
                count++;
        }
        return count;
    }

    /**
     * Compares each order id string with the number turned into text, for example 7 becomes "7".
     */
    private int findWorkOrderPosition(List<Orders> orders, int orderId) {
        // Starts at 1 to skip the placeholder, so 0 is returned only when no order matches.
        for (int i = 1; i < orders.size(); i++) {
            if (orders.get(i).getOrderId().equalsIgnoreCase(orderId + ""))
                return i;
        }
        return 0;
    }

    /**
     * Searches formViews by the detail id in each view's tag, ignoring case, and returns the first
     * match. Untagged views are skipped, and null is returned when nothing matches.
     */
    private View findViewByDetailId(ViewGroup group, String id) {

        // Needs buildFormFields to have run, since formViews is created there.
        for (int i = 0; i < formViews.size(); i++) {
            View child = formViews.get(i);
            SupervisorDetails detail = (SupervisorDetails) child.getTag();
            if (detail != null) {
                Log.e("what found is", detail.getDetailId());
                if (detail.getDetailId().equalsIgnoreCase(id)) {
                    Log.e("Found ", "" + detail.getDetailName() + "---" + detail.getDetailId());
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Works like findViewByDetailId but compares the detail type, so it returns the first
     * drop_down input in form order.
     */
    private View findViewByDetailType(ViewGroup group, String type) {

        for (int i = 0; i < formViews.size(); i++) {
            System.out.println("><>< " + i);
            View child = formViews.get(i);
            SupervisorDetails detail = (SupervisorDetails) child.getTag();
            if (detail != null) {
                Log.e("what found is", detail.getDetailType());
                if (detail.getDetailType().equalsIgnoreCase(type)) {
                    Log.e("Found ", "" + detail.getDetailName() + "---" + detail.getDetailType());
                    return child;
                }
            }
        }
        return null;
    }

    /**
     * Must run after setContentView, or both lookups return null.
     */
    private void bindViews() {
        container = (LinearLayout) findViewById(R.id.lyt_container);
        formTitleView = (TextView) findViewById(R.id.textViewAssessmentFormName);
    }

    /**
     * Only the "LocationId" type builds an adapter over locations; any other type sets a null
     * adapter. ArrayAdapter shows and filters the items by their toString text.
     */
    private void setLocationAdapter(AutoCompleteTextView autoCompleteSpinner, String spinnerType) {
        ArrayAdapter adapter = null;
        if (spinnerType.equalsIgnoreCase("LocationId")) {
            System.out.println("Locations >>>" + locations.size());
            adapter = new ArrayAdapter<>(
                    this, R.layout.text_spinner, locations);
        }
        autoCompleteSpinner.setAdapter(adapter);
        // A threshold of 1 shows suggestions from the first character.
        autoCompleteSpinner.setThreshold(1);
    }

    /**
     * Copies each input's current value into its SupervisorDetails tag and then replaces the
     * session's detail list. The instanceof checks run in order, so EditText and
     * AutoCompleteTextView, which are subclasses of TextView, must come before the TextView
     * branch.
     */
    private void collectFormValues() {

        ArrayList<SupervisorDetails> detailsList = new
                ArrayList<>();

        // This is the same list object as formViews, not a copy.
        ArrayList<View> childViews = formViews;
        System.out.println("ChildViews >>" + childViews.size());
        for (int i = 0; i < childViews.size(); i++) {

            // AutoCompleteTextView is already an EditText; both kinds store their text.
            if ((childViews.get(i) instanceof EditText) || (childViews.get(i) instanceof AutoCompleteTextView)) {
                SupervisorDetails supervisorDetails =
                        (SupervisorDetails) childViews.get(i).getTag();
                supervisorDetails.setDetailValue(((EditText) childViews.get(i)).getText().toString());
                detailsList.add(supervisorDetails);
                if (supervisorDetails.getDetailId().equalsIgnoreCase("busstop_id")) {
                    busstopId = supervisorDetails.getDetailValue();
                }

            } else if (childViews.get(i) instanceof TextView) {
                // Plain text views such as the date, time and map fields store their shown text.
                SupervisorDetails supervisorDetails =
                        (SupervisorDetails) childViews.get(i).getTag();
                if (supervisorDetails != null) {
                    supervisorDetails.setDetailValue(((TextView) childViews.get(i)).getText().toString());
                    detailsList.add(supervisorDetails);
                }
            } else if (childViews.get(i) instanceof Spinner) {

                SupervisorDetails supervisorDetails =
                        (SupervisorDetails) childViews.get(i).getTag();
                if (supervisorDetails != null) {
                    // A spinner stores the id of the selected order, including when the
                    // placeholder is selected.
                    supervisorDetails.setDetailValue(((Orders) ((Spinner) childViews.get(i)).getSelectedItem()).getOrderId());
                    detailsList.add(supervisorDetails);
                }
            } else if (childViews.get(i) instanceof ImageView) {

                SupervisorDetails supervisorDetails =
                        (SupervisorDetails) childViews.get(i).getTag();
                // An image input is stored as PNG bytes. PNG is lossless, so the quality value 90
                // does not change the output.
                Bitmap image = ((BitmapDrawable) ((ImageView) childViews.get(i)).getDrawable()).getBitmap();

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                image.compress(Bitmap.CompressFormat.PNG, 90, bos);
                byte[] data = bos.toByteArray();

                supervisorDetails.setImageData(data);
                detailsList.add(supervisorDetails);
            } else if ((childViews.get(i) instanceof RelativeLayout)) {
                // The group-9 composite row has no tag of its own, so its value and detail come
                // from locationInput.
                SupervisorDetails supervisorDetails =
                        (SupervisorDetails) locationInput.getTag();
                supervisorDetails.setDetailValue(locationInput.getText().toString().trim());
                detailsList.add(supervisorDetails);

                if (supervisorDetails.getDetailId().equalsIgnoreCase("busstop_id")) {
                    busstopId = supervisorDetails.getDetailValue();
                }
            }
        }
        // Replaces any details collected on an earlier press.
        MainActivity.assessmentSession.setSupervisorDetails(detailsList);
    }

    /**
     * Shows a server message with an OK action chosen by the exact text. The pending-review
     * message and "No Condition Assessment done before…" close this screen. "Last assessment is
     * done…" fetches maintenance data with isContinue true, and any other text just closes the
     * dialog.
     */
    public void showAlertDialog(final String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(
                new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        alert.setTitle("Alert");
        alert.setMessage(message);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                if (message.equalsIgnoreCase("Can't proceed until collected data submission under review pending.") ||
                        message.startsWith("No Condition Assessment done before")) {
                    PreAssessmentActivity.this.finish();

                } else if (message.startsWith("Last assessment is done")) {
                    new MaintenanceDataTask().execute("true");
                }
                dialog.cancel();
            }
        });
        // The pending-review message gets no Cancel button, so OK, which closes the screen, is the
        // only way out.
        if (!message.equalsIgnoreCase("Can't proceed until collected data submission under review pending.")) {
            alert.setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            dialog.cancel();
                        }
                    });
        }
        alert.show();
    }

    /**
     * Turns each event session from the server into a local EventSessions object, then opens
     * AssessmentActivity and closes this screen.
     */
    void openAssessment(AssessmentSession serverSession) {

        ArrayList<EventSessions> eventSessionList = new
                ArrayList<>();
        for (int i = 0; i < serverSession.getMeventSessions().size(); i++) {

            // The server asset is replaced by the local item with the same id when one exists;
            // otherwise a bare item holding only the id is used.
            EventSessions eventSession = new EventSessions();
            AssetItem assetItem = new AssetItem();
            assetItem.setAssetId(serverSession.getMeventSessions().get(i).getXassetItem().getAssetId());
            if (VirtualDb.allAssetItems.size() > 0) {
                for (AssetItem localItem : VirtualDb.allAssetItems) {
                    if (localItem.getAssetId().equalsIgnoreCase(assetItem.getAssetId())) {
                        assetItem = localItem;
                        break;
                    }
                }
            }
            // Sessions whose resolved item has no question list are left out.
            if (assetItem.getQuestions() != null) {
                // The count covers every server session for the same asset; see
                // countAssetSessions.
                assetItem.setAssetCount(countAssetSessions(serverSession.getMeventSessions().get(i).getXassetItem(), serverSession.getMeventSessions()));
                eventSession.setCategoryItem(assetItem);
                // The list is copied, but its question objects are shared with the local item, so
                // attachSelectedOptions writes selected options onto those shared objects.
                ArrayList<AssetItemQuestion> assetItemQuestionList = new ArrayList<>(assetItem.getQuestions());
                ArrayList<AssetItemQuestion> selectedAssetQues = attachSelectedOptions(assetItemQuestionList, serverSession.getMeventSessions().get(i).getEventQuestions());
                eventSession.setFormQuestions(selectedAssetQues);
                eventSession.setEventQuestions(serverSession.getMeventSessions().get(i).getEventQuestions());
                eventSessionList.add(eventSession);
            }

        }
        // Replaces whatever event sessions the shared session held before.
        MainActivity.assessmentSession.setEventSessions(eventSessionList);
        System.out.println("Eventsession>>>>>> " + eventSessionList.size());
        Intent intent = new Intent(PreAssessmentActivity.this, AssessmentActivity.class);
        // The location id is the busstopId collected when the start button was pressed.
        intent.putExtra("locationId", busstopId);
        startActivity(intent);
        finish();
    }

    /**
     * Results with no data intent are ignored. Request 186 comes back from EditEquipmentActivity
     * and 111 from FindLocationOnMap.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null) {
            switch (requestCode) {
                case 186:
                    updateLocationFromResult(data);
                    break;
                case 111:
                    TextView address = ((TextView) findViewByDetailId(container, "address"));
                    // Group 9's code row is a container; its input holds the detail tag.
                    AutoCompleteTextView codeInput = prefs.getInt("GroupId", 0) == 9 && locationInput != null
                            ? locationInput : (AutoCompleteTextView) findViewByDetailId(container, "busstop_id");
                    // Fills the address and code chosen on the map.
                    address.setText(data.getStringExtra("address"));
                    codeInput.setText(data.getStringExtra("locationCode"));
                    // Moves the cursor to the end of the new code.
                    codeInput.setSelection(codeInput.getText().length());
                    break;
            }
        }
    }

    /**
     * Sets backPressed, which onSaveInstanceState reads.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        backPressed = true;
        finish();
    }

    /**
     * Order matters: preferences give the form id, the form must load before anything else or the
     * screen closes, and locations and the bound views must exist before LoadFormDetailsTask
     * builds the fields.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_form_detail);

        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle(" Pre-Assessment");

        progressDialog = new ProgressDialog(this);
        networkHelper = new NetworkHelper(this);
        locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
        this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // 1000 is used when no form has been chosen.
        formId = prefs.getInt("SelectedFormID", 1000);


        // The form is queried by id through a generic data access object.
        try {
            // A failed form load is reported; with no form the screen closes just below.
            if (form == null) {
                form = (AssessmentForm) DatabaseManager.getInstance().getHelper().getGenericDao(AssessmentForm.class).queryForId(formId);
            }
        }catch (Exception e) {
        Util.POST_EXCEPTION(e);
        }
        if (form == null) {
            Toast.makeText(this, "Form not found", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        formType = form.getFormType();
        locations = new ArrayList<>();
        // Group 9 lists equipment codes; every other group lists all locations.
        if (prefs.getInt("GroupId", 0) == 9) {
            locations = DatabaseManager.getInstance().getHelper().getAllEquipmentCode();
        } else {
            locations = DatabaseManager.getInstance().getHelper().getAllLocations();
        }
        bindViews();
        // The form is still built offline, but validation and maintenance data need the network.
        if (!networkHelper.isNetworkAvailable()) {
            networkHelper.showNetworkAlert();
        }
        // Phones are held in portrait, which may follow the sensor; large and extra-large screens
        // may rotate.
        if (!isTabletScreen(getApplicationContext())) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
        }

        // Building starts only after the form and the code list are ready.
        new LoadFormDetailsTask().execute();
    }

    /**
     * Missing keys read as 0 or false, so after a back press, when LocPosition was not saved, the
     * location index comes back as 0.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        locationIndex = savedInstanceState.getInt("LocPosition");
        locationSelected = savedInstanceState.getBoolean("isLocSelected");
        workOrderIndex = savedInstanceState.getInt("WorkOrder");
        maintenanceTypeIndex = savedInstanceState.getInt("MaintenanceType");
        componentCodeIndex = savedInstanceState.getInt("ComponentCode");
        address = savedInstanceState.getString("address");
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves the picks and the address under the keys that onRestoreInstanceState reads.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // LocPosition is skipped after a back press.
        if (locationIndex != null && !backPressed)
            outState.putInt("LocPosition", locationIndex);
        outState.putInt("WorkOrder", workOrderIndex);
        outState.putInt("MaintenanceType", maintenanceTypeIndex);
        outState.putInt("ComponentCode", componentCodeIndex);
        outState.putBoolean("isLocSelected", locationSelected);
        outState.putString("address", address);
        super.onSaveInstanceState(outState);
    }

    /**
     * Dismisses the progress dialog so it is not left showing after the screen stops; the tasks
     * only hide it.
     */
    @Override
    protected void onStop() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        super.onStop();
    }


    /**
     * Reads the detail rows for formId off the main thread. onPostExecute then builds the fields
     * on the main thread.
     */
    private class LoadFormDetailsTask extends
            AsyncTask<String, Void, List<SupervisorDetails>> {

        /**
         * On failure returns null, not the details of a form opened earlier.
         */
        protected List<SupervisorDetails> doInBackground(String... params) {
            try {
                formDetails = DatabaseManager
                        .getInstance()
                        .getHelper()
                        .getFormDetailsFromDB("SupervisorDetails", (formId + ""));
            } catch (Exception e) {
                Util.POST_EXCEPTION(e);
                formDetails = null;
            }
            return formDetails;
        }

        /**
         * A null result shows a toast and no fields. An error while building is reported and can
         * leave a partly built form.
         */
        @Override
        protected void onPostExecute(List<SupervisorDetails> result) {
            super.onPostExecute(result);
            try {
                if (result != null) {
                    if (PreAssessmentActivity.this.form != null)
                        formTitleView.setText(PreAssessmentActivity.this.form.getTitle());
                    // onCreate closes the screen before this task starts when form is null, so
                    // form is set here.
                    System.out.println(">>>> " + PreAssessmentActivity.this.form.getTitle() + "---" + PreAssessmentActivity.this.form.getFormType());
                    buildFormFields(container, result);
                } else {
                    Toast.makeText(PreAssessmentActivity.this,
                            "Response Null from DB", Toast.LENGTH_SHORT)
                            .show();
                }
            } catch (Exception e) {
                Util.POST_EXCEPTION(e);
            }
        }
    }


    /**
     * Asks GetMaintenanceData for the sessions at busstopId. params[0] equal to "true", ignoring
     * case, sends isContinue true; any other value, such as "", sends false.
     */
    private class MaintenanceDataTask extends
            AsyncTask<String, Integer, AssessmentSession> {
        /**
         * Stays "" when the call throws.
         */
        String responseXml = "";
        /**
         * Stays null when the SOAP call throws, so onPostExecute shows the null-response alert.
         */
        AssessmentSession mAssessmentSession;

        @Override
        protected AssessmentSession doInBackground(String... params) {

            try {
                PropertyInfo locId = new PropertyInfo();
                locId.setName("_locationId");
                locId.setValue(busstopId);

                List<PropertyInfo> properties = new ArrayList<>();
                properties.add(locId);

                PropertyInfo continueForm = new PropertyInfo();
                continueForm.setName("isContinue");
                continueForm.setValue(params[0].equalsIgnoreCase("true"));
                properties.add(continueForm);

                // Blocks on the SOAP call until the server answers or the call throws.
                responseXml = new SoapHandler(PreAssessmentActivity.this).callSoapMethod(
                        "http://tempuri.org/GetMaintenanceData", "GetMaintenanceData", properties);

                // The Simple XML reader maps the reply onto AssessmentSession.
                org.simpleframework.xml.Serializer serializer = new Persister();
                StringReader reader = new StringReader(responseXml);
                mAssessmentSession = new AssessmentSession();

                try {
                    // The false argument reads in non-strict mode, so elements with no mapping are
                    // skipped. A failed read is reported and keeps the empty session, which goes
                    // down the no-assets branch when its event session list is null.
                    mAssessmentSession = serializer.read(AssessmentSession.class, reader, false);
                } catch (Exception e) {
                    Util.POST_EXCEPTION(e);
                }
            } catch (Exception e) {
                Util.POST_EXCEPTION(e);
            }
            // The result is null only when the SOAP call failed; a failed parse returns an empty
            // session.
            return mAssessmentSession;
        }

        @Override
        protected void onPostExecute(AssessmentSession result) {
            super.onPostExecute(result);
            // hide keeps the dialog object for reuse by later tasks; onStop dismisses it.
            progressDialog.hide();

            if (result != null) {
                // The null check on event sessions separates "no assets here" from a failed call.
                if (result.getMeventSessions() != null) {
                    openAssessment(mAssessmentSession);
                } else {
                    showAlertDialog("No assets found for this location");
                }
            } else {
                showAlertDialog("Null Response from server. Please contact Fieldstone support");
            }
        }


        /**
         * A non-cancellable dialog stops a second press while the request runs.
         */
        @Override
        protected void onPreExecute() {
            progressDialog.setTitle("Checking updates");
            progressDialog.setMessage("Fetching data...");
            progressDialog.setCancelable(false);
            progressDialog.show();

            super.onPreExecute();
        }
    }

    /**
     * Sends the code, the preference group id and the form type to ValidateLocation and keeps the
     * text of the first Message element. An empty message means no reply or no Message element and
     * is shown as a network error.
     */
    private class ValidateLocationTask extends
            AsyncTask<String, Integer, String> {

        /**
         * Reads its own preferences from the context passed in; the group id goes into the
         * request.
         */
        SharedPreferences prefs;
        String message = "";
        String locationCode = "";

        private ValidateLocationTask(Context context) {
            prefs = PreferenceManager.getDefaultSharedPreferences(context);
        }

        @Override
        protected String doInBackground(String... params) {

            // Kept so onPostExecute can pass the validated code as locationId.
            locationCode = params[0];

            String responseXml = null;

            List<PropertyInfo> properties = new ArrayList<PropertyInfo>();

            PropertyInfo locCode = new PropertyInfo();
            locCode.setName("locationCode");
            locCode.setValue(locationCode);
            properties.add(locCode);

            PropertyInfo groupId = new PropertyInfo();
            groupId.setName("groupId");
            groupId.setValue(prefs.getInt("GroupId", 0));
            properties.add(groupId);

            PropertyInfo formType = new PropertyInfo();
            formType.setName("formType");
            formType.setValue(PreAssessmentActivity.this.formType);
            properties.add(formType);
            // A failed call is reported and leaves responseXml null, so parsing is skipped and
            // message stays empty.
            try {
                responseXml = new SoapHandler(PreAssessmentActivity.this).callSoapMethod(
                        "http://tempuri.org/ValidateLocation", "ValidateLocation", properties);
                System.out.println(responseXml);
            } catch (IOException | XmlPullParserException e) {
                Util.POST_EXCEPTION(e);
            }
            if (responseXml != null) {
                try {
                    DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
                    DocumentBuilder builder = dbFactory.newDocumentBuilder();
                    Document doc = builder.parse(new InputSource(new StringReader(responseXml)));

                    if (doc != null) {

                        // getElementsByTagName searches at any depth in document order, so item(0)
                        // is the first Message element.
                        NodeList nodes = doc.getElementsByTagName("Message");
                        if (nodes != null && nodes.getLength() > 0) {
                            message = nodes.item(0).getTextContent();
                        }
                    }
                } catch (SAXException | IOException | ParserConfigurationException e) {
                    Util.POST_EXCEPTION(e);
                }
            }
            // The same value is returned and kept in the field; onPostExecute reads both.
            return message;
        }

        /**
         * Chooses what to do from the form type and the server message.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            progressDialog.hide();
            // The form type switch is case-sensitive.
            switch (PreAssessmentActivity.this.form.getFormType()) {
                // Collection and standalone forms open the assessment straight away on "Success",
                // using the typed code as locationId.
                case "collection":
                case "standalone":
                    // "Success" is compared ignoring case.
                    if (message.equalsIgnoreCase("Success")) {
                        Intent intent = new Intent(PreAssessmentActivity.this,
                                AssessmentActivity.class);
                        intent.putExtra("fromActivity", "FormDetailActivity");
                        intent.putExtra("locationId", locationCode);
                        startActivity(intent);
                        finish();
                    } else if (message.isEmpty()) {
                        Toast.makeText(PreAssessmentActivity.this, "Network Error! Please check your internet connection", Toast.LENGTH_SHORT).show();
                    } else {
                        showConfirmDialog(result);
                    }
                    break;
                // Other form types fetch maintenance data first, with isContinue false, and send
                // any other message to showAlertDialog.
                default:
                    if (message.equalsIgnoreCase("Success")) {
                        new MaintenanceDataTask().execute("");

                    } else if (message.isEmpty()) {
                        Toast.makeText(PreAssessmentActivity.this, "Network Error! Please check your internet connection", Toast.LENGTH_SHORT).show();
                    } else {
                        showAlertDialog(result);
                    }
                    break;
            }
        }

        /**
         * Shows a non-cancellable "Validating Details" dialog, which onPostExecute hides.
         */
        @Override
        protected void onPreExecute() {
            progressDialog.setTitle("Validating Details");
            progressDialog.setCancelable(false);
            progressDialog.show();
            super.onPreExecute();
        }
    }

    String getViewText(AutoCompleteTextView codeTextInput) {
        return codeTextInput.getText().toString();
    }

    /**
     * Masks the size bits of screenLayout, so a large or extra-large screen counts as a tablet and
     * a normal or small one does not.
     */
    public boolean isTabletScreen(Context c) {
        boolean xlarge = ((c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE);
        boolean large = ((c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE);
        return (xlarge || large);
    }

    /**
     * Asks the user to confirm a server message. OK's action depends on the exact text, and Cancel
     * only closes the dialog.
     */
    public void showConfirmDialog(final String message) {
        AlertDialog.Builder alert = new AlertDialog.Builder(
                new ContextThemeWrapper(this, android.R.style.Theme_Holo_Light_Dialog));
        alert.setTitle("Alert");
        alert.setMessage(message);
        alert.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // A "Last Assessment is validated on…" prefix, matched case-sensitively, switches
                // to "OldCollection" mode and fetches maintenance data with isContinue false,
                // staying on this screen.
                if (message.startsWith("Last Assessment is validated on")) {
                    MainActivity.assessmentSession.setAssessmentMode("OldCollection");
                    new MaintenanceDataTask().execute("");
                    dialog.dismiss();
                } else if (message.equals("Can't proceed for assessment as this equipment is disposed.")) {
                    dialog.dismiss();
                } else {
                    // Any other message continues in "Collection" mode. Only the exact
                    // new-location question, ignoring case, marks the location as new; every other
                    // message clears that flag.
                    if (message.equalsIgnoreCase(
                            "Location is new for system. Would you like to continue?")) {
                        MainActivity.assessmentSession.setLocationNew(true);
                    } else {
                        MainActivity.assessmentSession.setLocationNew(false);
                    }
                    // Opens the assessment for busstopId and closes this screen.
                    MainActivity.assessmentSession.setAssessmentMode("Collection");
                    Intent intent = new Intent(PreAssessmentActivity.this,
                            AssessmentActivity.class);
                    intent.putExtra("fromActivity", "FormDetailActivity");
                    intent.putExtra("locationId", busstopId);
                    startActivity(intent);
                    dialog.dismiss();
                    PreAssessmentActivity.this.finish();
                }
            }
        });

        // Cancel leaves the user on the form to change the code.
        alert.setNegativeButton("Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.cancel();
                    }
                });
        alert.show();
    }

    // Applies the edited equipment details; disposed equipment is removed from the suggestions
    public void updateLocationFromResult(Intent intent) {
        // The background step writes the returned type, sub-type and location onto the selected
        // Locations item. The UI step then clears or refreshes the form from that item.
        new AsyncTask<Void, Void, Locations>() {

            private EditText locationType;
            private EditText locationSubType;
            private EditText location;
            private EditText description;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
            }

            // Looks up the dependent fields here, for use in onPostExecute.
            @Override
            protected Locations doInBackground(Void... params) {
                // Any of these can be null when the form has no such detail; onPostExecute checks
                // each one.
                locationType = (EditText) findViewByDetailId(container, "location_type");
                locationSubType = (EditText) findViewByDetailId(container, "location_subtype");
                location = (EditText) findViewByDetailId(container, "location");
                description = (EditText) findViewByDetailId(container, "description");

                // locationIndex was set by the edit button before EditEquipmentActivity started,
                // so this is the item that was edited.
                Locations item = locations.get(locationIndex);
                item.setLocationType(intent.getStringExtra("KEY_LOCATION_TYPE"));
                item.setLocationSubType(intent.getStringExtra("KEY_LOCATION_SUB_TYPE"));
                item.setLocation(intent.getStringExtra("KEY_LOCATION"));
                return item;
            }

            @Override
            protected void onPostExecute(Locations item) {
                super.onPostExecute(item);

                // locations.get either returns an item or throws, so this guard does not depend on
                // the list.
                if (item == null)
                    return;

                // Only group 9 creates editLocationButton. For other groups the item is still
                // updated, but nothing on screen changes.
                if (editLocationButton != null) {
                    if (item.getLocationType() == null
                            || item.getLocationType().equals("0") ||
                            item.getLocationType().trim().length() == 0) {
                        locationInput.setText("");
                        if (locationType != null) {
                            locationType.setText("");
                        }
                        if (locationSubType != null) {
                            locationSubType.setText("");
                        }
                        if (location != null) {
                            location.setText("");
                        }
                        if (description != null) {
                            description.setText("");
                        }
                        Log.e("Before removed", "" + locations.size());
                        // The disposed item is taken out of the suggestions so it cannot be picked
                        // again.
                        ArrayAdapter adapter = (ArrayAdapter) locationInput.getAdapter();
                        adapter.remove(item);
                        adapter.notifyDataSetChanged();

                        // Resets the index, since the old position may no longer hold the edited
                        // item.
                        locationIndex = 0;

                        Log.e("After removed", "" + locations.size());
                    } else {
                        // The button returns to its normal "Edit location" style, and the
                        // dependent fields show the edited values where present.
                        editLocationButton.setText("Edit location");
                        editLocationButton.setTextColor(getResources().getColor(R.color.background_gradient_start));
                        editLocationButton.setBackgroundColor(getResources().getColor(R.color.trk_green_bright_2_transparent50));

                        if (locationType != null && item.getLocationType() != null) {
                            locationType.setText(item.getLocationType());
                        }
                        if (locationSubType != null && item.getLocationSubType() != null) {
                            locationSubType.setText(item.getLocationSubType());
                        }
                        if (location != null && item.getLocation() != null) {
                            location.setText(item.getLocation());
                        }

                    }
                }
            }
        }.execute();
    }
}
