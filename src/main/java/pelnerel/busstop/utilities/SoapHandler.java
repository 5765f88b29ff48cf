/*
 * Builds SOAP 1.1 requests with ksoap2 and sends them over HTTP to a .NET-style web service, in
 * three forms. The first callSoapMethod returns the reply as text, getSoapObjMethod returns it as
 * a SoapObject tree, and the four-argument callSoapMethod returns the raw response and is the one
 * checkUserWithCompany uses. The first two read the endpoint and credentials from the default
 * shared preferences on every call. They store the endpoint in the static webServiceURL before
 * getHttpTransportSE reads it, attach an AuthHeader, and share the result field of the instance.
 */
package pelnerel.busstop.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import org.kxml2.kdom.Node;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.SocketTimeoutException;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpResponseException;
import org.ksoap2.transport.HttpTransportSE;
import org.xmlpull.v1.XmlPullParserException;

/**
 * This class is responsible for building soap requests and calling the web services
 */

public class SoapHandler {

    /**
     * Used both as the namespace of every request and header element and as the prefix of the
     * login SOAP action.
     */
    private static final String NAMESPACE = "http://tempuri.org/";
    /**
     * Created on first use by the four-argument callSoapMethod and then reused, so its 600000 ms
     * (ten minute) timeout is fixed when it is created, while its URL is reset on every call.
     */
    private HttpTransportSE mHttpTransportSE;

    private SharedPreferences mSharedPreferences;

    private Context context;

    /**
     * Holds the last response read by callSoapMethod or getSoapObjMethod; each of them sets it to
     * null before it calls.
     */
    private Object result;

    /**
     * Static, so all instances share it; it must be set from preferences before getHttpTransportSE
     * runs, because that method builds its transport from this field.
     */
    private static String webServiceURL = "";

    public SoapHandler(Context context) {
        this.context = context;
    }

    /**
     * Builds an AuthHeader element holding a Username child and a Password child, each with a text
     * value, all in NAMESPACE; when the preferences hold no credentials both values are empty
     * strings.
     */
    private static org.kxml2.kdom.Element buildAuthHeader(String USER, String PASSWORD)
    {

        org.kxml2.kdom.Element header = new org.kxml2.kdom.Element().createElement(NAMESPACE, "AuthHeader");

        Node username = new org.kxml2.kdom.Element().createElement(NAMESPACE, "Username");
        username.addChild(Node.TEXT, USER);
        header.addChild(Node.ELEMENT, username);

        Node password = new org.kxml2.kdom.Element().createElement(NAMESPACE, "Password");
        password.addChild(Node.TEXT, PASSWORD);
        header.addChild(Node.ELEMENT, password);

        return header;
    }



    /**
     * Creates a new transport on every call, with a 60000 ms (one minute) timeout, aimed at
     * whatever webServiceURL holds at that moment.
     */
    private static HttpTransportSE getHttpTransportSE(SharedPreferences mSharedPreferences) {
        return new HttpTransportSE(webServiceURL, 60000);
    }



