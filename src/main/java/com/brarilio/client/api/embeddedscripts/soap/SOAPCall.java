/*
 * Builds a SOAP request for a named server method as a DOM document, turns it into text and posts
 * it through ServerConnector, returning the value carried by the response. invoke stores the
 * server URL and object name in fields, then runs createPayloadXML, marshal and the connector in
 * that order. The payload differs by method name: CreateContext, ReleaseContext and Execute each
 * add their own child elements. For Execute, any AttachedFile parameter is first uploaded with
 * FileUploader to the upload URL given at construction, and the file ID the server returns is
 * written into the request.
 */
package com.brarilio.client.api.embeddedscripts.soap;

import com.dassault_systemes.catweb.base.net.url.PortalURL;

import java.io.CharArrayWriter;
import java.io.File;
import java.util.Date;
import java.util.Hashtable;

import org.apache.xerces.dom.DocumentImpl;
import org.apache.xml.serialize.BaseMarkupSerializer;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * This class is responsible for the web call.
 * SOAPCall
  *
 */
class SOAPCall implements ISOAPCall {


    /**
     * Replaced on every invoke call by the URL passed in, together with serverObjectName.
     */
    private PortalURL serverURL = null;
    private String targetObjectURI = null;
    private String methodName = null;
    private String serverObjectName = null;
    /**
     * When true, invoke prints its arguments to standard output and passes the same flag to the
     * connector.
     */
    private boolean debug = false;
    /**
     * Set once by the constructor and used only to create a FileUploader for each AttachedFile
     * value in an Execute request.
     */
    private String uploadURL;

    public SOAPCall(String a_uploadURL) {
        uploadURL = a_uploadURL;
    }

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
    public Object invoke(PortalURL a_serverURL,
                       String a_serverObjectName,
                       String a_methodName,
                       String a_methodNameNSURI,
                       Hashtable a_params ) throws SOAPException {

        if (debug) {
            System.out.println( "serverURL = " + a_serverURL + "\n" +
                                "serverObjectName = " + a_serverObjectName + "\n" +
                                "methodName = " + a_methodName + "\n" +
                                "methodNameNSURI = " + a_methodNameNSURI + "\n" +
                                "params = " + a_params );
        }

        this.serverURL = a_serverURL;
        this.serverObjectName = a_serverObjectName;

        // The payload is fully built, including any file uploads, before the connector is created,
        // so an upload or build failure ends the call before any SOAP request is posted.
        Document l_doc = createPayloadXML(a_methodName,a_methodNameNSURI,a_params);
        String l_payload = marshal(l_doc);
        ServerConnector l_connector = new ServerConnector();
        l_connector.setDebug(debug);
        SOAPResponse l_soapResponse =
                l_connector.postSOAPRequest(a_serverObjectName,
                                            a_serverURL, a_methodName, l_payload);
        return l_soapResponse.getValue();

    }

