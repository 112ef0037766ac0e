package com.brarilio.client.api.embeddedscripts.soap;

/**
 * The fault information of a server's reply.
 * SOAPFault
 */
public class SOAPFault {

    private String faultCode = null;
    private String faultString = null;
    private String message = null;

    public SOAPFault(String a_faultCode, String a_faultString, String a_message) {
        faultCode = a_faultCode;
        faultString = a_faultString;
        message = a_message;
    }

    /**
     * Returns the fault description
     *
     * @return String - The STES:Message text where the fault had one, else the faultstring
     */
    public String getDescription() {
        return message != null ? message : faultString;
    }
}
