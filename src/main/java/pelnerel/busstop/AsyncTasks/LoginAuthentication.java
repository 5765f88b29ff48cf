/*
 * Authenticates a user against the SOAP LoginUser method while a non-cancelable spinner is shown.
 * doInBackground sends the username and password, parses the XML reply and, when Status is true
 * and Name, Id and FullName are present, keeps those values in fields; otherwise it stores an
 * error text. On the main thread a success starts GetFirebaseToken and then saveSession, which
 * dismisses the caller's dialog, persists the login, tags Crashlytics, refreshes the menu and
 * starts GetAWSConfigData if no access key is stored; a failure shows the error in a toast. The
 * context must be a MainActivity, because saveSession casts it.
 */
package pelnerel.busstop.AsyncTasks;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.busstop.manage.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.io.StringReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.serialization.PropertyInfo;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

import pelnerel.busstop.MainActivity;
import pelnerel.busstop.tracking.FirestoreTracker;
import pelnerel.busstop.utilities.SoapHandler;
import pelnerel.busstop.utilities.Util;

public class LoginAuthentication extends AsyncTask<String, Integer, Boolean> {
    private String username, password;
    private Dialog dialog;
    /**
     * Written on the worker thread in doInBackground and read in onPostExecute, which runs after
     * it returns.
     */
    private String supervisorName = "", supervisorId = "", errorMessage = "", fullName = "";
    private Context context;
    private ProgressDialog progressDialog;
    private SharedPreferences preferences;

    public LoginAuthentication(Context context, String username, String password, Dialog dialog) {
        this.context = context;
        this.username = username;
        this.password = password;
        this.dialog = dialog;
        progressDialog = new ProgressDialog(context);
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    private void saveSession(String name) {
        dialog.dismiss();
        if (dialog.isShowing()) dialog.dismiss();
        SharedPreferences.Editor prefs_Editor = preferences.edit();
        prefs_Editor.putBoolean(context.getString(R.string.UserLoggedin), true);
        prefs_Editor.putString(context.getString(R.string.SupervisorId), supervisorId);
        prefs_Editor.putString(context.getString(R.string.SupervisorName), name);
        prefs_Editor.putString(context.getString(R.string.SupervisorFullName), fullName);
        // hh is the 12-hour field, so the aaa marker is what tells a 02:05 in the morning from
        // 14:05, stored as 02:05 PM.
        prefs_Editor.putString(context.getString(R.string.LoginTime), (new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aaa")).format(new Date()));
        // commit writes synchronously, so the session is on disk before the steps below read
        // preferences again.
        prefs_Editor.commit();
        String websiteUrl = preferences.getString("WebSiteURL", "");
        String[] urlParts = websiteUrl.split("/");
        // Takes the second-to-last segment: "x/acme/Service.asmx" splits into three parts and
        // index 1 gives "acme"; the URL needs at least two segments, since the empty default
        // splits into one and gives index -1.
        String companyName = urlParts[urlParts.length - 2];
        String crashlyticsUserId = ("companyName->" + companyName + "userID->" + supervisorId + "mUsername->" + name);
        FirebaseCrashlytics crashlyticsInstance = FirebaseCrashlytics.getInstance();
        crashlyticsInstance.setCustomKey("companyName", companyName);
        crashlyticsInstance.setCustomKey("mUserId", supervisorId);
        crashlyticsInstance.setCustomKey("mUserName", name);
        crashlyticsInstance.setUserId(crashlyticsUserId);
        ((MainActivity) context).invalidateOptionsMenu();
        Toast.makeText(context, "Welcome " + name.toUpperCase(), Toast.LENGTH_SHORT).show();
        new FirestoreTracker(context).updateUserProfile();
        // The AWS config is fetched only while the stored access key is missing or empty.
        if (preferences.getString(context.getString(R.string.pref_BucketKey), "").isEmpty())
            new GetAWSConfigData(context).execute();

    }


    @Override
    protected Boolean doInBackground(String... params) {
        // The names userName and pass are the SOAP parameter names sent to LoginUser.
        List<PropertyInfo> request_List = new ArrayList<>();
        PropertyInfo objUsername = new PropertyInfo();
        objUsername.setName("userName");
        objUsername.setValue(username);
        request_List.add(objUsername);
        PropertyInfo objPassword = new PropertyInfo();
        objPassword.setName("pass");
        objPassword.setValue(password);
        request_List.add(objPassword);
        String response = null;
        try {
            SoapHandler soapHandler = new SoapHandler(context);
            response = soapHandler.callSoapMethod("http://tempuri.org/LoginUser", "LoginUser", request_List);
            System.out.println(response);
        } catch (IOException | XmlPullParserException ex) {
            Util.POST_EXCEPTION(ex);
        }
        // A failed call and, below, an unparsable reply both end with the same generic message.
        if (response == null) {
            errorMessage = "Problem occured";
            return false;
        }
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = null;
        Document doc = null;
        try {
            db = dbf.newDocumentBuilder();
            InputSource is = new InputSource(new StringReader(response));
            doc = db.parse(is);
        } catch (IOException | ParserConfigurationException | SAXException e) {
            Util.POST_EXCEPTION(e);
        }
        if (doc == null) {
            errorMessage = "Problem occured";
            return false;
        }
        NodeList nl = doc.getElementsByTagName("Status");
        NodeList nl_name = doc.getElementsByTagName("Name");
        NodeList nl_id = doc.getElementsByTagName("Id");
        NodeList nl_fullName = doc.getElementsByTagName("FullName");
        try {
            // Status is compared ignoring case, so "True" also passes; all three identity tags
            // must be present too, or the reply is treated as a failure.
            if (nl.getLength() > 0 && nl.item(0).getTextContent().equalsIgnoreCase("true")
                    && nl_name.getLength() > 0 && nl_id.getLength() > 0 && nl_fullName.getLength() > 0) {
                supervisorName = nl_name.item(0).getTextContent();
                supervisorId = nl_id.item(0).getTextContent();
                fullName = nl_fullName.item(0).getTextContent();
                return true;
            } else {
                // A server-supplied ErrorMessage is preferred over the generic text.
                NodeList message = doc.getElementsByTagName("ErrorMessage");
                if (message.getLength() > 0) {
                    errorMessage = message.item(0).getTextContent();
                    Log.e("MESSAGE...", message.item(0).getTextContent());
                } else {
                    errorMessage = "Problem occured";
                }
                return false;
            }
        } catch (DOMException e) {
            Util.POST_EXCEPTION(e);
            return false;
        }

    }

    @Override
    protected void onPostExecute(Boolean aBoolean) {
        super.onPostExecute(aBoolean);
        if (aBoolean) {
            // The token fetch is started before saveSession and runs alongside it.
            new GetFirebaseToken(context, preferences).execute();
            saveSession(supervisorName);
        } else {
            Toast.makeText(context, errorMessage, Toast.LENGTH_LONG).show();
        }
        // Dismissed on both outcomes.
        progressDialog.dismiss();

    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setTitle("Please wait while Authentication");
        // Not cancelable, so the user cannot close the spinner while the request runs.
        progressDialog.setCancelable(false);
        progressDialog.show();
    }
}