    /**
     * Writes the response text to download/assetXml.txt under the app's internal files directory,
     * replacing any earlier file; IO failures are reported and the method carries on.
     */
    private void writeResponseToFile(String response) {

        File root = new File(context.getFilesDir(), "download");

        root.mkdirs();

        File responseFile = new File(root, "assetXml.txt");
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(responseFile);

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

    /**
     * Returns the reply as a string, or "" when there is none; for example a primitive reply of 42
     * comes back as "42". Only HttpResponseException is caught here, so a network IOException or
     * an XmlPullParserException reaches the caller.
     */
    public String callSoapMethod(String url, String METHOD_NAME, List<PropertyInfo> params)
            throws IOException,XmlPullParserException
    {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        Log.e("SOAP HANDLER",METHOD_NAME);
        webServiceURL = mSharedPreferences.getString("WebServiceURL","");

        org.kxml2.kdom.Element[] headers = new org.kxml2.kdom.Element[1];

        // The credentials come from the WebServiceUsername and WebServicePassword preferences and
        // travel as the single SOAP header.
        headers[0] = SoapHandler.buildAuthHeader(mSharedPreferences.getString("WebServiceUsername",""), mSharedPreferences.getString("WebServicePassword",""));

        Log.e("WebSiteURL",mSharedPreferences.getString("WebSiteURL",""));

        SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);

        // A null params list sends the method with no arguments.
        if (params != null)
        {
            for (PropertyInfo param : params)
            {
                Log.e("tag",param.getName());
                Log.e("Value", String.valueOf(param.getValue()));
                request.addProperty(param);
            }
        }

        // dotNet encodes the arguments in the way .NET services expect, implicitTypes leaves out
        // xsi:type attributes, and turning adornments off leaves out the id and root attributes.
        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.dotNet = true;
        soapEnvelope.implicitTypes = true;
        soapEnvelope.setAddAdornments(false);
        soapEnvelope.headerOut = headers;
        soapEnvelope.bodyOut = request;

        HttpTransportSE httpTransportSE = getHttpTransportSE(mSharedPreferences);

        // Cleared for each call, so an HTTP error or an empty reply answers "" and never the
        // result of an earlier call on this handler.
        result = null;
        try {
            httpTransportSE.call(url,soapEnvelope);

            if (soapEnvelope.getResponse() instanceof SoapPrimitive) {
                result = soapEnvelope.getResponse();
            }
            else if (soapEnvelope.getResponse() instanceof SoapObject) {
                result = soapEnvelope.getResponse();
            }
        } catch (HttpResponseException e) {
            Util.POST_EXCEPTION(e);
        }
        // The method name is compared ignoring case, so "getmaintenancedata" also saves a copy of
        // the reply to the file.
        if (("GetMaintenanceData").equalsIgnoreCase(METHOD_NAME) && result != null)
        {
            writeResponseToFile(result.toString());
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

    public String checkUserWithCompany(String url,
                                       List<PropertyInfo> params) throws IOException {

        // The action is namespace plus method name.
        Object response = callSoapMethod(url,NAMESPACE
                +"LoginUserWithCompanyName","LoginUserWithCompanyName", params);
        Log.e("Response==",""+response);
        // This callSoapMethod throws on an empty response instead of returning null, so toString()
        // here does not fail.
        return response.toString();
    }

    /**
     * Builds the same headers and envelope as the first callSoapMethod, but catches every
     * exception. It returns the SoapObject tree, or null when the call fails or the reply is
     * missing or primitive.
     */
    public SoapObject getSoapObjMethod(String SOAP_ACTION, String METHOD_NAME, List<PropertyInfo> params)
    {
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        webServiceURL = mSharedPreferences.getString("WebServiceURL", "");

        org.kxml2.kdom.Element[] headers = new org.kxml2.kdom.Element[1];

        headers[0] = SoapHandler.buildAuthHeader(
                        mSharedPreferences.getString("WebServiceUsername", ""),
                        mSharedPreferences.getString("WebServicePassword", ""));

        Log.e("WebSiteURL", mSharedPreferences.getString("WebSiteURL", ""));
        Log.e("webServiceURL", mSharedPreferences.getString("WebServiceURL",""));

        SoapObject request = new SoapObject(NAMESPACE,METHOD_NAME);

        if (params != null)
        {
            for (PropertyInfo param : params)
            {
                Log.e("tag",param.getName());
                Log.e("Value", String.valueOf(param.getValue()));
                request.addProperty(param);
            }
        }

        SoapSerializationEnvelope soapEnvelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        soapEnvelope.dotNet = true;
        soapEnvelope.implicitTypes = true;
        soapEnvelope.setAddAdornments(false);
        soapEnvelope.headerOut = headers;
        soapEnvelope.bodyOut = request;

        HttpTransportSE httpTransportSE = getHttpTransportSE(mSharedPreferences);

        // the response is only read when the call did not fail with an exception
        boolean callFailed = false;
        // Any exception is logged and swallowed, so callers see a null return; result is cleared
        // first, so it never carries an earlier call's response.
        result = null;
        try
        {
            httpTransportSE.call(SOAP_ACTION,soapEnvelope);
        }
        catch(Exception exception){
            Util.POST_EXCEPTION(exception);
            callFailed = true;
        } finally {
            // The finally block runs after the catch, so the flag is what keeps a failed call from
            // reading the envelope.
            if (!callFailed) {
                try {
                    // getResponse can throw SoapFault when the service answered with a fault; that
                    // is reported and leaves result null.
                    if (soapEnvelope.getResponse() != null)
                    {
                        if (soapEnvelope.getResponse() instanceof SoapPrimitive)
                        {
                            result = soapEnvelope.getResponse();
                        }
                        else if (soapEnvelope.getResponse() instanceof SoapObject)
                        {
                            result = soapEnvelope.getResponse();
                        }
                    }
                } catch (SoapFault sf) {
                    Util.POST_EXCEPTION(sf);
                }
            }
        }

        // A reply that is only text (a SoapPrimitive) is no result tree, so it answers null too.
        if (result instanceof SoapObject)
        {
            System.out.println("Response::" + result.toString());
            return (SoapObject) result;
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
                                 String soapAction, String METHOD_NAME, List<PropertyInfo> params) throws IOException
    {

        // Unlike the other two calls, this one sends no AuthHeader and takes its endpoint from url
        // instead of from preferences.
        SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);


        if (params != null)
        {
            for (PropertyInfo param : params)
            {
                request.addProperty(param);
            }
        }

        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(SoapEnvelope.VER11);
        envelope.setAddAdornments(false);
        envelope.dotNet = true;
        envelope.implicitTypes = true;
        envelope.setOutputSoapObject(request);

        // The transport is created only once per handler; later calls change only its URL.
        if (mHttpTransportSE == null) {
            mHttpTransportSE = new HttpTransportSE(
                    url, 600000);
        }
        mHttpTransportSE.setUrl(url);
        mHttpTransportSE.debug = false;

        Log.e("My issue", METHOD_NAME+" Make the web service call");
        try {
            mHttpTransportSE.call(soapAction, envelope);


        } catch (SocketTimeoutException se) {
            Util.POST_EXCEPTION(se);
            throw new IOException("Connecting to Pelnerel Manager timed out. " +
                    "Please check your network connection. Details: " + se.getMessage(), se);

        } catch (Exception e) {
            Util.POST_EXCEPTION(e);
            throw new IOException("Failed to connect to Pelnerel Manager. " +
                    "Details: " + e.getMessage(), e);
        }

        // A missing response is an error for every method except GetAutoPopulateValue, which alone
        // can return null to the caller.
        if (envelope.getResponse() == null && !METHOD_NAME.equals("GetAutoPopulateValue")) {


            throw new NullPointerException("Pelnerel Manager returned an empty response. " +
                    "The most likely cause is an incorrect webservice username or password");
        }
        return envelope.getResponse();
    }

}
