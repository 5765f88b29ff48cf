package pelnerel.busstop.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import i.a.b.b_2;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.SocketTimeoutException;
import java.util.List;

import org.ksoap2.SoapFault;
import org.ksoap2.c.h_2;
import org.ksoap2.c.i_2;
import org.ksoap2.c.j;
import org.ksoap2.c.k;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.a_2;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class is responsible for building soap requests and calling the web services
 */

public class SoapHandler {

    private static final String NAMESPACE = "http://tempuri.org/";
    private a_2 mHttpTransportSE;

    private SharedPreferences mSharedPreferences;

    private Context context;

    private Object result;

    /**
     * Static and overwritten on every call from preferences, so all instances share the last URL
     * read.
     */
    private static String webServiceURL = "";

    public SoapHandler(Context mcontext) {
        this.context = mcontext;
    }

    private static i.a.b.a_2 buildAuthHeader(String USER, String PASSWORD)
    {

        // The header holds Username and Password child elements in the service namespace; both
        // fall back to an empty string when the preferences lack them.
        i.a.b.a_2 h   = new i.a.b.a_2().c(NAMESPACE, "AuthHeader");

        b_2 username = new i.a.b.a_2().c(NAMESPACE, "Username");
        username.b(4, USER);
        h.b(2, username);

        b_2 password = new i.a.b.a_2().c(NAMESPACE, "Password");
        password.b(4, PASSWORD);
        h.b(2, password);

        return h;
    }



    private static a_2 getHttpTransportSE(SharedPreferences mSharedPreferences) {
        // The transport is built from the static URL, so callers must set webServiceURL before
        // this runs; the preferences argument is not read.
        a_2 mHttpTransportSE = new a_2(webServiceURL, 60000);
        return mHttpTransportSE;
    }