    /**
     * Creates the XML document based on the parameters
     *
     * @param a_methodName The server method name
     * @param a_methodNameNSURI The namespace URI of the server method
     * @param a_params The method's parameters
     * @return Document - The created xml document
     */
    private Document createPayloadXML(String a_methodName,
                                      String a_methodNameNSURI,
                                      Hashtable a_params) throws SOAPException{
        Document l_doc=null;
        try
        {
            // Elements are created with createElement and prefixed names, not namespace-aware
            // calls, so namespaces exist only as the xmlns attributes set by hand below.
            l_doc=new DocumentImpl(null);

            Element l_envElement = l_doc.createElement("SOAP-ENV:Envelope");
            l_envElement.setAttribute("xmlns:SOAP-ENV",
                                      "http://schemas.xmlsoap.org/soap/envelope/");

            l_envElement.setAttribute("xmlns:SOAP-ENC",
                                      "http://schemas.xmlsoap.org/soap/encoding/");
            l_doc.appendChild(l_envElement);

            Element l_bodyElement = l_doc.createElement("SOAP-ENV:Body");
            l_envElement.appendChild(l_bodyElement);

            // The method element takes the STES prefix and declares it on itself, e.g. method
            // Execute gives STES:Execute with xmlns:STES set to a_methodNameNSURI.
            Element l_methodElement = l_doc.createElement("STES:" + a_methodName);

            l_methodElement.setAttribute("xmlns:STES", a_methodNameNSURI);

            // The sof prefix is declared only for Execute, the one method whose parameters are
            // written as sof:DictionaryItem elements.
            if ( a_methodName.equals("Execute") ) {
                l_methodElement.setAttribute("xmlns:sof" ,
                                             "http://www.brarilio.com/dev/ns/SOF/2.0");
            }

            l_bodyElement.appendChild(l_methodElement);

            // Unlike the two branches below, this one has no null check on a_params; a null table
            // ends in an exception that the catch at the end turns into a SOAPException.
            if (a_methodName.equals("CreateContext")) {

              l_bodyElement.setAttribute("xmlns:xsi",
                                         "http://www.w3.org/2001/XMLSchema-instance");

              l_bodyElement.setAttribute("xmlns:xsd",
                                         "http://www.w3.org/2001/XMLSchema");

              Element l_connectionStringElement = l_doc.createElement("ConnectionString");

              l_connectionStringElement.setAttribute("xsi:type","xsd:string");

              l_connectionStringElement.appendChild(
                 l_doc.createTextNode((String)a_params.get("ConnectionString")));

              l_methodElement.appendChild(l_connectionStringElement);

            }

            if ( a_methodName.equals("ReleaseContext") ) {

              if ( a_params == null ) {
                 // This exception is also caught by the catch at the end and rethrown as a new
                 // SOAPException built from its toString().
                 throw new SOAPException(
                 "Missing parameter for ReleaseContext request."); }

              l_bodyElement.setAttribute("xmlns:xsi",
                                         "http://www.w3.org/2001/XMLSchema-instance");

              l_bodyElement.setAttribute("xmlns:xsd",
                                         "http://www.w3.org/2001/XMLSchema");

              Element l_contextHandleElement = l_doc.createElement("ContextHandle");

              l_contextHandleElement.setAttribute("xsi:type","xsd:string");

              l_methodElement.appendChild(l_contextHandleElement);

              l_contextHandleElement.appendChild(
                 l_doc.createTextNode((String)a_params.get("ContextHandle")));

            }

            if ( a_methodName.equals("Execute") ) {

              if ( a_params == null ) {
                 throw new SOAPException( "Missing parameters for Execute request.");
              }

              //ContextHandle
              Node l_contextHandleElement = l_doc.createElement("ContextHandle");

              l_methodElement.appendChild(l_contextHandleElement);

              l_contextHandleElement.appendChild(
                 l_doc.createTextNode((String)a_params.get("ContextHandle")));

              //ScriptLanguage
              Node l_scriptLangElement = l_doc.createElement("ScriptLanguage");

              l_methodElement.appendChild(l_scriptLangElement);

              l_scriptLangElement.appendChild(
                 l_doc.createTextNode((String)a_params.get("ScriptLanguage")));

              //Script
              Node l_scriptElement = l_doc.createElement("Script");

              l_methodElement.appendChild(l_scriptElement);

              l_scriptElement.appendChild(
                 l_doc.createCDATASection((String)a_params.get("Script")));

              //Params
              Element l_paramsElement = l_doc.createElement("Params");
              // The Params entry must be a Parameter array; any other type fails the cast and is
              // reported through the same catch.
              Parameter [] l_p = (Parameter[]) a_params.get("Params");

              l_bodyElement.setAttribute("xmlns:xsd",
                                         "http://www.w3.org/2001/XMLSchema");
              l_bodyElement.setAttribute("xmlns:xsi",
                                         "http://www.w3.org/2001/XMLSchema-instance");

              l_methodElement.appendChild(l_paramsElement);
              // A missing or null Params array counts as zero entries, so an empty Params element
              // is sent with arrayType sof:DictionaryItem[0].
              int l_entries = l_p == null ? 0 : l_p.length;
              int l_newEntries = 0;
              if (l_entries > 0 ) {
                for (int i=0; i < l_entries; i++) {

                 Parameter l_c = l_p[i];

                 // Null entries are skipped and not counted, e.g. an array of three with one null
                 // gives two DictionaryItem elements and an arrayType count of 2.
                 if(l_c != null)  {
                    l_newEntries++;
                    Node l_ditemElement =
                       l_doc.createElement("sof:DictionaryItem");

                    //<key>
                    Element l_keyElement =
                       l_doc.createElement("key");

                       // The key type defaults to the full Java class name and is mapped to an XSD
                       // name for six wrapper types; e.g. an Integer key 5 gives xsi:type xsd:int
                       // with text 5, while a Long key gives xsd:java.lang.Long.
                       String l_keyType = l_p[i].getName().getClass().getName();

                       if(l_p[i].getName().getClass() == Integer.class) {
                         l_keyType = "int"; }
                         else if(l_p[i].getName().getClass() == Float.class) {
                         l_keyType = "float"; }
                         else if(l_p[i].getName().getClass() == Double.class) {
                         l_keyType = "double"; }
                         else if(l_p[i].getName().getClass() == String.class) {
                         l_keyType = "string"; }
                         else if(l_p[i].getName().getClass() == Boolean.class) {
                         l_keyType = "boolean"; }
                         else if(l_p[i].getName().getClass() == Short.class) {
                         l_keyType = "short"; }

                       l_keyElement.setAttribute("xsi:type", "xsd:" + l_keyType);

                       l_keyElement.appendChild( l_doc.createTextNode(
                                     l_p[i].getName().toString()));
                       l_ditemElement.appendChild(l_keyElement);

                    //</key>

                    //<value>
                    Element l_valueElement = l_doc.createElement("value");

                      // Class checks use ==, so only exact classes match and a subclass falls back
                      // to its full class name; java.sql.Timestamp and java.util.Date both map to
                      // dateTime.
                      String l_valueType = l_p[i].getValue().getClass().getName();

                      String l_valueText = l_p[i].getValue().toString();

                      if(l_p[i].getValue().getClass() == Integer.class) {
                        l_valueType = "int"; }
                        else if(l_p[i].getValue().getClass() == Float.class) {
                        l_valueType = "float"; }
                        else if(l_p[i].getValue().getClass() == Double.class) {
                        l_valueType = "double"; }
                        else if(l_p[i].getValue().getClass() == String.class) {
                        l_valueType = "string"; }
                        else if(l_p[i].getValue().getClass() == Boolean.class) {
                        l_valueType = "boolean"; }
                        else if(l_p[i].getValue().getClass() == Short.class) {
                        l_valueType = "short"; }
                        else if(l_p[i].getValue().getClass() == java.sql.Date.class) {
                        l_valueType = "date"; }
                        else if(l_p[i].getValue().getClass() == java.sql.Time.class) {
                        l_valueType = "time"; }
                        else if(l_p[i].getValue().getClass() == java.sql.Timestamp.class) {
                        l_valueType = "dateTime"; }
                        else if(l_p[i].getValue().getClass() == Date.class) {
                        l_valueType = "dateTime"; }
                        else if(l_p[i].getValue().getClass() == AttachedFile.class)
                        {
                            l_valueType = "AttachedFile"; }


                      // An AttachedFile value is sent as STES:AttachedFile with two children:
                      // Filename holds only the last path segment, and FileId holds the ID
                      // returned by uploading the file at that moment, once per attached
                      // parameter.
                      if(l_valueType.compareTo("AttachedFile") == 0)
                      {
                              l_valueElement.setAttribute("xsi:type","STES:" + l_valueType);
                              String l_filename = ((AttachedFile)l_p[i].getValue()).getFileName();
                              Element l_fileNameEl = l_doc.createElement("Filename");
                              l_fileNameEl.setAttribute("xsi:type","xsd:string");
                              l_fileNameEl.appendChild(l_doc.createTextNode(getFileName(l_filename)));
                              l_valueElement.appendChild(l_fileNameEl);
                              Element l_fileIdEl = l_doc.createElement("FileId");
                              l_fileIdEl.setAttribute("xsi:type","xsd:string");
                              FileUploader l_uploader = new FileUploader(uploadURL);
                              // The file is posted to uploadURL and the call waits for the reply;
                              // any failure there propagates out through the catch at the end, so
                              // no request is sent.
                              String l_fileId = l_uploader.upload(l_filename);
                              l_fileIdEl.appendChild(l_doc.createTextNode(l_fileId));
                              l_valueElement.appendChild(l_fileIdEl);
                      }
                      else
                      {
                          l_valueElement.setAttribute("xsi:type", "xsd:" + l_valueType);

                          // Date, time and dateTime values are reformatted through DateTimeUtils;
                          // the casts hold because the java.sql types extend java.util.Date. Every
                          // other value is sent as its toString() text.
                          if(l_valueType.compareTo("date") == 0)
                              l_valueText = DateTimeUtils.dateToISO8601String((Date)l_p[i].getValue());
                          else if(l_valueType.compareTo("time") == 0)
                              l_valueText = DateTimeUtils.timeToISO8601String((Date)l_p[i].getValue());
                          else if(l_valueType.compareTo("dateTime") == 0)
                              l_valueText = DateTimeUtils.timeStampToISO8601String((Date)l_p[i].getValue());

                          l_valueElement.appendChild(l_doc.createTextNode(l_valueText));
                      }
                    l_ditemElement.appendChild(l_valueElement);
                    //</value>

                    l_paramsElement.appendChild(l_ditemElement);
                 }
               }
             }
             // The declared array size counts only the non-null entries actually written, not the
             // length of the array.
             l_paramsElement.setAttribute("SOAP-ENC:arrayType" , "sof:DictionaryItem[" + l_newEntries + "]");
           }

        }
        catch(Exception e)
        {
          // Every failure in the build, including the SOAPExceptions thrown above, is rethrown as
          // a new SOAPException whose message is the caught exception's toString().
          throw new SOAPException(e.toString());
        }
        return l_doc;
    }

