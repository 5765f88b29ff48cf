package standin.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/**
 * Stand-in for the company's asset web service (a SOAP 1.1 .asmx service, namespace
 * http://tempuri.org/, checked with an AuthHeader) and for the portal that logs a company in, plus
 * the app-file host that serves the version file and the apk, and a minimal S3 object store for the
 * AWS client's image uploads. The real servers can't be had here. It binds 127.0.0.1 only, works
 * on its data set (data.xml beside this class) in memory, and answers each call from the request
 * and that data: what the app uploads or changes is kept until the server stops.
 * Paths: &lt;anything&gt;/Asset/&lt;company&gt;/webService/BusStopClientInterface.asmx (portal login and
 * service), &lt;anything&gt;/&lt;company&gt;/BusStop/Versioncheck.version and .../ManageAssets.apk (app
 * files), any other path is /bucket/key in the S3 store.
 */
public class AssetServer {

    private static final String NS = "http://tempuri.org/";
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    private static final Pattern SERVICE = Pattern.compile("(?i).*/Asset/([^/]+)/webService/BusStopClientInterface\\.asmx");
    private static final Pattern APP_FILE = Pattern.compile("(?i).*/([^/]+)/BusStop/(Versioncheck\\.version|ManageAssets\\.apk)");
    private static final String NEW_LOCATION = "Location is new for system. Would you like to continue?";
    private static final String DISPOSED = "Can't proceed for assessment as this equipment is disposed.";
    private static final String PENDING = "Can't proceed until collected data submission under review pending.";

    /** One kept assessment: the uploaded AssessmentData and what the server reads from it. */
    public static final class Assessment {
        public final String location, taskId, status, date, loggerId;
        final String formType;
        final Element data;

        Assessment(Element data, String status, String date, String loggerId) {
            this.data = data;
            this.location = text(fieldOfType(data, "busstop_id"));
            this.taskId = text(first(data, "TaskID"));
            this.formType = text(first(data, "FormType"));
            this.status = status;
            this.date = date;
            this.loggerId = loggerId;
        }

        /** The AssessmentData XML as kept. */
        public String xml() {
            return serialize(data);
        }
    }

    private final HttpServer http;
    private final ExecutorService workers;
    private final Element company;
    private final List<Assessment> assessments = new ArrayList<>();
    private final Map<String, byte[]> objects = new LinkedHashMap<>();
    private byte[] apk;

    private AssetServer(HttpServer http, ExecutorService workers) throws Exception {
        this.http = http;
        this.workers = workers;
        try (InputStream in = AssetServer.class.getResourceAsStream("data.xml")) {
            company = parse(in).getDocumentElement();
        }
        strip(company);
        for (Element kept : children(company, "Assessment")) {
            company.removeChild(kept);
            assessments.add(new Assessment(first(kept, "AssessmentData"), kept.getAttribute("Status"),
                    kept.getAttribute("Date"), kept.getAttribute("LoggerId")));
        }
    }

