package pelnerel.busstop.utilities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.busstop.manage.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.ksoap2.SoapFault;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.w3c.dom.Document;

import pelnerel.busstop.AsyncTasks.GetAWSConfigData;
import pelnerel.busstop.AsyncTasks.LoginAuthentication;

/** SoapHandler's entry points against a SOAP endpoint on the loopback interface; they need only a context. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SoapHandlerTest {

    /**
     * Namespace the method element and its parameters are expected in; both envelope and sent use
     * it.
     */
    private static final String TEMPURI = "http://tempuri.org/";

    private final Context context = RuntimeEnvironment.getApplication();
    private HttpServer server;
    private String url;
    /**
     * status and reply are what the next call gets back; path, action and request are overwritten
     * by each call, so they always describe the latest request.
     */
    private int status = 200;
    private String reply = "";
    private String path;
    private String action;
    private Document request;

    @Before
    public void startServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // One context at "/" catches every path, so a test can check which path SoapHandler posted
        // to.
        server.createContext("/", exchange -> {
            path = exchange.getRequestURI().getPath();
            action = exchange.getRequestHeaders().getFirst("SOAPAction");
            try {
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                factory.setNamespaceAware(true);
                // Namespace-aware parsing is needed for getElementsByTagNameNS; a body that is not
                // XML makes the handler throw, so no reply is sent.
                request = factory.newDocumentBuilder().parse(new ByteArrayInputStream(exchange.getRequestBody().readAllBytes()));
            } catch (Exception e) {
                throw new IOException(e);
            }
            byte[] body = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
            // A length of -1 tells HttpServer there is no body, which the empty-reply 404 case
            // uses; otherwise the exact byte count is sent.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // Binding to port 0 let the system choose; the actual port is read back here.
        url = "http://127.0.0.1:" + server.getAddress().getPort();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("WebServiceURL", url + "/Service.asmx")
                .putString("WebServiceUsername", "svcuser")
                .putString("WebServicePassword", "svcpass")
                .commit();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * Wraps a result in a SOAP 1.1 envelope: a <method>Response element in the tempuri namespace
     * holding the given XML.
     */
    private static String envelope(String method, String result) {
        return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body>"
                + "<" + method + "Response xmlns=\"" + TEMPURI + "\">" + result + "</" + method + "Response>"
                + "</soap:Body></soap:Envelope>";
    }

    /**
     * Names and values alternate: params("a", 1, "b", 2) gives two properties.
     */
    private static List<PropertyInfo> params(Object... namesAndValues) {
        List<PropertyInfo> params = new ArrayList<>();
        for (int i = 0; i < namesAndValues.length; i += 2) {
            PropertyInfo param = new PropertyInfo();
            param.setName((String) namesAndValues[i]);
            param.setValue(namesAndValues[i + 1]);
            params.add(param);
        }
        return params;
    }

    /** Text of the first element with this name in the service namespace, null when absent. */
    private String sent(String name) {
        // Takes the first match anywhere in the envelope, in the header or the body.
        org.w3c.dom.Node node = request.getElementsByTagNameNS(TEMPURI, name).item(0);
        return node == null ? null : node.getTextContent();
    }

    private void assertAuthHeader() {
        // The first child of soap:Header must be AuthHeader, carrying the credentials stored in
        // startServer.
        assertEquals("AuthHeader", request.getElementsByTagNameNS(
                "http://schemas.xmlsoap.org/soap/envelope/", "Header").item(0).getFirstChild().getLocalName());
        assertEquals("svcuser", sent("Username"));
        assertEquals("svcpass", sent("Password"));
    }

    @Test
    public void callSoapMethodPostsParamsAndAuthHeaderToServiceUrlAndReturnsResultText() throws Exception {
        // The result is XML escaped as text inside ValidateLocationResult; callSoapMethod returns
        // it unescaped.
        reply = envelope("ValidateLocation", "<ValidateLocationResult>&lt;Message&gt;Success&lt;/Message&gt;</ValidateLocationResult>");

        String result = new SoapHandler(context).callSoapMethod("http://tempuri.org/ValidateLocation", "ValidateLocation",
                params("locationCode", "BS001", "groupId", 9, "formType", "collection"));

        assertEquals("<Message>Success</Message>", result);
        assertEquals("/Service.asmx", path);
        // The SOAPAction header arrives wrapped in double quotes.
        assertEquals("\"http://tempuri.org/ValidateLocation\"", action);
        assertEquals(1, request.getElementsByTagNameNS(TEMPURI, "ValidateLocation").getLength());
        assertEquals("BS001", sent("locationCode"));
        // The int 9 is sent as its text.
        assertEquals("9", sent("groupId"));
        assertEquals("collection", sent("formType"));
        assertAuthHeader();
    }

    @Test
    public void callSoapMethodKeepsOnlyGetMaintenanceDataRepliesOnDisk() throws Exception {
        File copy = new File(context.getFilesDir(), "download/assetXml.txt");
        reply = envelope("ValidateLocation", "<ValidateLocationResult>ok</ValidateLocationResult>");
        new SoapHandler(context).callSoapMethod("http://tempuri.org/ValidateLocation", "ValidateLocation", null);
        // A reply to any other method leaves download/assetXml.txt absent.
        assertTrue(!copy.exists());

        reply = envelope("GetMaintenanceData", "<GetMaintenanceDataResult>&lt;AssessmentSession/&gt;</GetMaintenanceDataResult>");
        new SoapHandler(context).callSoapMethod("http://tempuri.org/GetMaintenanceData", "GetMaintenanceData",
                params("_locationId", "BS001", "isContinue", true));

        assertEquals("true", sent("isContinue"));
        // The GetMaintenanceData result is written unescaped to that file; trim allows for
        // whitespace around it.
        assertEquals("<AssessmentSession/>", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8).trim());
    }

    @Test
    public void callSoapMethodAnswersEmptyForEmptyReplyOrHttpErrorEvenAfterAnAnswerAndThrowsFaults() throws Exception {
        SoapHandler handler = new SoapHandler(context);
        reply = envelope("LoginUser", "<LoginUserResult>&lt;Status&gt;true&lt;/Status&gt;</LoginUserResult>");
        assertEquals("<Status>true</Status>", handler.callSoapMethod("http://tempuri.org/LoginUser", "LoginUser", null));
        reply = envelope("LoginUser", "");
        // An empty result gives "" right after a call that returned text, so nothing carries over
        // from the earlier reply.
        assertEquals("", handler.callSoapMethod("http://tempuri.org/LoginUser", "LoginUser", null));

        status = 503;
        reply = "Service Unavailable";
        // A 503 with a plain-text body also gives "" instead of an exception.
        assertEquals("", handler.callSoapMethod("http://tempuri.org/LoginUser", "LoginUser", null));

        status = 500;
        reply = "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><soap:Fault>"
                + "<faultcode>soap:Server</faultcode><faultstring>Invalid credentials</faultstring></soap:Fault></soap:Body></soap:Envelope>";
        // A SOAP fault with status 500 is thrown as SoapFault, whose message is the faultstring.
        SoapFault fault = assertThrows(SoapFault.class,
                () -> new SoapHandler(context).callSoapMethod("http://tempuri.org/LoginUser", "LoginUser", null));
        assertEquals("Invalid credentials", fault.getMessage());
    }

    @Test
    public void checkUserWithCompanyPostsToGivenUrlWithoutAuthHeader() throws Exception {
        reply = envelope("LoginUserWithCompanyName",
                "<LoginUserWithCompanyNameResult>&lt;Status&gt;false&lt;/Status&gt;</LoginUserWithCompanyNameResult>");

        // checkUserWithCompany posts to the URL it is given, not to the stored WebServiceURL, with
        // the LoginUserWithCompanyName action.
        String result = new SoapHandler(context).checkUserWithCompany(url + "/Company.asmx",
                params("companyName", "ACME", "userName", "jdoe", "pass", "pw"));

        assertEquals("<Status>false</Status>", result);
        assertEquals("/Company.asmx", path);
        assertEquals("\"http://tempuri.org/LoginUserWithCompanyName\"", action);
        assertEquals("ACME", sent("companyName"));
        assertEquals("pw", sent("pass"));
        // Null here means no AuthHeader element was sent in the service namespace.
        assertNull(sent("AuthHeader"));
    }

    @Test
    public void fourArgumentCallRejectsEmptyRepliesExceptAutoPopulateAndWrapsHttpErrors() throws Exception {
        SoapHandler handler = new SoapHandler(context);
        reply = envelope("LoginUserWithCompanyName", "");
        // An empty result from checkUserWithCompany surfaces as a NullPointerException whose
        // message mentions an empty response.
        NullPointerException empty = assertThrows(NullPointerException.class,
                () -> handler.checkUserWithCompany(url, params("companyName", "ACME")));
        assertTrue(empty.getMessage().contains("empty response"));

        reply = envelope("GetAutoPopulateValue", "");
        // GetAutoPopulateValue is the exception: an empty result gives null.
        assertNull(handler.callSoapMethod(url, "http://tempuri.org/GetAutoPopulateValue", "GetAutoPopulateValue", null));

        status = 404;
        reply = "";
        // In the four-argument form an HTTP error becomes an IOException with a fixed
        // connection-failure message, where the three-argument form returned "".
        IOException failed = assertThrows(IOException.class,
                () -> handler.callSoapMethod(url, "http://tempuri.org/GetAutoPopulateValue", "GetAutoPopulateValue", null));
        assertTrue(failed.getMessage().startsWith("Failed to connect to Pelnerel Manager"));
    }

    @Test
    public void getSoapObjMethodReturnsTheResultTreeOrNullForAnErrorOrATextReply() {
        reply = envelope("GetUsersTasklist", "<GetUsersTasklistResult><UserTasks><Tasklists>"
                + "<Tasklist NAME=\"Inspections\" EDIT=\"Y\"><Task><TITLE>Inspect stop</TITLE><ASSETLOCATION/></Task></Tasklist>"
                + "</Tasklists></UserTasks></GetUsersTasklistResult>");

        SoapObject result = new SoapHandler(context).getSoapObjMethod("http://tempuri.org/GetUsersTasklist",
                "GetUsersTasklist", params("userId", "42", "GroupId", 1));

        // The result tree is walked by element name, UserTasks then Tasklists, then the first
        // child of Tasklists.
        SoapObject tasklist = (SoapObject) ((SoapObject) ((SoapObject) result.getProperty("UserTasks"))
                .getProperty("Tasklists")).getProperty(0);
        assertEquals("Inspections", tasklist.getAttribute("NAME").toString());
        SoapObject task = (SoapObject) tasklist.getProperty("Task");
        assertEquals("Inspect stop", task.getPropertyAsString("TITLE"));
        // An empty element comes back as ksoap2's anyType{} object, not as null or an empty
        // string.
        assertEquals("anyType{}", task.getProperty("ASSETLOCATION").toString());
        assertEquals("\"http://tempuri.org/GetUsersTasklist\"", action);
        assertEquals("42", sent("userId"));
        assertAuthHeader();

        status = 404;
        // The body is still the full envelope, yet the 404 status alone makes the result null.
        assertNull(new SoapHandler(context).getSoapObjMethod("http://tempuri.org/GetUsersTasklist", "GetUsersTasklist", null));

        status = 200;
        reply = envelope("GetUsersTasklist", "<GetUsersTasklistResult>No tasks</GetUsersTasklistResult>");
        // A result holding only text and no elements also gives null.
        assertNull(new SoapHandler(context).getSoapObjMethod("http://tempuri.org/GetUsersTasklist", "GetUsersTasklist", null));
    }

    @Test
    public void replyWithoutTheAwsKeysOrTheLoginStatusStoresNothingAndShowsItsMessage() {
        // Background work runs inline, so idle only has to deliver onPostExecute.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        reply = envelope("GetAWSConfigurationData", "<GetAWSConfigurationDataResult>&lt;AWSConfiguration&gt;"
                + "&lt;ErrorMessage&gt;No storage account&lt;/ErrorMessage&gt;&lt;/AWSConfiguration&gt;</GetAWSConfigurationDataResult>");
        new GetAWSConfigData(context).execute();
        shadowOf(Looper.getMainLooper()).idle();
        // A configuration reply carrying only ErrorMessage stores no bucket key.
        assertTrue(!PreferenceManager.getDefaultSharedPreferences(context).contains(context.getString(R.string.pref_BucketKey)));

        reply = envelope("LoginUser", "<LoginUserResult>&lt;LoginResult&gt;&lt;ErrorMessage&gt;Service is down&lt;/ErrorMessage&gt;"
                + "&lt;/LoginResult&gt;</LoginUserResult>");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // A login reply with an ErrorMessage shows that message as a toast.
        new LoginAuthentication(activity, "jdoe", "field123", new Dialog(activity)).execute();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Service is down", ShadowToast.getTextOfLatestToast());
    }
}