    /**
     * Marshals the received parameters
     *
     * @param a_doc The xml document
     * @return String - The marshaled payload
     * @throws SOAPException
     */
    private String  marshal(Document a_doc) throws SOAPException {

        String l_payload = null;

        try
        {
            // Let's use Xerces's serializer
            CharArrayWriter l_writer = new CharArrayWriter();
            // The third OutputFormat argument is false, so the XML is written without indenting,
            // and the output begins with an XML declaration.
            BaseMarkupSerializer l_serializer = new XMLSerializer(l_writer, new OutputFormat("xml",
                                                                                             "UTF-8",
                                                                                             false));

            // The result of asDOMSerializer is not kept; serialize is called on the serializer
            // itself with the whole document.
            l_serializer.asDOMSerializer();
            // As a DOM Serializer
            l_serializer.serialize( a_doc );
            l_payload = l_writer.toString();

            String l_xmlInstr="<?xml version=\"1.0\" encoding=\"UTF-8\"?>";
            // Drops the first 39 characters: the 38-character declaration text and the one
            // character that follows it, so the payload starts at the SOAP-ENV:Envelope element.
            // This relies on the serializer writing exactly that declaration text.
            l_payload=l_payload.substring(l_xmlInstr.length()+1);
        }
        catch(Exception e)
        {
          throw new SOAPException(e.toString());
        }

        return l_payload;
    }

    /**
     * Returns only the last path segment, e.g. /tmp/in/report.txt gives report.txt, so the server
     * receives no local directory path.
     */
    private String getFileName(String a_fullPath) {

        File l_file = new File(a_fullPath);
        String l_filename = l_file.getName();

        return l_filename;
    }
}
