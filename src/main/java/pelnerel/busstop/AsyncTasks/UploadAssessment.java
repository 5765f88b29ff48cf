/*
 * Uploads a collected assessment to the SOAP InsertCollectedData method, showing a progress dialog
 * and a notification while it runs. The document is Base64-encoded and sent with the device's
 * logger id; the upload counts as successful only when the reply equals "Success", ignoring case.
 * On success closeAssessment marks the assessment SUBMITTED through the activity that source
 * names, clears the stored TaskId and finishes the activity; in either case the notification is
 * completed, with an error text on failure.
 */
package pelnerel.busstop.AsyncTasks;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.ksoap2.serialization.PropertyInfo;

import pelnerel.busstop.AssessmentActivity;
import pelnerel.busstop.ManageAssessment;
import pelnerel.busstop.NetworkHelper;
import pelnerel.busstop.utilities.NotificationHelper;
import pelnerel.busstop.utilities.SoapHandler;
import pelnerel.busstop.utilities.Util;

public class UploadAssessment extends AsyncTask<String, Integer, Void> {
    /**
     * source picks the activity type context is cast to, "Manage" or "Review"; any other value
     * skips the status update but still finishes the activity.
     */
    private String document, source = "";
    private Context context;
    /**
     * Stays false unless the reply matches "Success", so an exception, a null reply or any other
     * text counts as failure.
     */
    private boolean uploadSucceeded;
    private ProgressDialog progressDialog;
    private NotificationHelper notificationHelper;

    public UploadAssessment(Context context, String document, String source) {
        this.document = document;
        this.context = context;
        progressDialog = new ProgressDialog(context);
        notificationHelper = new NotificationHelper(context);
        this.source = source;
    }

    private void closeAssessment() {
        if (source.equalsIgnoreCase("Manage")) {
            ((ManageAssessment) context).updateAssessmentStatus("SUBMITTED");
        } else if (source.equalsIgnoreCase("Review")) {
            ((AssessmentActivity) context).updateAssessmentStatus("SUBMITTED");
        }
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor prefs_Editor = preferences.edit();
        // An empty TaskId is stored rather than the key being removed.
        prefs_Editor.putString("TaskId", "");
        prefs_Editor.apply();
        ((Activity) context).finish();
    }


    @Override
    protected Void doInBackground(String... params) {
        try {
            // getBytes uses the platform's default charset, and Base64.DEFAULT wraps the output
            // into lines.
            String base64 = Base64.encodeToString(document.getBytes(), Base64.DEFAULT);
            List<PropertyInfo> request_List = new ArrayList<>();
            PropertyInfo objDoc = new PropertyInfo();
            objDoc.setName("thisDoc");
            objDoc.setValue(base64);
            request_List.add(objDoc);
            PropertyInfo objLoggerId = new PropertyInfo();
            objLoggerId.setName("loggerId");
            objLoggerId.setValue(NetworkHelper.getLoggerId(context));
            request_List.add(objLoggerId);
            SoapHandler soapHandler = new SoapHandler(context);
            String response = soapHandler.callSoapMethod("http://tempuri.org/InsertCollectedData", "InsertCollectedData", request_List);

            if (response != null) {
                Log.e("Upload response", response);
                uploadSucceeded = response.equalsIgnoreCase("Success");
            }
        } catch (Exception ex) {
            Util.POST_EXCEPTION(ex);
        }
        return null;
    }

    @Override
    protected void onPostExecute(final Void aVoid) {

        super.onPostExecute(aVoid);
        progressDialog.dismiss();
        if (uploadSucceeded) {
            closeAssessment();
            // An empty message is what marks the notification as a success.
            notificationHelper.completed("");
        } else {
            notificationHelper.completed("Error While Submitting Assessment");
        }


    }

    @Override
    protected void onPreExecute() {
        // The notification is created before the dialog appears.
        notificationHelper.createNotification();
        progressDialog.setTitle("Uploading Assessment");
        progressDialog.show();
        super.onPreExecute();
    }
}
