/*
 * Lets the user pick an asset group and switch the app to it, in a dialog that back presses and
 * outside touches cannot close. When the view is built, it downloads the group list over SOAP,
 * checks the row of the stored group and records whichever row the user taps. Confirming a
 * different group stores its id under "GroupId", resets the local database and starts a second
 * task. That task downloads the group's form data, parses it and saves it through Parser, showing
 * progress in the loading text. On success it sets "DataSaved"; on failure it sets "GroupId" back
 * to 0. Either way it restarts MainActivity, and dismissing the dialog cancels a running form
 * download.
 */
package pelnerel.busstop;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.busstop.manage.R;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.PropertyInfo;
import org.simpleframework.xml.Serializer;
import org.simpleframework.xml.core.Persister;

import pelnerel.busstop.Models.XmlModels.AssessmentForm;
import pelnerel.busstop.Models.XmlModels.FormData;
import pelnerel.busstop.Models.XmlModels.Group;
import pelnerel.busstop.Models.XmlModels.GroupData;
import pelnerel.busstop.utilities.DatabaseManager;
import pelnerel.busstop.utilities.Parser;
import pelnerel.busstop.utilities.SoapHandler;
import pelnerel.busstop.utilities.Util;

public class GroupSelectionDialog extends DialogFragment {

    /**
     * Default shared preferences, set in onCreate. They are read for the stored group id both on
     * the UI thread and inside GroupsDownloadTask's background work.
     */
    private SharedPreferences prefs;

    /**
     * Only a tap on a row sets this. The stored group shown checked after loading does not,
     * because setItemChecked does not fire the item-click listener, so OK still needs an explicit
     * tap.
     */
    private Group selectedGroup;

    private ListView groupList;
    private Button okButton;
    private Button cancelButton;
    private TextView loadingText;
    private ProgressBar progressBar;

    /**
     * Set only once a switch is confirmed, so it stays null while the dialog only shows the list.
     */
    private FormsDownloadTask formsTask;