    private void writeToSDFile(String response) {

        // Each call overwrites the same file, so only the most recent response is kept.
        File root = new File(context.getFilesDir(), "download");

        root.mkdirs();

        File gpxfile = new File(root, "assetXml.txt");
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(gpxfile);

            PrintWriter pw = new PrintWriter(fOut);
            pw.println(response);
            pw.flush();
            pw.close();
            fOut.close();


        } catch (FileNotFoundException e) {
            Util.POST_EXCEPTION(e);
        } catch (IOException e) {
            Util.POST_EXCEPTION(e);
        }


    }

    public String callSoapMethod(String url, String METHOD_NAME, List<h_2> params)
            throws IOException,XmlPullParserException
    {
        // This reads the default preferences, not the file used by PreferenceConnector, so
        // settings must be stored there.
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        Log.e("SOAP HANDLER",METHOD_NAME);
        webServiceURL = mSharedPreferences.getString("WebServiceURL","");

        i.a.b.a_2[] headers = new i.a.b.a_2[1];

        headers[0] = SoapHandler.buildAuthHeader(mSharedPreferences.getString("WebServiceUsername",""), mSharedPreferences.getString("WebServicePassword",""));

        Log.e("WebSiteURL",mSharedPreferences.getString("WebSiteURL",""));

        i_2 request = new i_2(NAMESPACE,METHOD_NAME);

        if (params != null)
        {
            for (h_2 param : params)
            {
                Log.e("tag",param.b());
                Log.e("Value", String.valueOf(param.d()));
                request.o(param);
            }
        }

        k soapEnvelope = new k(110);
        ((k) soapEnvelope).o = true;
        ((k) soapEnvelope).m = true;
        soapEnvelope.u(false);
        soapEnvelope.d = headers;
        soapEnvelope.b = request;

        a_2 httpTransportSE = getHttpTransportSE(mSharedPreferences);

        try {
            // Only HttpResponseException is caught here; other IO and parser errors reach the
            // caller.
            httpTransportSE.f(url,soapEnvelope);

            // result is an instance field that is never cleared, so a call without a usable
            // response can return the value from an earlier call.
            if (soapEnvelope.n() instanceof j) {
                result = soapEnvelope.n();
            }
            else if (soapEnvelope.n() instanceof i_2) {
                result = soapEnvelope.n();
            }
        } catch (HttpResponseException e) {
            Util.POST_EXCEPTION(e);
        }
        // Only GetMaintenanceData responses are copied to disk.
        if (("GetMaintenanceData").equalsIgnoreCase(METHOD_NAME) && result != null)
        {
            writeToSDFile(result.toString());
        }

        if (result != null)
        {
            System.out.println("Response::" + result.toString());
            return result.toString();
        }
        else {
            System.out.println("Response:: Null  ");
            return "";
        }
    }

    public String checkUserWithCompany(String SOAP_ACTION,
                                       List<h_2> params) throws IOException {

        // The URL argument receives SOAP_ACTION and the action is namespace plus method name,
        // matching the parameter order of the three-argument overload.
        Object soapObject = callSoapMethod(SOAP_ACTION,NAMESPACE
                +"LoginUserWithCompanyName","LoginUserWithCompanyName", params);
        Log.e("Response==",""+soapObject);
        // callSoapMethod returns "" rather than null, so toString() here does not fail on an empty
        // response.
        return soapObject.toString();
    }

    public i_2 getSoapObjMethod(String SOAP_ACTION, String METHOD_NAME, List<h_2> params)
    {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        webServiceURL = mSharedPreferences.getString("WebServiceURL", "");

        i.a.b.a_2[] headers = new i.a.b.a_2[1];

        headers[0] = SoapHandler.buildAuthHeader(
                        mSharedPreferences.getString("WebServiceUsername", ""),
                        mSharedPreferences.getString("WebServicePassword", ""));

        Log.e("WebSiteURL", mSharedPreferences.getString("WebSiteURL", ""));
        Log.e("webServiceURL", mSharedPreferences.getString("WebServiceURL",""));

        i_2 request = new i_2(NAMESPACE,METHOD_NAME);

        if (params != null)
        {
            for (h_2 param : params)
            {
                Log.e("tag",param.b());
                Log.e("Value", String.valueOf(param.d()));
                request.o(param);
            }
        }

        k soapEnvelope = new k(110);
        ((k) soapEnvelope).o = true;
        ((k) soapEnvelope).m = true;
        soapEnvelope.u(false);
        soapEnvelope.d = headers;
        soapEnvelope.b = request;

        a_2 httpTransportSE = getHttpTransportSE(mSharedPreferences);

        // the response is only read when the call did not fail with an exception
        boolean callFailed = false;
        // Any exception is logged and swallowed, so callers see only a null return or a stale
        // result.
        try
        {
            httpTransportSE.f(SOAP_ACTION,soapEnvelope);
        }
        catch(Exception exception){
            Util.POST_EXCEPTION(exception);
            callFailed = true;
        } finally {
            if (!callFailed) {
                try {
                    if (soapEnvelope.n() != null)
                    {
                        if (soapEnvelope.n() instanceof j)
                        {
                            result = soapEnvelope.n();
                        }
                        else if (soapEnvelope.n() instanceof i_2)
                        {
                            result = soapEnvelope.n();
                        }
                    }
                } catch (SoapFault sf) {
                    Util.POST_EXCEPTION(sf);
                }
            }
        }

        if (result != null)
        {
            System.out.println("Response::" + result.toString());
            // The cast fails with ClassCastException when the stored result is not an i_2.
            return (i_2) result;
        }
        else {
            return null;
        }
    }

    /**
     * This Method calls a web service method and returns its response
     * @param url URL of the web service
     * @param soapAction Soap Action
     * @param METHOD_NAME name of the web service method
     * @param params This argument appends any parameter that will come with the request
     * @return response of the web service
     * @throws IOException
     */

    public Object callSoapMethod(String url,
                                 String soapAction, String METHOD_NAME, List<h_2> params) throws IOException
    {

        i_2 request = new i_2(NAMESPACE, METHOD_NAME);


        if (params != null)
        {
            for (h_2 param : params)
            {
                request.o(param);
            }
        }

        k envelope = new k(110);
        envelope.u(false);
        ((k) envelope).o = true;
        ((k) envelope).m = true;
        envelope.d(request);

        // The transport is kept and reused across calls; only the URL is updated, and the timeout
        // set at creation stays.
        if (mHttpTransportSE == null) {
            mHttpTransportSE = new a_2(
                    url, 600000);
        }
        mHttpTransportSE.c(url);
        mHttpTransportSE.d = false;

        Log.e("My issue", METHOD_NAME+" Make the web service call");
        try {
            mHttpTransportSE.f(soapAction, envelope);


        } catch (SocketTimeoutException se) {
            Util.POST_EXCEPTION(se);
            throw new IOException("Connecting to Pelnerel Manager timed out. " +
                    "Please check your network connection. Details: " + se.getMessage(), se);

        } catch (Exception e) {
            Util.POST_EXCEPTION(e);
            throw new IOException("Failed to connect to Pelnerel Manager. " +
                    "Details: " + e.getMessage(), e);
        }

        // An empty body is treated as a failed login except for GetAutoPopulateValue, which may
        // legitimately return nothing.
        if (envelope.n() == null && !METHOD_NAME.equals("GetAutoPopulateValue")) {


            throw new NullPointerException("Pelnerel Manager returned an empty response. " +
                    "The most likely cause is an incorrect webservice username or password");
        }
        return envelope.n();
    }

}
