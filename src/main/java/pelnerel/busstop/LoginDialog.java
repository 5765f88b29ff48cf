/*
 * Signs the user in through a SOAP call, using a company name, user name and password entered in
 * the dialog. The login button checks that each field is non-blank and that the network is up,
 * then runs LoginTask. LoginTask builds a company-specific service URL from the stored portal base
 * and locks the screen orientation behind a spinner while the call runs. A successful response
 * carries a Base64 block of XML whose fields are written to default shared preferences, set as
 * Crashlytics keys and passed on through FirestoreTracker. The dialog then closes and
 * MainActivity's menu is refreshed. Failures are shown as toasts, and any non-null response also
 * starts GetAWSConfigData.
 */
package pelnerel.busstop;

import android.app.DialogFragment;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.busstop.manage.R;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.IOException;
import java.io.StringReader;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.ksoap2.serialization.PropertyInfo;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import pelnerel.busstop.AsyncTasks.GetAWSConfigData;
import pelnerel.busstop.tracking.FirestoreTracker;
import pelnerel.busstop.utilities.SoapHandler;
import pelnerel.busstop.utilities.Util;

public class LoginDialog extends DialogFragment {

    private EditText companyInput;
    private EditText userIdInput;
    private EditText passwordInput;
    /**
     * Created in onCreate and consulted on each login press before a task is started.
     */
    private NetworkHelper networkHelper;

    // Locks the screen to the current orientation, or releases the lock
    private void setScreenOrientationLock(boolean isLock) {
        if (isLock) {
            // Only portrait and landscape are handled. Any other orientation value leaves the
            // requested orientation unchanged.
            int currentOrientation = getResources().getConfiguration().orientation;
            switch (currentOrientation) {
                case Configuration.ORIENTATION_PORTRAIT:
                    // SENSOR_PORTRAIT still allows upside-down portrait but blocks a turn to
                    // landscape.
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
                    break;
                case Configuration.ORIENTATION_LANDSCAPE:
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                    break;
            }
        } else {
            // UNSPECIFIED hands orientation back to the system and the sensor.
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }
    }


