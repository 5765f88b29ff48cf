package org.ksoap2;

import java.io.IOException;

/**
 * Stand-in for ksoap2-android's org.ksoap2.SoapFault: a soap Fault the server answered with; its
 * message is the fault's faultstring.
 */
public class SoapFault extends IOException {

    /**
     * Only faultstring is kept, unlike ksoap2's SoapFault, which also keeps faultcode, faultactor
     * and detail.
     */
    public SoapFault(String faultstring) {
        super(faultstring);
    }
}
