package com.brarilio.client.api.embeddedscripts.soap;

import java.io.StringReader;

import org.apache.xerces.parsers.DOMParser;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * This class takes care of the server's response
 * SOAPResponse
 */
class SOAPResponse {

    private String payload;
    private Object value;
    private boolean isFault = false;
    private SOAPFault fault = null;
    private String methodName = null;

    public SOAPResponse(String a_methodName, String a_payload) {
        methodName = a_methodName;
        payload = a_payload;
    }

    /**
     * Returns the SOAP response value
     *
     * @return Object - the SOAP response value
     */
    public Object getValue() {
        return value;
    }

    /**
     * Retrieves the SOAP response value from the payload
     *
     * @throws SOAPException
     */
    public void unmarshal() throws SOAPException {

        DOMParser l_parser =    null;

        try
        {
            // A reply without an envelope, such as a plain error page, becomes the exception
            // message as it stands.
            if (payload.indexOf("SOAP-ENV:Envelope") == -1) {
                // Not a SOAP envelope - report the payload itself as the error
                throw new SOAPException(payload);
            }

            l_parser = new DOMParser();
            l_parser.setFeature("http://apache.org/xml/features/dom/include-ignorable-whitespace",
                                false);
            l_parser.setEntityResolver(new EntityResolver() {
                public InputSource resolveEntity(String a_publicId, String a_systemId) {
                    return new InputSource(new StringReader(""));
                }
            });

            StringReader l_sReader = new StringReader(payload);
            l_parser.parse(new InputSource(l_sReader));
            Document l_doc = l_parser.getDocument();

            // What type is the response?  Error or normal response
            if ( l_doc.getElementsByTagName("SOAP-ENV:Fault").getLength() != 0 ) {
                // Error
                SOAPFault l_fault = unmarshalFault(l_doc);
                // The fault is recorded on this response before the exception is thrown.
                isFault = true;
                fault = l_fault;
                throw new SOAPException( l_fault,  l_fault.getDescription() );
            }

            // Normal response
            NodeList l_nl = l_doc.getElementsByTagName("STES:" + methodName + "Response");
            // The response element is looked up as STES:, then unprefixed, then NS2:. The first
            // name that matches wins.
            if (l_nl.getLength() == 0) { // Try again w/o prefix
                l_nl = l_doc.getElementsByTagName(methodName + "Response");
                if (l_nl.getLength() == 0) { // Try again w/ another prefix
                    l_nl = l_doc.getElementsByTagName("NS2:" + methodName + "Response");
                }
            }

            // If no response element is found, the value stays null and no error is raised.
            if (l_nl.getLength() != 0) {
                Node l_n = l_nl.item(0);

                if (l_n != null) {
                    XMLDeserializer l_des = new XMLDeserializer();
                    // ReleaseContext returns no value
                    if (!methodName.startsWith("ReleaseContext")) {
                        // Only CreateContext deserializes the matched element. All other methods
                        // deserialize from the document root instead, through its first element.
                        if ( methodName.equals("CreateContext") ) {
                            value = l_des.deserializeResponse(l_n); }
                        else {
                             value = l_des.deserializeResponse(
                                     l_doc.getDocumentElement());
                        }

                    }
                }
            }
        }

        catch (SOAPException se) {
            // This rewraps the exception while keeping its fault and message. Without this clause,
            // the generic catch below would take it and drop the fault.
            throw new SOAPException(se.getFault(), se.getMessage());
        }

        catch (Exception e) {
            throw new SOAPException(e.toString());
        }

    }

    /**
     * Retrieves the fault information
     *
     * @param a_doc The faulted xml document
     * @return SOAPFault - Holds the fault information
     * @throws SOAPException
     */
    public static SOAPFault unmarshalFault(Document a_doc) throws SOAPException {

        String l_faultcode = null;
        String l_faultstring = null;
        String l_errorMsg = null;

        try
        {
            NodeList l_fc = a_doc.getElementsByTagName("faultcode");
            // If several faultcode or faultstring elements exist, the last one wins. If none
            // exist, the value stays null.
            for (int i = 0; i < l_fc.getLength(); i++) {
                Node l_fcn = l_fc.item(i);
                // An element with no child throws here, and the error is reported with its message
                // only.
                l_faultcode = l_fcn.getFirstChild().getNodeValue();
            }

            NodeList l_fs = a_doc.getElementsByTagName("faultstring");
            for (int i = 0; i < l_fs.getLength(); i++) {
                Node l_fsn = l_fs.item(i);
                l_faultstring = l_fsn.getFirstChild().getNodeValue();
            }

            // may not exist, only for structured communications
            NodeList l_fds = a_doc.getElementsByTagName("STES:Message");
            // If STES:Message is absent, the error message stays null.
            if ( l_fds.getLength() > 0 ) {
                Node l_fdn = l_fds.item(0);
                Node l_textNode = XMLTools.getTextOnlyChild(l_fdn);
                l_errorMsg = l_textNode.getNodeValue();
            }
        }

        catch (Exception e) {
            throw new SOAPException(e.getMessage());
        }

        return new SOAPFault(l_faultcode, l_faultstring, l_errorMsg);
    }

    public boolean isFault() {
        return isFault;
    }

    public SOAPFault getFault() {
        return fault;
    }

}