    /** Starts the server on 127.0.0.1 at the given port (0 picks a free one). */
    public static AssetServer start(int port) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        ExecutorService workers = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "asset-server");
            t.setDaemon(true);
            return t;
        });
        AssetServer server;
        try {
            server = new AssetServer(http, workers);
        } catch (Exception e) {
            throw new IOException("Cannot load the stand-in's data", e);
        }
        http.createContext("/", server::handle);
        http.setExecutor(workers);
        http.start();
        return server;
    }

    public void stop() {
        http.stop(0);
        workers.shutdownNow();
    }

    /** "http://127.0.0.1:&lt;port&gt;/" */
    public String baseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    /** Value for the app's "PortalURL" setting. */
    public String portalUrl() {
        return baseUrl() + "Asset/";
    }

    /** Value for the app's "AppFilesURL" setting. */
    public String appFilesUrl() {
        return baseUrl() + "appfiles/";
    }

    /** Value for the app's "S3Endpoint" setting. */
    public String s3Endpoint() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** The company's service URL, as the portal login hands it to the app. */
    public String serviceUrl() {
        return portalUrl() + company.getAttribute("Name") + "/webService/BusStopClientInterface.asmx";
    }

    /**
     * The company's website URL as the portal login hands it to the app. The app cuts the
     * company's site folder out of it at fixed offsets (37 characters in, up to "/website"), as
     * on the real host, so a path segment pads the part before "Asset/" to that length.
     */
    public String webSiteUrl() {
        String base = baseUrl();
        return base + "company-sites".substring(0, 30 - base.length()) + "/Asset/"
                + company.getAttribute("Name") + "/website";
    }

    public synchronized List<Assessment> assessments() {
        return new ArrayList<>(assessments);
    }

    /** The S3 objects held, by "bucket/key". */
    public synchronized Map<String, byte[]> s3Objects() {
        return new LinkedHashMap<>(objects);
    }

    /** The attributes of the location or equipment row with this code, or null. */
    public synchronized Map<String, String> location(String code) {
        Element row = findLocation(code, null);
        if (row == null) return null;
        Map<String, String> values = new LinkedHashMap<>();
        for (int i = 0; i < row.getAttributes().getLength(); i++) {
            values.put(row.getAttributes().item(i).getNodeName(), row.getAttributes().item(i).getNodeValue());
        }
        return values;
    }

    public synchronized void setAppVersion(int versionCode, String versionName) {
        company.setAttribute("AppVersionCode", String.valueOf(versionCode));
        company.setAttribute("AppVersionName", versionName);
    }

    public synchronized void setApk(byte[] apk) {
        this.apk = apk;
    }

    /** Publishes a new version of a form (its FormID), as the company's form editor would. */
    public synchronized void setFormVersion(String formId, String version) {
        for (Element form : forms(null, true)) {
            if (text(first(form, "FormID")).equals(formId)) form.setAttribute("version", version);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Matcher service = SERVICE.matcher(path);
            Matcher appFile = APP_FILE.matcher(path);
            if (service.matches() && "POST".equals(ex.getRequestMethod())) {
                if (!service.group(1).equalsIgnoreCase(company.getAttribute("Name"))) {
                    send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
                } else {
                    soap(ex);
                }
            } else if (appFile.matches() && "GET".equals(ex.getRequestMethod())) {
                appFile(ex, appFile.group(1), appFile.group(2));
            } else {
                s3(ex, path.substring(1));
            }
        } catch (Exception e) {
            send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void appFile(HttpExchange ex, String site, String file) throws IOException {
        if (!site.equalsIgnoreCase(company.getAttribute("Name"))) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        } else if (file.equalsIgnoreCase("Versioncheck.version")) {
            String body = "versionCode:" + company.getAttribute("AppVersionCode") + ";versionName:" + company.getAttribute("AppVersionName");
            send(ex, 200, "text/plain", body.getBytes(StandardCharsets.UTF_8));
        } else if (apk == null) {
            send(ex, 404, "text/plain", "No apk".getBytes(StandardCharsets.UTF_8));
        } else {
            send(ex, 200, "application/vnd.android.package-archive", apk);
        }
    }

    /** Path-style S3: PUT keeps the object (aws-chunked bodies decoded), GET returns it. */
    private void s3(HttpExchange ex, String key) throws Exception {
        String method = ex.getRequestMethod();
        if ("PUT".equals(method)) {
            byte[] body = ex.getRequestBody().readAllBytes();
            String sha = ex.getRequestHeaders().getFirst("x-amz-content-sha256");
            String encoding = ex.getRequestHeaders().getFirst("Content-Encoding");
            // S3 checks each chunk's chunk-signature against the seed signature, but unchunk here
            // only reads each chunk's hex size and drops the signatures. Any trailer after the
            // size-0 chunk is dropped unread.
            if ((sha != null && sha.startsWith("STREAMING-")) || (encoding != null && encoding.contains("aws-chunked"))) {
                body = unchunk(body);
            }
            // A PUT here always replaces the whole object and keeps only its bytes, with none of
            // the Content-Type or x-amz-meta headers sent along. S3 stores those headers and
            // returns them on GET.
            objects.put(key, body);
            ex.getResponseHeaders().set("ETag", etag(body));
            ex.sendResponseHeaders(200, -1);
        } else if ("GET".equals(method) && objects.containsKey(key)) {
            ex.getResponseHeaders().set("ETag", etag(objects.get(key)));
            send(ex, 200, "application/octet-stream", objects.get(key));
        } else {
            String error = "<Error><Code>NoSuchKey</Code><Message>The specified key does not exist.</Message></Error>";
            send(ex, 404, "application/xml", error.getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Decodes aws-chunked framing: "&lt;hex size&gt;;chunk-signature=...\r\n&lt;data&gt;\r\n", ending with size 0. */
    private static byte[] unchunk(byte[] body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        int at = 0;
        while (at < body.length) {
            int lineEnd = at;
            while (lineEnd + 1 < body.length && !(body[lineEnd] == '\r' && body[lineEnd + 1] == '\n')) lineEnd++;
            String header = new String(body, at, lineEnd - at, StandardCharsets.US_ASCII);
            int size = Integer.parseInt(header.split(";")[0].trim(), 16);
            if (size == 0) break;
            out.write(body, lineEnd + 2, size);
            at = lineEnd + 2 + size + 2;
        }
        return out.toByteArray();
    }

    private static String etag(byte[] body) throws Exception {
        StringBuilder hex = new StringBuilder("\"");
        for (byte b : MessageDigest.getInstance("MD5").digest(body)) hex.append(String.format("%02x", b));
        return hex.append('"').toString();
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    // ---------------------------------------------------------------- SOAP

    private void soap(HttpExchange ex) throws Exception {
        Element envelope = parse(ex.getRequestBody()).getDocumentElement();
        Element method = firstChild(first(envelope, "Body"));
        String name = method.getLocalName();
        Map<String, String> p = new HashMap<>();
        for (Element param : children(method, null)) p.put(param.getLocalName(), param.getTextContent().trim());

        Element auth = first(envelope, "AuthHeader");
        boolean authorized = auth != null
                && text(first(auth, "Username")).equals(company.getAttribute("ServiceUserName"))
                && text(first(auth, "Password")).equals(company.getAttribute("ServicePassword"));
        if (!name.equals("LoginUserWithCompanyName") && !authorized) {
            fault(ex, "soap:Client", "Invalid web service user name or password.");
            return;
        }

        Document out = newDocument();
        switch (name) {
            case "LoginUserWithCompanyName": reply(ex, name, loginWithCompany(out, p)); break;
            case "LoginUser": reply(ex, name, loginUser(out, p)); break;
            case "GetGroupList": reply(ex, name, groupList(out)); break;
            case "GetFormData": reply(ex, name, formData(out, forms(group(p.get("groupId")), false), group(p.get("groupId")))); break;
            case "GetFormDataById": reply(ex, name, formData(out, formsById(p.get("formId")), null)); break;
            case "GetAllFormVersions": reply(ex, name, formVersions(out, p.get("GroupId"))); break;
            case "GetMaintenanceData": reply(ex, name, maintenanceData(out, p.get("_locationId"), Boolean.parseBoolean(p.get("isContinue")))); break;
            case "ValidateLocation": reply(ex, name, validateLocation(out, p.get("locationCode"), p.get("groupId"), p.get("formType"))); break;
            case "GetUsersTasklist": replyTree(ex, name, usersTasklist(p.get("userId"), p.get("GroupId"))); break;
            case "InsertCollectedData": reply(ex, name, insertCollectedData(p.get("thisDoc"), p.get("loggerId"))); break;
            case "UpdateEquipmentLocation": reply(ex, name, updateEquipmentLocation(p)); break;
            case "GetAWSConfigurationData": reply(ex, name, awsConfiguration(out)); break;
            case "GetAssetTrackingFirebaseCustomToken": reply(ex, name, firebaseToken()); break;
            default: fault(ex, "soap:Client", "Server did not recognize the value of HTTP Header SOAPAction: " + NS + name + ".");
        }
    }

    private String loginWithCompany(Document out, Map<String, String> p) {
        Element result = el(out, null, "LoginResult", null);
        Element user = user(p.get("userName"), p.get("pass"));
        if (!company.getAttribute("Name").equalsIgnoreCase(p.get("companyName")) || user == null) {
            el(out, result, "Status", "false");
            el(out, result, "Message", user == null ? "Invalid user name or password." : "Unknown company name.");
            return serialize(result);
        }
        Element data = el(out, null, "Data", null);
        el(out, data, "Name", user.getAttribute("Name"));
        el(out, data, "Id", user.getAttribute("Id"));
        el(out, data, "FullName", user.getAttribute("FullName"));
        el(out, data, "WebSiteUrl", webSiteUrl());
        el(out, data, "WebServiceUrl", serviceUrl());
        el(out, data, "WebServiceUserName", company.getAttribute("ServiceUserName"));
        el(out, data, "WebServicePassword", company.getAttribute("ServicePassword"));
        StringBuilder inner = new StringBuilder();
        for (Element e : children(data, null)) inner.append(serialize(e));
        el(out, result, "Status", "true");
        el(out, result, "Message", "Welcome " + user.getAttribute("FullName"));
        el(out, result, "Data", Base64.getEncoder().encodeToString(inner.toString().getBytes(StandardCharsets.UTF_8)));
        return serialize(result);
    }

    private String loginUser(Document out, Map<String, String> p) {
        Element result = el(out, null, "LoginResult", null);
        Element user = user(p.get("userName"), p.get("pass"));
        el(out, result, "Status", String.valueOf(user != null));
        if (user == null) {
            el(out, result, "ErrorMessage", "Invalid user name or password.");
        } else {
            el(out, result, "Name", user.getAttribute("Name"));
            el(out, result, "Id", user.getAttribute("Id"));
            el(out, result, "FullName", user.getAttribute("FullName"));
        }
        return serialize(result);
    }

    private String groupList(Document out) {
        Element result = el(out, null, "GroupData", null);
        for (Element group : children(company, "Group")) {
            Element entry = el(out, result, "Group", null);
            entry.setAttribute("GroupId", group.getAttribute("GroupId"));
            entry.setAttribute("GroupName", group.getAttribute("GroupName"));
        }
        return serialize(result);
    }

    /** FormData with these forms and, for a group, its equipment master, locations, recommendations and work orders. */
    private String formData(Document out, List<Element> forms, Element group) {
        Element result = el(out, null, "FormData", null);
        for (Element form : forms) result.appendChild(out.importNode(form, true));
        for (String part : new String[]{"EquipmentLocationMaster", "LocationDetails", "Recommendation", "WorkOrderTypes"}) {
            Element source = group == null ? null : first(group, part);
            if (source != null) {
                result.appendChild(out.importNode(source, true));
            } else if (!part.equals("EquipmentLocationMaster")) {
                el(out, result, part, null);
            }
        }
        return serialize(result);
    }

    /**
     * The app reads each entry's attribute 0 as the version and attribute 1 as the FormID, by
     * position. The names are picked so that document order and name order agree, as DOM
     * implementations keep one or the other.
     */
    private String formVersions(Document out, String groupId) {
        Element result = el(out, null, "FormVerData", null);
        for (Element form : forms(group(groupId), false)) {
            Element entry = el(out, result, "Form", null);
            entry.setAttribute("Version", form.getAttribute("version"));
            entry.setAttribute("formId", text(first(form, "FormID")));
        }
        return serialize(result);
    }

    /**
     * The last assessment kept for the location, reshaped as the app reads it back: one
     * EventSession per uploaded EventSession, with its asset and answers. Continuing takes the
     * last one of any status, otherwise the last validated one.
     */
    private String maintenanceData(Document out, String location, boolean isContinue) {
        Element result = el(out, null, "AssessmentSession", null);
        Assessment last = lastAssessment(location, isContinue ? null : "Validated");
        if (last != null) {
            for (Element asset : children(first(last.data, "AssessmentSession"), "AssetItem")) {
                for (Element event : children(asset, "EventSession")) {
                    Element session = el(out, result, "EventSession", null);
                    Element item = el(out, session, "AssetItem", null);
                    item.setAttribute("AssetId", asset.getAttribute("AssetId"));
                    item.setAttribute("Title", asset.getAttribute("Title"));
                    Element questions = el(out, session, "Questions", null);
                    for (Element question : children(first(event, "Questions"), "Question")) {
                        Element q = (Element) questions.appendChild(out.importNode(question, false));
                        for (Element option : children(question, "Option")) {
                            Element o = (Element) q.appendChild(out.importNode(option, false));
                            Element images = first(option, "images");
                            if (images != null) o.appendChild(out.importNode(images, true));
                        }
                    }
                }
            }
        }
        return serialize(result);
    }

    private String validateLocation(Document out, String code, String groupId, String formType) {
        Element group = group(groupId);
        Element row = findLocation(code, group);
        boolean equipment = group != null && first(group, "EquipmentLocationMaster") != null;
        boolean collection = "collection".equalsIgnoreCase(formType) || "standalone".equalsIgnoreCase(formType);
        Assessment last = lastAssessment(code, null);
        Assessment validated = lastAssessment(code, "Validated");
        String message;
        if (row != null && equipment && (row.getAttribute("LocationType").trim().isEmpty() || row.getAttribute("LocationType").equals("0"))) {
            message = DISPOSED;
        } else if (collection) {
            if (row == null && last == null) {
                message = NEW_LOCATION;
            } else if (validated != null) {
                message = "Last Assessment is validated on " + displayDate(validated.date) + ". Would you like to update it?";
            } else {
                message = "Success";
            }
        } else if (last != null && last.formType.equalsIgnoreCase(formType)) {
            message = "Last assessment is done on " + displayDate(last.date) + ". Would you like to continue?";
        } else if (last != null && !"Validated".equals(last.status)) {
            message = PENDING;
        } else if (validated == null) {
            message = "No Condition Assessment done before for " + code + ".";
        } else {
            message = "Success";
        }
        Element result = el(out, null, "ValidateLocationResult", null);
        el(out, result, "Message", message);
        return serialize(result);
    }

    /** The user's tasks in the group's task lists, with the names the server looks up filled in. */
    private Element usersTasklist(String userId, String groupId) {
        Document out = newDocument();
        Element result = out.createElementNS(NS, "GetUsersTasklistResult");
        Element userTasks = el(out, result, "UserTasks", null);
        Element taskStatus = el(out, userTasks, "TaskStatus", null);
        Map<String, String> statusNames = new HashMap<>();
        for (Element status : children(first(company, "TaskStatus"), "Status")) {
            Element s = el(out, taskStatus, "Status", null);
            el(out, s, "STATUSID", text(first(status, "STATUSID")));
            el(out, s, "STATUSNAME", text(first(status, "STATUSNAME")));
            statusNames.put(text(first(status, "STATUSID")), text(first(status, "STATUSNAME")));
        }
        Element lists = el(out, userTasks, "Tasklists", null);
        Element group = group(groupId);
        for (Element list : group == null ? new ArrayList<Element>() : children(first(group, "Tasklists"), "Tasklist")) {
            Element l = el(out, lists, "Tasklist", null);
            for (String flag : new String[]{"NAME", "ADD", "EDIT", "DELETE", "COMPLETE"}) l.setAttribute(flag, list.getAttribute(flag));
            for (Element task : children(list, "Task")) {
                if (!text(first(task, "ASSIGNTO")).equals(userId)) continue;
                Element t = el(out, l, "Task", null);
                Element assignee = userById(text(first(task, "ASSIGNTO")));
                Element place = findLocation(text(first(task, "ASSETCODE")), group);
                for (String field : new String[]{"TASKID", "TASKGUID", "TITLE", "DUEDATE", "DESCRIPTION", "ASSIGNTONAME", "ASSIGNTO",
                        "STATUS", "STATUSID", "PRIORITY", "SOURCE", "FORMID", "ASSETCODE", "LOCATIONNAME", "ASSETLOCATION"}) {
                    String value;
                    switch (field) {
                        case "ASSIGNTONAME": value = assignee == null ? "" : assignee.getAttribute("FullName"); break;
                        case "STATUS": value = statusNames.getOrDefault(text(first(task, "STATUSID")), ""); break;
                        case "LOCATIONNAME": value = place == null ? "" : place.getAttribute("Description"); break;
                        case "ASSETLOCATION": value = place == null ? "" : place.getAttribute("Location"); break;
                        default: value = text(first(task, field));
                    }
                    el(out, t, field, value.isEmpty() ? null : value);
                }
                Element comments = first(task, "TaskComments");
                if (comments != null) {
                    Element c = el(out, t, "TaskComments", null);
                    for (Element comment : children(comments, null)) {
                        Element entry = el(out, c, comment.getLocalName(), null);
                        el(out, entry, "CREATEDBY", text(first(comment, "CREATEDBY")));
                        el(out, entry, "DESCRIPTION", text(first(comment, "DESCRIPTION")));
                    }
                }
            }
        }
        return result;
    }

    private String insertCollectedData(String thisDoc, String loggerId) {
        try {
            byte[] xml = Base64.getMimeDecoder().decode(thisDoc);
            Element data = parse(new java.io.ByteArrayInputStream(xml)).getDocumentElement();
            strip(data);
            if (!"AssessmentData".equals(data.getNodeName()) || fieldOfType(data, "busstop_id") == null) {
                return "Failed: the document is no assessment.";
            }
            assessments.add(new Assessment(data, "Pending", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date()), loggerId));
            return "Success";
        } catch (Exception e) {
            return "Failed: " + e.getMessage();
        }
    }

    /**
     * Moves equipment as EditEquipmentActivity asks, by ids from the equipment master; type "0"
     * disposes of it. The row keeps names, as the app stores them.
     */
    private String updateEquipmentLocation(Map<String, String> p) {
        Element row = findLocation(p.get("equipmentCode"), null);
        Element master = row == null ? null : first((Element) row.getParentNode().getParentNode(), "EquipmentLocationMaster");
        if (master == null) return "Equipment " + p.get("equipmentCode") + " not found.";
        String typeId = p.get("locationTypeId"), subId = p.get("locationSubtypeId"), placeId = p.get("locationId");
        String type, sub = "", place = "";
        if ("0".equals(typeId)) {
            type = sub = place = "0";
        } else {
            Element typeRow = byId(master, "LocationType", typeId);
            if (typeRow == null) return "Unknown location type " + typeId + ".";
            type = typeRow.getAttribute("Name");
            boolean vehicle = type.equals("Vehicle");
            Element subRow = "0".equals(subId) ? null : byId(master, vehicle ? "VehicleType" : "Building", subId);
            Element placeRow = "0".equals(placeId) ? null : byId(master, vehicle ? "Vehicle" : "Building", placeId);
            if (subRow != null) sub = subRow.getAttribute("Name");
            if (placeRow != null) place = vehicle ? placeRow.getAttribute("Name") : placeRow.getAttribute("Name") + " - " + placeRow.getAttribute("Floor");
        }
        row.setAttribute("LocationType", type);
        row.setAttribute("LocationSubtype", sub);
        row.setAttribute("Location", place);
        return "Success";
    }

    private String awsConfiguration(Document out) {
        Element result = el(out, null, "AWSConfiguration", null);
        el(out, result, "AWSAccessKey", company.getAttribute("AWSAccessKey"));
        el(out, result, "AWSSecretKey", company.getAttribute("AWSSecretKey"));
        return serialize(result);
    }

    /** A custom token in JWT form for the company, signed with the service password. */
    private String firebaseToken() throws Exception {
        // Firebase accepts a custom token only when it is RS256-signed with a service account's
        // private key and carries iss, sub and aud claims besides uid, iat and exp. This token is
        // HS256-signed with the service password and has only uid, iat and exp, so real Firebase
        // Authentication would reject it.
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        long now = System.currentTimeMillis() / 1000;
        String header = b64.encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8));
        String claims = b64.encodeToString(("{\"uid\":\"" + company.getAttribute("Name") + "\",\"iat\":" + now + ",\"exp\":" + (now + 3600) + "}")
                .getBytes(StandardCharsets.UTF_8));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(company.getAttribute("ServicePassword").getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        return header + "." + claims + "." + b64.encodeToString(mac.doFinal((header + "." + claims).getBytes(StandardCharsets.UTF_8)));
    }

    private void reply(HttpExchange ex, String method, String result) throws Exception {
        Document out = newDocument();
        responseBody(out, method).setTextContent(result);
        sendEnvelope(ex, 200, out);
    }

    private void replyTree(HttpExchange ex, String method, Element result) throws Exception {
        Document out = newDocument();
        Element target = responseBody(out, method);
        for (Element child : children(result, null)) target.appendChild(out.importNode(child, true));
        sendEnvelope(ex, 200, out);
    }

    private Element responseBody(Document out, String method) {
        Element envelope = out.createElementNS(SOAP_NS, "soap:Envelope");
        out.appendChild(envelope);
        Element body = (Element) envelope.appendChild(out.createElementNS(SOAP_NS, "soap:Body"));
        Element response = (Element) body.appendChild(out.createElementNS(NS, method + "Response"));
        return (Element) response.appendChild(out.createElementNS(NS, method + "Result"));
    }

    private void fault(HttpExchange ex, String code, String message) throws Exception {
        Document out = newDocument();
        Element envelope = out.createElementNS(SOAP_NS, "soap:Envelope");
        out.appendChild(envelope);
        Element body = (Element) envelope.appendChild(out.createElementNS(SOAP_NS, "soap:Body"));
        Element fault = (Element) body.appendChild(out.createElementNS(SOAP_NS, "soap:Fault"));
        el(out, fault, "faultcode", code);
        el(out, fault, "faultstring", message);
        sendEnvelope(ex, 500, out);
    }

    private static void sendEnvelope(HttpExchange ex, int status, Document out) throws IOException {
        send(ex, status, "text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?>" + serialize(out.getDocumentElement()))
                .getBytes(StandardCharsets.UTF_8));
    }

    // ---------------------------------------------------------------- data look-ups

    private Element user(String name, String password) {
        for (Element user : children(company, "User")) {
            if (user.getAttribute("Name").equalsIgnoreCase(name) && user.getAttribute("Password").equals(password)) return user;
        }
        return null;
    }

    private Element userById(String id) {
        for (Element user : children(company, "User")) if (user.getAttribute("Id").equals(id)) return user;
        return null;
    }

    private Element group(String groupId) {
        for (Element group : children(company, "Group")) if (group.getAttribute("GroupId").equals(groupId)) return group;
        return null;
    }

    /** The group's forms (none for an unknown group, null), or every group's for all. */
    private List<Element> forms(Element group, boolean all) {
        List<Element> forms = new ArrayList<>();
        for (Element g : children(company, "Group")) {
            if (all || g == group) forms.addAll(children(g, "AssessmentForm"));
        }
        return forms;
    }

    private List<Element> formsById(String ids) {
        List<String> wanted = Arrays.asList(String.valueOf(ids).replace(" ", "").split(","));
        List<Element> forms = new ArrayList<>();
        for (Element form : forms(null, true)) if (wanted.contains(text(first(form, "FormID")))) forms.add(form);
        return forms;
    }

    /** The Location row with this code in the group, or in any group for null. */
    private Element findLocation(String code, Element group) {
        for (Element g : children(company, "Group")) {
            if (group != null && g != group) continue;
            for (Element row : children(first(g, "LocationDetails"), "Location")) {
                if (row.getAttribute("LocationCode").equalsIgnoreCase(code)) return row;
            }
        }
        return null;
    }

    private static Element byId(Element master, String entry, String id) {
        NodeList rows = master.getElementsByTagName(entry);
        for (int i = 0; i < rows.getLength(); i++) {
            if (((Element) rows.item(i)).getAttribute("Id").equals(id)) return (Element) rows.item(i);
        }
        return null;
    }

    /** The last kept assessment for the location, of the given status or any for null. */
    private Assessment lastAssessment(String location, String status) {
        for (int i = assessments.size() - 1; i >= 0; i--) {
            Assessment a = assessments.get(i);
            if (a.location.equalsIgnoreCase(location) && (status == null || status.equals(a.status))) return a;
        }
        return null;
    }

    private static String displayDate(String isoDate) {
        try {
            return new SimpleDateFormat("dd-MMM-yyyy", Locale.US).format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(isoDate));
        } catch (Exception e) {
            return isoDate;
        }
    }

    private static Element fieldOfType(Element data, String type) {
        for (Element field : children(first(data, "SupervisorDetails"), "Field")) {
            if (field.getAttribute("type").equalsIgnoreCase(type)) return field;
        }
        return null;
    }

    // ---------------------------------------------------------------- XML helpers

    private static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        DocumentBuilder builder = factory.newDocumentBuilder();
        return builder.parse(in);
    }

    private static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Removes comments and whitespace-only text, so that copies carry elements only. */
    private static void strip(Node node) {
        for (Node child = node.getFirstChild(); child != null; ) {
            Node next = child.getNextSibling();
            if (child.getNodeType() == Node.COMMENT_NODE
                    || (child.getNodeType() == Node.TEXT_NODE && child.getTextContent().trim().isEmpty() && node.getChildNodes().getLength() > 1)) {
                node.removeChild(child);
            } else {
                strip(child);
            }
            child = next;
        }
    }

    private static String serialize(Node node) {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(node), new StreamResult(out));
            return out.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Element children with this local name (any for null). */
    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        if (parent == null) return list;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(localName(n)))) list.add((Element) n);
        }
        return list;
    }

    private static Element firstChild(Element parent) {
        List<Element> list = children(parent, null);
        return list.isEmpty() ? null : list.get(0);
    }

    /** The first descendant with this local name, or null. */
    private static Element first(Element parent, String name) {
        if (parent == null) return null;
        NodeList all = parent.getElementsByTagName("*");
        for (int i = 0; i < all.getLength(); i++) {
            if (name.equals(localName(all.item(i)))) return (Element) all.item(i);
        }
        return null;
    }

    private static String localName(Node n) {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    private static String text(Element e) {
        return e == null ? "" : e.getTextContent().trim();
    }

    /** Appends a new element (in the service namespace when it goes into a reply tree). */
    private static Element el(Document doc, Element parent, String name, String text) {
        Element e = parent != null && NS.equals(parent.getNamespaceURI()) ? doc.createElementNS(NS, name) : doc.createElement(name);
        if (text != null) e.setTextContent(text);
        if (parent != null) parent.appendChild(e);
        return e;
    }

    /** Starts the server alone: java standin.server.AssetServer [port] (default 8080). */
    public static void main(String[] args) throws Exception {
        AssetServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Asset web-service stand-in on " + server.baseUrl());
        System.out.println("App settings:  PortalURL   = " + server.portalUrl());
        System.out.println("               AppFilesURL = " + server.appFilesUrl());
        System.out.println("               S3Endpoint  = " + server.s3Endpoint());
        System.out.println("Service:       " + server.serviceUrl());
        System.out.println("Company:       " + server.company.getAttribute("Name"));
        for (Element user : children(server.company, "User")) {
            System.out.println("User:          " + user.getAttribute("Name") + " / " + user.getAttribute("Password")
                    + " (" + user.getAttribute("FullName") + ", id " + user.getAttribute("Id") + ")");
        }
    }
}
