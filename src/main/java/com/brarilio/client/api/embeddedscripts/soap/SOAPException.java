package com.brarilio.client.api.embeddedscripts.soap;

/**
 * A failed call, carrying the server's fault when there was one.
 * SOAPException
 */
public class SOAPException extends Exception {

    private SOAPFault fault = null;

    public SOAPException(String a_message) {
        super(a_message);
    }

    public SOAPException(SOAPFault a_fault, String a_message) {
        super(a_message);
        fault = a_fault;
    }

    /**
     * Returns the server's fault
     *
     * @return SOAPFault - The fault, or null when there was none
     */
    public SOAPFault getFault() {
        return fault;
    }
}
