package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Stand-in for ksoap2-android's org.ksoap2.SoapEnvelope (no registry serves ksoap2-android): a
 * SOAP 1.1 envelope. It writes the header elements it is given and the body, and reads a reply
 * into bodyIn: a soap Fault becomes a {@link SoapFault}, any other first body element is read by
 * the subclass. The app only asks for SOAP 1.1 (VER11), the one form written here.
 */
public abstract class SoapEnvelope {

    /** SOAP 1.1, the envelope version the app asks for. */
    public static final int VER11 = 110;

    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    public Object bodyIn;
    public Object bodyOut;
    public Element[] headerOut;

    /**
     * The version is ignored and SOAP 1.1 is always written, unlike ksoap2, which keeps it and
     * uses the SOAP 1.2 namespaces for VER12.
     */
    public SoapEnvelope(int version) {
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public void write(XmlSerializer xml) throws IOException {
        xml.setPrefix("v", ENV);
        xml.startTag(ENV, "Envelope");
        if (headerOut != null) {
            xml.startTag(ENV, "Header");
            for (Element element : headerOut) {
                element.write(xml);
            }
            xml.endTag(ENV, "Header");
        }
        xml.startTag(ENV, "Body");
        writeBody(xml);
        xml.endTag(ENV, "Body");
        xml.endTag(ENV, "Envelope");
        xml.flush();
    }

    public void parse(XmlPullParser xml) throws IOException, XmlPullParserException {
        xml.nextTag();
        xml.require(XmlPullParser.START_TAG, ENV, "Envelope");
        xml.nextTag();
        if ("Header".equals(xml.getName())) {
            // A reply Header is skipped here, while ksoap2 reads it into headerIn.
            skip(xml);
            xml.nextTag();
        }
        xml.require(XmlPullParser.START_TAG, ENV, "Body");
        bodyIn = null;
        if (xml.nextTag() != XmlPullParser.START_TAG) {
            return;
        }
        if (ENV.equals(xml.getNamespace()) && "Fault".equals(xml.getName())) {
            String message = null;
            while (xml.nextTag() == XmlPullParser.START_TAG) {
                if ("faultstring".equals(xml.getName())) {
                    message = xml.nextText();
                } else {
                    skip(xml);
                }
            }
            bodyIn = new SoapFault(message);
        } else {
            bodyIn = parseBody(xml);
        }
    }

    /** Writes bodyOut inside the soap Body. */
    protected abstract void writeBody(XmlSerializer xml) throws IOException;

    /** Reads the body element the parser stands on, up to its end tag. */
    protected abstract Object parseBody(XmlPullParser xml) throws IOException, XmlPullParserException;

    private static void skip(XmlPullParser xml) throws IOException, XmlPullParserException {
        int depth = xml.getDepth();
        while (xml.next() != XmlPullParser.END_TAG || xml.getDepth() > depth) {
            if (xml.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", xml, null);
            }
        }
    }
}