    /**
     * Parses an XML string into a DOM document. On a parse error it logs the message and returns
     * null, so a caller that reads from the result then fails with a NullPointerException.
     */
    public Document parseXml(String xml) {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try {
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            // The text is read from a StringReader, so it is parsed as characters without any
            // byte-encoding detection.
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);
        } catch (ParserConfigurationException | SAXException | IOException e) {
            Log.e("Error: ", e.getMessage());
        }
        return doc;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        networkHelper = new NetworkHelper(getActivity());
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.dialog_login, container, false);


        companyInput = rootView.findViewById(R.id.companyEdiText);
        userIdInput = rootView.findViewById(R.id.et_userId);
        passwordInput = rootView.findViewById(R.id.et_password);

        Button loginButton = rootView.findViewById(R.id.btn_login);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Fields are checked in order and only the first blank one gets an error. Because
                // of the trim, a company name of only spaces counts as blank and the other fields
                // are not checked.
                if (companyInput.getText().toString().trim().length() == 0) {
                    companyInput.setError("Company Name is Required.");
                } else if (userIdInput.getText().toString().trim().length() == 0) {
                    userIdInput.setError("username is Required.");
                } else if (passwordInput.getText().toString().trim().length() == 0) {
                    passwordInput.setError("password is Required.");
                } else {
                    if (networkHelper.isNetworkAvailable()) {
                        // All three values are trimmed first, so leading or trailing spaces in the
                        // password are not sent.
                        new LoginTask(companyInput.getText().toString().trim(), userIdInput.getText().toString().trim(), passwordInput.getText().toString().trim()).execute();
                    } else {
                        networkHelper.showNetworkError();
                    }
                }
            }
        });


        return rootView;
    }


    /**
     * onPreExecute locks orientation and shows a spinner. doInBackground builds the URL and calls
     * checkUserWithCompany. onPostExecute releases the lock, parses the reply and stores the login
     * data.
     */
    private class LoginTask extends AsyncTask<Void, Void, String> {

        String companyName, userName, password;
        /**
         * Set only by the catch blocks and shown by onPostExecute when the response is null.
         */
        private String errorMessage;
        ProgressDialog progressDialog;

        LoginTask(String companyName, String userName, String password) {
            this.companyName = companyName;
            this.userName = userName;
            this.password = password;
        }

        @Override
        protected String doInBackground(Void... voids) {

            try {

                // The URL joins the stored PortalURL (or the built-in default), the company name
                // as typed and a fixed service path. For example, a base ending in /Asset/ with
                // company acme ends in /Asset/acme/webService/BusStopClientInterface.asmx.
                String baseURL=PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("PortalURL", "https://www.assetportal.example/Asset/")+companyName+"/webService/BusStopClientInterface.asmx";

                // The parameters are sent under the names companyName, userName and pass, in that
                // order.
                List<PropertyInfo> params = new ArrayList<>();

                PropertyInfo companyParam = new PropertyInfo();
                companyParam.setName("companyName");
                companyParam.setValue(companyName);
                params.add(companyParam);

                PropertyInfo userParam = new PropertyInfo();
                userParam.setName("userName");
                userParam.setValue(userName);
                params.add(userParam);

                PropertyInfo passParam = new PropertyInfo();
                passParam.setName("pass");
                passParam.setValue(password);
                params.add(passParam);

                SoapHandler handler = new SoapHandler(getActivity());
                return handler.checkUserWithCompany(baseURL, params);
            } catch (UnknownHostException e) {
                errorMessage = "Unable to connect Asset Portal. Please check your internet connection!!";
            } catch (SocketTimeoutException e) {
                errorMessage = "Unable to connect Asset Portal. Please check your internet connection!!";
            } catch (IOException e) {
                errorMessage = "Unable to connect Asset Portal. Please ensure Company Name is correct!!";
                Util.POST_EXCEPTION(e);
            } catch (NullPointerException e) {
                errorMessage = "Null Response from Server. Please try again later!!";
                Util.POST_EXCEPTION(e);
            }
            return null;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            // The spinner and the orientation lock are released before any parsing, so every
            // outcome below leaves the screen free.
            progressDialog.dismiss();
            setScreenOrientationLock(false);
            if (response != null) {
                try {
                    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                    DocumentBuilder db = dbf.newDocumentBuilder();
                    InputSource is = new InputSource(new StringReader(response));
                    Document doc = db.parse(is);

                    // The reply must contain Status, Message and Data elements. parseBoolean
                    // yields true only for "true" in any case, so "True" logs in but "1" shows the
                    // server message.
                    boolean status = Boolean.parseBoolean(doc.getElementsByTagName("Status").item(0).getTextContent());
                    String message = doc.getElementsByTagName("Message").item(0).getTextContent();
                    if (status) {
                        String data = doc.getElementsByTagName("Data").item(0).getTextContent();
                        // Data holds Base64 text, decoded as UTF-8. The result is wrapped in a
                        // Data root so that several sibling elements form one well-formed
                        // document.
                        byte[] stringAsBytes = Base64.decode(data, Base64.DEFAULT);
                        String parsed = new String(stringAsBytes, "UTF-8");

                        try {
                            Document loginData = parseXml("<Data>" + parsed + "</Data>");

                            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                            SharedPreferences.Editor userEditor = preferences.edit();
                            // Every tag read below must be present, or item(0) returns null and
                            // the whole block falls through to the catch below, which tells the
                            // user and leaves the dialog open.
                            String username = loginData.getElementsByTagName("Name").item(0).getTextContent();
                            userEditor.putBoolean(getActivity().getString(R.string.UserLoggedin), true);
                            userEditor.putString(getActivity().getString(R.string.SupervisorId), loginData.getElementsByTagName("Id").item(0).getTextContent());
                            userEditor.putString(getActivity().getString(R.string.SupervisorFullName), loginData.getElementsByTagName("FullName").item(0).getTextContent());
                            userEditor.putString(getActivity().getString(R.string.SupervisorName), username);
                            // Local time on a 12-hour clock with an AM/PM marker, formatted with
                            // the default locale.
                            userEditor.putString(getActivity().getString(R.string.LoginTime),new SimpleDateFormat("yyyy-MM-dd hh:mm:ss aaa").format(new Date()));
                            userEditor.putString("WebSiteURL", loginData.getElementsByTagName("WebSiteUrl").item(0).getTextContent());
                            userEditor.putString("WebServiceURL", loginData.getElementsByTagName("WebServiceUrl").item(0).getTextContent());
                            userEditor.putString("WebServiceUsername", loginData.getElementsByTagName("WebServiceUserName").item(0).getTextContent());
                            userEditor.putString("WebServicePassword", loginData.getElementsByTagName("WebServicePassword").item(0).getTextContent());
                            userEditor.apply();
                            userEditor.commit();

                            String webSiteURL = loginData.getElementsByTagName("WebSiteUrl").item(0).getTextContent();
                            // split drops trailing empty strings. So "…/Asset/acme/Home" gives
                            // "acme", but a URL ending in "acme/" gives the segment before it. A
                            // URL with fewer than two segments throws and reaches the inner catch.
                            String[] urlParts = webSiteURL.split("/");
                            String siteCompanyName = urlParts[urlParts.length - 2];
                            String mUserId = loginData.getElementsByTagName("Id").item(0).getTextContent();
                            String userLog = "companyName->" + siteCompanyName + "userID->" + mUserId + "mUsername->" + username;
                            // These keys and the log line are attached to later crash reports from
                            // this install.
                            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
                            crashlytics.setCustomKey("companyName", siteCompanyName);
                            crashlytics.setCustomKey("mUserId", mUserId);
                            crashlytics.setCustomKey("mUserName", username);
                            crashlytics.log(userLog);

                            // The host must be MainActivity. Otherwise the cast on the next line
                            // throws, and the inner catch shows the read-error toast after the
                            // dialog has already closed.
                            LoginDialog.this.dismiss();
                            ((MainActivity) getActivity()).invalidateOptionsMenu();
                            Toast.makeText(getActivity(), "Welcome " + username.toUpperCase(), Toast.LENGTH_SHORT).show();
                            // Called only after all of the preference writes above.
                            new FirestoreTracker(getActivity()).updateUserProfile();
                        } catch (Exception e) {
                            Util.POST_EXCEPTION(e);
                            Toast.makeText(getActivity(), "Unable to read the login details. Please try again later!!", Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        // On a false status the server's Message text is shown and the dialog
                        // stays open.
                        Toast.makeText(getActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                } catch (IOException | ParserConfigurationException | SAXException e) {
                    // A malformed outer reply is only reported; the user sees no toast for it.
                    Util.POST_EXCEPTION(e);
                }
                // Runs for every non-null response, whether the login succeeded, was refused or
                // could not be parsed.
                new GetAWSConfigData(getActivity()).execute();
            } else {
                Toast.makeText(getActivity(), "" + errorMessage, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The screen is locked so that a rotation does not recreate the activity while the
            // task still holds references to it; onPostExecute releases the lock.
            setScreenOrientationLock(true);
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("Authenticating User...");
            // With these settings the user cannot close the spinner; only onPostExecute closes it.
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }
    }

}
