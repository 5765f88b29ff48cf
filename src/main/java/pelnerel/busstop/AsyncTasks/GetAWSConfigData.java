/*
 * Fetches AWS configuration from the SOAP service on a background thread, parses the XML reply
 * with DOM and saves the access and secret key texts into the default shared preferences.
 * doInBackground hands off to fetchAwsConfig, whose raw response string becomes the task result,
 * and onPostExecute only logs whether a response arrived. The keys are written only when both
 * elements are present, so a partial or unparsable reply leaves any stored values untouched.
 */
package pelnerel.busstop.AsyncTasks;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.busstop.manage.R;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

import pelnerel.busstop.utilities.SoapHandler;
import pelnerel.busstop.utilities.Util;

public class GetAWSConfigData extends AsyncTask<Void, Integer, String> {
    SharedPreferences preferences;
    Context context;

    public GetAWSConfigData(Context context) {
        this.context = context;
        preferences = PreferenceManager.getDefaultSharedPreferences(context);
    }

    @Override
    protected String doInBackground(Void... voids) {
        return fetchAwsConfig();
    }

    private String fetchAwsConfig() {
        SoapHandler soapHandler;
        // Stays null if the SOAP call throws, which onPostExecute then reports as an error.
        String response = null;
        Document doc = null;
        try {
            soapHandler = new SoapHandler(context);
            // A null property list means the method is called with no parameters.
            response=soapHandler.callSoapMethod("http://tempuri.org/GetAWSConfigurationData", "GetAWSConfigurationData",null);
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            DocumentBuilder db = null;
            try {
                db = dbf.newDocumentBuilder();
                InputSource is = new InputSource(new StringReader(response));
                doc = db.parse(is);
            } catch (ParserConfigurationException | IOException | SAXException ex) {
                Util.POST_EXCEPTION(ex);
            }
            SharedPreferences.Editor prefs_Editor = preferences.edit();
            // Both tags must exist, and only the first occurrence of each is read.
            if (doc != null && doc.getElementsByTagName("AWSAccessKey").getLength() > 0
                    && doc.getElementsByTagName("AWSSecretKey").getLength() > 0) {

                prefs_Editor.putString(context.getString(R.string.pref_BucketKey), doc.getElementsByTagName("AWSAccessKey").item(0).getTextContent());
                prefs_Editor.putString(context.getString(R.string.pref_SecretKey), doc.getElementsByTagName("AWSSecretKey").item(0).getTextContent());
                // apply commits in memory at once and writes to disk in the background.
                prefs_Editor.apply();
            }
        } catch (IOException | XmlPullParserException ex) {
            Util.POST_EXCEPTION(ex);
        }

        // The raw XML is returned even when parsing failed, so a non-null result does not prove
        // the keys were saved.
        return response;
    }

    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        if (result!=null) {
            // The response carries the AWS keys, so it is not written to the log
            Log.e("AWSConfigDataAccess", "Config data received");

        } else {
            Log.e("AWSConfigDataAccess","Error while getting data");
        }

    }
}
