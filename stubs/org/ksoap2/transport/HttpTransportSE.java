package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.ksoap2.SoapEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Stand-in for ksoap2-android's org.ksoap2.transport.HttpTransportSE: posts a SOAP envelope to the
 * service URL over HttpURLConnection and reads the reply back into the envelope. A reply with an
 * HTTP error status throws {@link HttpResponseException}, except a status 500 carrying XML, which
 * is how a SOAP 1.1 service sends a fault. A reply with no content leaves the envelope without a
 * body.
 */
public class HttpTransportSE {

    private String url;
    private final int timeout;
    /** When set, the request and the reply are printed. */
    public boolean debug;

    public HttpTransportSE(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void call(String soapAction, SoapEnvelope envelope)
            throws HttpResponseException, IOException, XmlPullParserException {
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        XmlSerializer serializer = new KXmlSerializer();
        serializer.setOutput(request, "UTF-8");
        envelope.write(serializer);
        byte[] body = request.toByteArray();
        // Printed here, while ksoap2 keeps the request and reply in requestDump and responseDump
        // instead.
        if (debug) {
            System.out.println(new String(body, StandardCharsets.UTF_8));
        }

        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(timeout);
            connection.setReadTimeout(timeout);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            connection.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }

            int status = connection.getResponseCode();
            String type = connection.getContentType();
            boolean fault = status == 500 && type != null && type.contains("xml");
            if (status >= 300 && !fault) {
                throw new HttpResponseException(status, connection.getResponseMessage());
            }
            byte[] reply;
            try (InputStream in = fault ? connection.getErrorStream() : connection.getInputStream()) {
                reply = in == null ? new byte[0] : in.readAllBytes();
            }
            if (debug) {
                System.out.println(new String(reply, StandardCharsets.UTF_8));
            }
            if (reply.length == 0) {
                envelope.bodyIn = null;
                return;
            }
            XmlPullParser parser = new KXmlParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new ByteArrayInputStream(reply), null);
            envelope.parse(parser);
        } finally {
            connection.disconnect();
        }
    }
}
