package com.brarilio.client.api.embeddedscripts.soap;

import com.dassault_systemes.catweb.base.net.url.PortalURL;

import java.util.Hashtable;

/**
 * The web call to a server method.
 * ISOAPCall
 */
public interface ISOAPCall {

    /**
     * Calls the server method specified in the parameters
     *
     * @param a_serverURL The server URL
     * @param a_serverObjectName The target server object name
     * @param a_methodName The server's method name
     * @param a_methodNameNSURI The namespace URI of the server method
     * @param a_params The parameters of the server method
     * @return Object - The value of the executed method
     * @throws SOAPException
     */
    Object invoke(PortalURL a_serverURL,
                  String a_serverObjectName,
                  String a_methodName,
                  String a_methodNameNSURI,
                  Hashtable a_params) throws SOAPException;
}
