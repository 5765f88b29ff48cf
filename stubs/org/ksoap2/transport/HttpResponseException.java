package org.ksoap2.transport;

import java.io.IOException;

/**
 * Stand-in for ksoap2-android's org.ksoap2.transport.HttpResponseException: the server answered
 * with an HTTP error status instead of a SOAP reply.
 */
public class HttpResponseException extends IOException {

    public HttpResponseException(int statusCode, String statusMessage) {
        // The status lives only in the message here, while ksoap2's keeps it for getStatusCode().
        super("HTTP " + statusCode + (statusMessage == null ? "" : " " + statusMessage));
    }
}
