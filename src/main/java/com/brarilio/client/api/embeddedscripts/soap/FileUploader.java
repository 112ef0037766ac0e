package com.brarilio.client.api.embeddedscripts.soap;

import com.dassault_systemes.catweb.base.net.url.PortalURL;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URLConnection;

import org.apache.xerces.parsers.DOMParser;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * This class is responsible for sending the files requested to the server.
 * FileUploader
 */
class FileUploader {

    private String targetURL = null;

    public FileUploader(String a_targetURL) {
        targetURL = a_targetURL;
    }

    //returns a string containing the file ID in BrariLio
    public String upload(String a_fileName) throws Exception {

        String l_fileId, l_rspMessage, l_replyXml;
        String l_lineEnd = "\r\n";
        String l_twoHyphens = "--";
        String l_boundary = "---------------------------7d12198401fa";
        String l_fieldName,l_preDataHdr,l_firstFSFData,l_middleFSFData,l_lastFSFData;
        URLConnection l_objURLConn;
        PortalURL l_objURL;
        PrintWriter l_prnWriter = null;
        int l_httpResponseCode, l_read, l_buffer_size;
        long l_totlen;
        byte[] l_fileBuff;
        InputStream l_fileInput;
        BufferedReader l_input;
        OutputStream l_urlData = null;
        l_fieldName = "thefile";

        // get file size and divide in four blocks
        File l_objFile = new File(a_fileName);

        // The buffer is a quarter of the file, capped at 5,000,000 bytes. For example, a
        // 10,000,000-byte file is sent in 2,500,000-byte blocks. A file under 4 bytes gives 0
        // here, so its whole length is used instead.
        l_buffer_size = (int)(l_objFile.length()/4);
        if (l_buffer_size > 5000000) {
            l_buffer_size = 5000000;      //five megs max size buffer!
        }
        if (l_buffer_size == 0) {
            l_buffer_size = (int) l_objFile.length();
        }

        l_firstFSFData = l_twoHyphens + l_boundary + l_lineEnd
                        + "Content-Disposition: form-data; name=\""+ l_fieldName +"\"; "
                        + "filename=\"" + l_objFile.getName() +"\"" + l_lineEnd;

        l_middleFSFData = "Content-Type: application/octet-stream" + l_lineEnd + l_lineEnd;

        l_lastFSFData = l_lineEnd
                        + l_twoHyphens + l_boundary + l_twoHyphens+l_lineEnd;

        // The declared length is the part headers with the blank line that ends them, plus the
        // raw file bytes, plus the closing boundary, counted in the bytes that the writer sends.
        l_totlen = l_firstFSFData.getBytes().length + l_middleFSFData.length() +
                   l_objFile.length() + l_lastFSFData.length();

        // content of connection (everything preceding the actual file)
        l_preDataHdr = l_firstFSFData + l_middleFSFData;

        //establish connection  
        l_objURL = new PortalURL(targetURL);
        l_objURLConn = l_objURL.openConnection();
        ((HttpURLConnection)l_objURLConn).setRequestMethod("POST");

        //establish properties for connection type and size
        l_objURLConn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" +
                                        l_boundary);
        l_objURLConn.setRequestProperty("Content-Length",Long.toString(l_totlen));
        l_objURLConn.setRequestProperty("Cache-Control", "no-cache");

        l_objURLConn.setDoInput(true);
        l_objURLConn.setDoOutput(true);
  
        //start sending info to server
        l_urlData = l_objURLConn.getOutputStream();
        l_prnWriter = new PrintWriter(l_urlData);
        
        // The part headers end with a blank line. The file bytes follow it directly.
        l_prnWriter.print(l_preDataHdr);

        // The writer buffers, so it is flushed before raw bytes go straight to the underlying
        // stream. Otherwise the file data could be written ahead of the headers.
        l_prnWriter.flush();

        // create buffer for file
        l_fileInput = new FileInputStream(l_objFile);
        try {
            l_fileBuff = new byte[l_buffer_size];
            // read the first block of the file
            l_read = l_fileInput.read(l_fileBuff);
            // write buffer to server
            while (l_read > 0) {
               l_urlData.write(l_fileBuff, 0, l_read);
               l_read = l_fileInput.read(l_fileBuff);
            }

            // flush and close procedure
            l_urlData.flush();
        }
        finally {
            // The file is closed even when a write to the server fails.
            l_fileInput.close();
        }
        // The closing boundary is written only after all file bytes have been written and flushed.
        l_prnWriter.print(l_lastFSFData);
        l_prnWriter.flush();

        l_httpResponseCode = ((HttpURLConnection)l_objURLConn).getResponseCode();
        l_rspMessage = ((HttpURLConnection)l_objURLConn).getResponseMessage();

        // Only status 200 counts as success. Any other code fails with the status code and
        // message, before the reply is read.
        if (l_httpResponseCode != 200){
           throw new Exception("HTTP error " +
                                l_httpResponseCode + ": " + l_rspMessage );
        }

        // get data back from server
        l_input = new BufferedReader(
                    new InputStreamReader(
                            l_objURLConn.getInputStream()));

        // Only the first line of the reply is parsed, so the whole reply XML must arrive on one
        // line.
        l_replyXml = l_input.readLine();
        l_input.close();

        
        //parse reply from server
        DOMParser l_objParser = new DOMParser();
        l_objParser.setFeature("http://apache.org/xml/features/dom/include-ignorable-whitespace", true);
        l_objParser.setEntityResolver(new EntityResolver() {
            public InputSource resolveEntity(String a_publicId, String a_systemId) {
                // Entities are resolved to empty input, so no external DTD or entity is fetched
                // while parsing the reply.
                return new InputSource(new StringReader(""));
            }
        });
        StringReader l_objSRdr = new StringReader(l_replyXml);
        l_objParser.parse(new InputSource(l_objSRdr));
        l_fileId = null;

        // A fault is found only under the literal prefixed name "SOAP-ENV:Fault".
        if (l_objParser.getDocument().
                getElementsByTagName("SOAP-ENV:Fault").getLength() != 0) {
            SOAPFault l_objFault =
                 SOAPResponse.unmarshalFault(l_objParser.getDocument());
            throw new SOAPException(l_objFault, l_objFault.getDescription() );
        }
        else {
             // The file ID is the text of the third element in document order, e.g. Envelope,
             // then Body, then the response element, then its text. Whitespace text between these
             // elements is passed over.
             l_fileId = l_objParser.getDocument().
                          getElementsByTagName("*").item(2).
                          getFirstChild().getNodeValue();
        }

        return l_fileId;

    }


}