    /**
     * A new builder and alert are made on each OK press that reaches the confirmation step.
     */
    private AlertDialog.Builder switchDialogBuilder;
    private AlertDialog switchDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog groupDialog = super.onCreateDialog(savedInstanceState);
        // Without these calls, back presses and outside touches could close the dialog.
        // requestWindowFeature has to run before the dialog gets its content, which DialogFragment
        // sets after this method returns.
        groupDialog.setCancelable(false);
        groupDialog.setCanceledOnTouchOutside(false);
        groupDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        return groupDialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated unattached; DialogFragment installs the returned view as the
        // dialog's content.
        View rootView = inflater.inflate(R.layout.dialog_groups, container, false);
        initViews(rootView);
        return rootView;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        // cancel(true) interrupts the background thread, and AsyncTask then skips onPostExecute,
        // so a dismissed dialog is not restarted or navigated by a late result.
        if (formsTask != null) formsTask.cancel(true);
        super.onDismiss(dialog);
    }

    /**
     * Binds the views and listeners, then starts the group download. Each time the view is
     * created, a fresh list fetch runs.
     */
    private void initViews(View rootView) {
        progressBar = rootView.findViewById(R.id.progressBar);
        groupList = rootView.findViewById(R.id.list_groups);
        okButton = rootView.findViewById(R.id.btn_ok);
        cancelButton = rootView.findViewById(R.id.btn_cancel);
        loadingText = rootView.findViewById(R.id.loadingTextView);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // OK shows a toast when no row was tapped or when the tapped group is the stored one. Only
        // a different group opens the confirmation, for example stored 0 (none) and tapped "12".
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedGroup != null) {
                    int prefGroupId = prefs.getInt("GroupId", 0);
                    // The group id arrives as a string; a non-numeric id throws
                    // NumberFormatException here on the UI thread.
                    int selGroupId = Integer.valueOf(selectedGroup.getGroupId());
                    if (prefGroupId == selGroupId) {
                        Toast.makeText(getActivity(), "Select a group to continue", Toast.LENGTH_SHORT).show();
                    } else {
                        switchDialogBuilder = new AlertDialog.Builder(getActivity());
                        switchDialogBuilder.setMessage(R.string.updateIsAvailableWouldYouLikeToUpdateNow)
                                .setCancelable(false)
                                .setTitle("Switch Group")
                                .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        SharedPreferences.Editor editor = prefs.edit();
                                        // The new group id is saved before the database reset and
                                        // download run; a failed switch stores no group (0), so
                                        // the user can pick any group again.
                                        editor.putInt("GroupId", Integer.parseInt(selectedGroup.getGroupId()));
                                        editor.apply();
                                        try {
                                            // The database is emptied before the download starts,
                                            // so the saved form data replaces the old group's data
                                            // rather than mixing with it.
                                            DatabaseManager.getInstance().deleteAndResetDatabase();
                                            // A new task is made for each confirmation and kept in
                                            // formsTask so that onDismiss can cancel it.
                                            formsTask = new FormsDownloadTask(selectedGroup);
                                            formsTask.execute();
                                        } catch (Exception e) {
                                            Util.POST_EXCEPTION(e);
                                            editor.putInt("GroupId", 0).apply();
                                        }
                                    }
                                })
                                .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Closes only the confirmation; the group dialog stays
                                        // open with its current selection.
                                        dialog.cancel();
                                    }
                                });

                        switchDialog = switchDialogBuilder.create();
                        switchDialog.show();
                    }
                } else {
                    Toast.makeText(getActivity(), "Select a group to continue", Toast.LENGTH_SHORT).show();
                }
            }
        });
        groupList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The adapter holds Group objects, so the clicked item is the model itself.
                selectedGroup = (Group) adapterView.getItemAtPosition(i);
            }
        });
        new GroupsDownloadTask().execute();
    }


    /**
     * Runs the switch in three stages. onPreExecute hides the list and buttons. doInBackground
     * fetches GetFormData for the group, parses the result and saves it through Parser.
     * onPostExecute restarts MainActivity and updates the stored flags. The String varargs are not
     * used.
     */
    class FormsDownloadTask extends AsyncTask<String, Integer, List<AssessmentForm>> {


        Group group;
        FormData formData;
        String response;
        /**
         * Created in the constructor, which runs on the UI thread from the confirmation click. Its
         * posts therefore run on the main thread, where the views may be touched.
         */
        Handler handler;
        /**
         * The task's own preference field, separate from the dialog's. It is assigned only in
         * onPostExecute.
         */
        SharedPreferences prefs;

        /**
         * Parser calls this from the background thread. Each report is posted to the main-thread
         * handler and appears three seconds after it was made, and only while the fragment is
         * attached.
         */
        ProgressListener progressListener = new ProgressListener() {
            @Override
            public void reportProgress(final String tableName, final int current, final int max) {
                Activity activity = getActivity();
                if (activity != null) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Integer division happens before the float conversion. For example,
                            // current 3 and max 8 give 300 / 8 = 37, shown as "<tableName> 37.0%".
                            float percentage = (current * 100) / max;
                            loadingText.setText(tableName + " " + percentage + "%");
                        }
                    }, 3000);
                }
            }
        };

        FormsDownloadTask(Group group) {
            this.group = group;
            handler = new Handler();
        }

        @Override
        protected List<AssessmentForm> doInBackground(String... strings) {
            try {
                PropertyInfo param = new PropertyInfo();
                param.setName("groupId");
                param.setValue(group.getGroupId());
                List<PropertyInfo> params = new ArrayList<>();
                params.add(param);
                // getActivity is read on the background thread and becomes null if the fragment
                // detaches during the call.
                SoapHandler soapHandler = new SoapHandler(getActivity());
                response = soapHandler.callSoapMethod("http://tempuri.org/GetFormData", "GetFormData", params);
                Serializer serializer = new Persister();
                Activity activity = getActivity();
                if (activity != null) {
                    // Views may only be changed on the UI thread, so the status text is posted
                    // there.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingText.setVisibility(View.VISIBLE);
                            loadingText.setText("Inserting data into database");
                        }
                    });
                }
                StringReader reader = new StringReader(response);
                formData = new FormData();
                // With strict set to false, Persister skips XML elements that have no matching
                // field instead of failing. The FormData created on the line above is replaced by
                // the parsed object.
                formData = serializer.read(FormData.class, reader, false);
                Parser parser = new Parser(getActivity());
                // The group id is passed as an int, so a non-numeric id fails here and takes the
                // catch path.
                parser.SaveModelToDb(formData, progressListener, Integer.parseInt(group.getGroupId()));
            } catch (Exception e) {
                // Any failure in the call, parse or save lands here. It reports the exception and
                // shows the cancel button so the user is not stuck behind the progress view.
                Util.POST_EXCEPTION(e);
                formData = null;

                Activity activity = getActivity();
                if (activity != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loadingText.setVisibility(View.VISIBLE);
                            loadingText.setText("Inserting data into database");
                            cancelButton.setVisibility(View.VISIBLE);
                        }
                    });
                }
            }
            // A failed call, parse or save leaves formData null, which becomes a null result. The
            // else branch in onPostExecute then handles it.
            if (formData != null && formData.getAssessmentForms() != null) {
                Log.e("FormsSize >> ", "" + formData.getAssessmentForms().size());
                return formData.getAssessmentForms();
            }
            return null;
        }

        @Override
        protected void onPostExecute(List<AssessmentForm> assessmentForms) {
            super.onPostExecute(assessmentForms);
            // A detached fragment drops the result; no flags change and no navigation happens.
            Activity activity = getActivity();
            if (activity != null) {
                if (assessmentForms != null) {
                    progressBar.setVisibility(View.GONE);

                    prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                    SharedPreferences.Editor editor = prefs.edit();
                    // Marks that a group's data has been downloaded and saved.
                    editor.putBoolean("DataSaved", true);
                    editor.apply();

                    // The dialog closes before MainActivity is started. CLEAR_TOP removes any
                    // activities above an existing MainActivity instance.
                    dismiss();

                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);

                } else {
                    // Restores the list view state and clears "GroupId" to 0. The database was
                    // already reset before the download, so no group's data remains.
                    progressBar.setVisibility(View.GONE);
                    groupList.setVisibility(View.VISIBLE);
                    loadingText.setVisibility(View.GONE);
                    loadingText.setText("");
                    okButton.setVisibility(View.VISIBLE);
                    cancelButton.setVisibility(View.VISIBLE);
                    Toast.makeText(getActivity(), "No forms available.", Toast.LENGTH_SHORT).show();
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit().putInt("GroupId", 0).apply();

                    Intent intent = new Intent(getActivity(), MainActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                    dismiss();
                }
            }
        }


        @Override
        protected void onPreExecute() {
            // INVISIBLE keeps the list's space so the dialog does not shrink. The buttons are
            // removed so no second switch can start and the dialog cannot be closed while the
            // download runs.
            groupList.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.VISIBLE);
            loadingText.setVisibility(View.VISIBLE);
            loadingText.setText("Fetching Data..");
            okButton.setVisibility(View.GONE);
            cancelButton.setVisibility(View.GONE);
            super.onPreExecute();
        }
    }


    /**
     * Fetches the group list via GetGroupList with no parameters and parses it into GroupData. In
     * the background it finds the row of the stored group so onPostExecute can show it checked.
     */
    class GroupsDownloadTask extends AsyncTask<String, Integer, List<Group>> {

        GroupData groupData;
        String response;
        /**
         * Stays -1 when no group is stored or none matches. It is written in doInBackground and
         * read in onPostExecute.
         */
        int selectedIndex = -1;

        @Override
        protected List<Group> doInBackground(String... strings) {
            // Remains null when the call or parse fails; onPostExecute then leaves the list
            // without an adapter.
            List<Group> groups = null;
            int index = 0;
            try {
                SoapHandler handler = new SoapHandler(getActivity());
                response = handler.callSoapMethod("http://tempuri.org/GetGroupList", "GetGroupList", null);
                Serializer serializer = new Persister();
                StringReader reader = new StringReader(response);
                groupData = new GroupData();
                groupData = serializer.read(GroupData.class, reader, false);
            } catch (Exception e) {
                Util.POST_EXCEPTION(e);
            }
            // A list is only shown when parsing produced a group list. A failed call leaves
            // groupData null.
            if (groupData != null && groupData.getAssetGroups() != null) {
                Log.e("GroupSize >> ", "" + groupData.getAssetGroups().size());
                groups = groupData.getAssetGroups();
                // A stored 0 means no group, so the search is skipped. Ids are compared as
                // strings: with groups "5", "12", "20" and stored 12, the loop breaks at index 1
                // before incrementing.
                int groupId = prefs.getInt("GroupId", 0);
                if (groupId > 0) {
                    for (Group g : groups) {
                        if (g.getGroupId().equalsIgnoreCase(String.valueOf(groupId))) {
                            selectedIndex = index;
                            break;
                        }
                        index++;
                    }
                }
            }
            return groups;
        }

        @Override
        protected void onPostExecute(List<Group> groups) {
            super.onPostExecute(groups);


            // Hidden whether or not the download succeeded.
            progressBar.setVisibility(View.GONE);
            if (groups != null && getActivity() != null) {
                // The single-choice row layout draws a radio button per row. ArrayAdapter uses
                // each Group's toString for the row text.
                ArrayAdapter<Group> arrayAdapter = new ArrayAdapter<Group>(getActivity(), android.R.layout.simple_list_item_single_choice, groups);
                groupList.setAdapter(arrayAdapter);
                if (selectedIndex > -1) {
                    // Only checks the row on screen; selectedGroup is not set, so the OK button
                    // still needs a tap.
                    groupList.setItemChecked(selectedIndex, true);
                    // Asks the list to redraw its rows with the new check state.
                    arrayAdapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onPreExecute() {
            progressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }
    }
}
