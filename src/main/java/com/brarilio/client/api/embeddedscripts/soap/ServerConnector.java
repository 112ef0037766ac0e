package com.brarilio.client.api.embeddedscripts.soap;

import com.dassault_systemes.catweb.base.net.url.PortalURL;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;

/**
 * This class posts the SOAP request to the server and reads its reply.
 * ServerConnector
 */
class ServerConnector {

    private boolean debug = false;

    /**
     * Turns the printing of the payload and the reply on or off
     *
     * @param a_debug true to print them
     */
    public void setDebug(boolean a_debug) {
        debug = a_debug;
    }

    /**
     * Posts the SOAP request and reads the server's reply
     *
     * @param a_serverObjectName The target server object name
     * @param a_serverURL The server URL
     * @param a_methodName The server's method name
     * @param a_payload The SOAP envelope
     * @return SOAPResponse - The unmarshaled reply
     * @throws SOAPException
     */
    public SOAPResponse postSOAPRequest(String a_serverObjectName,
                                        PortalURL a_serverURL,
                                        String a_methodName,
                                        String a_payload) throws SOAPException {

        if (debug) {
            System.out.println("payload = " + a_payload);
        }

        String l_reply = null;

        try
        {
            HttpURLConnection l_conn = (HttpURLConnection) a_serverURL.openConnection();
            l_conn.setRequestMethod("POST");
            l_conn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            l_conn.setRequestProperty("SOAPAction",
                                      "\"" + a_serverObjectName + "#" + a_methodName + "\"");
            l_conn.setDoOutput(true);

            OutputStream l_out = l_conn.getOutputStream();
            l_out.write(a_payload.getBytes(StandardCharsets.UTF_8));
            l_out.close();

            // A SOAP fault comes back with status 500, so its text is read from the error stream.
            InputStream l_in = l_conn.getResponseCode() >= 400 ? l_conn.getErrorStream()
                                                               : l_conn.getInputStream();
            l_reply = new String(l_in.readAllBytes(), StandardCharsets.UTF_8);
            l_in.close();
        }
        catch(Exception e)
        {
          throw new SOAPException(e.toString());
        }

        if (debug) {
            System.out.println("reply = " + l_reply);
        }

        SOAPResponse l_soapResponse = new SOAPResponse(a_methodName, l_reply);
        l_soapResponse.unmarshal();
        return l_soapResponse;
    }
}
