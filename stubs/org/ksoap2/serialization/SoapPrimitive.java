package org.ksoap2.serialization;

/**
 * Stand-in for ksoap2-android's org.ksoap2.serialization.SoapPrimitive: a reply element that holds
 * only text; toString() is that text.
 */
public class SoapPrimitive {

    private final String text;

    SoapPrimitive(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
