package org.ksoap2.serialization;

import java.io.IOException;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Stand-in for ksoap2-android's org.ksoap2.serialization.SoapSerializationEnvelope: writes a
 * {@link SoapObject} request as the body and reads the reply's body element into a SoapObject tree.
 * The body is written the way an ASP.NET service reads it, the form the app asks for with dotNet
 * and implicitTypes on and adornments off: the method element in its namespace as the default
 * namespace, one child element per property in the order added, its value as text, no type or id
 * attributes. The three settings are kept for the callers and change nothing here.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {

    public boolean implicitTypes;
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setAddAdornments(boolean addAdornments) {
    }

    /**
     * The reply's first property (the XxxResult of an XxxResponse), or null when the reply has
     * none; throws the fault the server answered with.
     */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        if (bodyIn instanceof SoapObject) {
            SoapObject response = (SoapObject) bodyIn;
            // With several properties this gives the first only, while ksoap2 returns a Vector of
            // all of them.
            return response.getPropertyCount() == 0 ? null : response.getProperty(0);
        }
        return bodyIn;
    }

    @Override
    protected void writeBody(XmlSerializer xml) throws IOException {
        SoapObject request = (SoapObject) bodyOut;
        xml.setPrefix("", request.namespace);
        xml.startTag(request.namespace, request.name);
        for (PropertyInfo property : request.properties) {
            xml.startTag(request.namespace, property.getName());
            if (property.getValue() != null) {
                xml.text(property.getValue().toString());
            }
            xml.endTag(request.namespace, property.getName());
        }
        xml.endTag(request.namespace, request.name);
    }

    /**
     * An element with child elements, or with no text but white space, becomes a SoapObject (with
     * its attributes); an element with only text becomes a SoapPrimitive.
     */
    @Override
    protected Object parseBody(XmlPullParser xml) throws IOException, XmlPullParserException {
        SoapObject object = new SoapObject(xml.getNamespace(), xml.getName());
        for (int i = 0; i < xml.getAttributeCount(); i++) {
            object.attributes.put(xml.getAttributeName(i), xml.getAttributeValue(i));
        }
        StringBuilder text = new StringBuilder();
        while (xml.next() != XmlPullParser.END_TAG) {
            if (xml.getEventType() == XmlPullParser.END_DOCUMENT) {
                throw new XmlPullParserException("unexpected end of document", xml, null);
            } else if (xml.getEventType() == XmlPullParser.START_TAG) {
                PropertyInfo property = new PropertyInfo();
                property.setName(xml.getName());
                property.setValue(parseBody(xml));
                object.addProperty(property);
            } else if (xml.getEventType() == XmlPullParser.TEXT) {
                text.append(xml.getText());
            }
        }
        if (object.properties.isEmpty() && !text.toString().trim().isEmpty()) {
            return new SoapPrimitive(text.toString());
        }
        return object;
    }
}
