/*
 * Stand-in for the script server, which cannot be had here. It answers the SOAP calls and the
 * uploads of the client on 127.0.0.1. Running a script is stood in for by looking its text up
 * among the Params keys.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The stand-in script server.
 * ScriptServer
 */
public class ScriptServer {

    private static final String ENVELOPE_START =
        "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
        + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
        + " xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\""
        + " xmlns:STES=\"urn:standin:scriptserver\"><SOAP-ENV:Body>";
    private static final String ENVELOPE_END = "</SOAP-ENV:Body></SOAP-ENV:Envelope>";

    private final Map<String, String> contexts = new HashMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private int lastContext = 0;
    private int lastFile = 0;

    /**
     * Starts a stand-in server on 127.0.0.1
     *
     * @param a_port The port, or 0 for a free one
     * @return HttpServer - The running server
     * @throws IOException
     */
    public static HttpServer start(int a_port) throws IOException {
        ScriptServer l_scriptServer = new ScriptServer();
        HttpServer l_server = HttpServer.create(new InetSocketAddress("127.0.0.1", a_port), 0);
        l_server.createContext("/", l_scriptServer::handle);
        l_server.start();
        return l_server;
    }

    public static void main(String[] a_args) throws Exception {
        HttpServer l_server = start(a_args.length > 0 ? Integer.parseInt(a_args[0]) : 8080);
        System.out.println("Stand-in script server on http://127.0.0.1:"
                           + l_server.getAddress().getPort() + "/ (soap, upload)");
        Thread.currentThread().join();
    }

    /**
     * Answers one request by its path
     *
     * @param a_exchange The request and its answer
     * @throws IOException
     */
    private void handle(HttpExchange a_exchange) throws IOException {
        String l_path = a_exchange.getRequestURI().getPath();
        byte[] l_body = a_exchange.getRequestBody().readAllBytes();
        try {
            if (l_path.equals("/soap")) {
                soap(a_exchange, l_body);
            }
            else if (l_path.equals("/upload")) {
                upload(a_exchange, l_body);
            }
            else {
                answer(a_exchange, 404, "text/plain", "No such page: " + l_path);
            }
        }
        catch (Exception e) {
            answer(a_exchange, 500, "text/plain", e.toString());
        }
    }

    /**
     * Answers a SOAP call by the method element in the Body
     *
     * @param a_exchange The request and its answer
     * @param a_body The request's envelope
     * @throws Exception
     */
    private void soap(HttpExchange a_exchange, byte[] a_body) throws Exception {
        Document l_doc = DocumentBuilderFactory.newDefaultInstance().newDocumentBuilder()
                             .parse(new ByteArrayInputStream(a_body));
        Element l_body = (Element) l_doc.getElementsByTagName("SOAP-ENV:Body").item(0);
        // The client writes no whitespace between elements, so the method element comes first.
        Element l_method = (Element) l_body.getFirstChild();
        String l_methodName = l_method.getTagName().substring(l_method.getTagName().indexOf(':') + 1);

        if (l_methodName.equals("CreateContext")) {
            String l_handle = "ctx-" + (++lastContext);
            contexts.put(l_handle, text(l_method, "ConnectionString"));
            answerSOAP(a_exchange, 200, "<STES:CreateContextResponse><ContextHandle xsi:type=\"xsd:string\">"
                       + l_handle + "</ContextHandle></STES:CreateContextResponse>");
            return;
        }

        String l_handle = text(l_method, "ContextHandle");
        if (!contexts.containsKey(l_handle)) {
            fault(a_exchange, "Unknown context handle: " + l_handle);
        }
        else if (l_methodName.equals("ReleaseContext")) {
            contexts.remove(l_handle);
            answerSOAP(a_exchange, 200, "<STES:ReleaseContextResponse/>");
        }
        else if (l_methodName.equals("Execute")) {
            String l_script = text(l_method, "Script");
            NodeList l_items = l_method.getElementsByTagName("sof:DictionaryItem");
            for (int i = 0; i < l_items.getLength(); i++) {
                Element l_item = (Element) l_items.item(i);
                if (text(l_item, "key").equals(l_script)) {
                    Element l_value = (Element) l_item.getElementsByTagName("value").item(0);
                    String l_type = l_value.getAttribute("xsi:type");
                    String l_text = l_value.getTextContent();
                    if (l_type.equals("STES:AttachedFile")) {
                        l_type = "xsd:string";
                        l_text = new String(files.get(text(l_value, "FileId")),
                                            StandardCharsets.UTF_8);
                    }
                    answerSOAP(a_exchange, 200, "<STES:ExecuteResponse><Result xsi:type=\"" + l_type
                               + "\">" + escape(l_text) + "</Result></STES:ExecuteResponse>");
                    return;
                }
            }
            fault(a_exchange, "No parameter named " + l_script);
        }
        else {
            fault(a_exchange, "Unknown method: " + l_methodName);
        }
    }

    /**
     * Keeps the file of a multipart upload and answers its id
     *
     * @param a_exchange The request and its answer
     * @param a_body The multipart body
     * @throws IOException
     */
    private void upload(HttpExchange a_exchange, byte[] a_body) throws IOException {
        String l_type = a_exchange.getRequestHeaders().getFirst("Content-Type");
        String l_boundary = l_type.substring(l_type.indexOf("boundary=") + "boundary=".length());
        // Latin-1 keeps one char a byte, so the file's bytes come back unchanged.
        String l_body = new String(a_body, StandardCharsets.ISO_8859_1);
        // The part headers end with a blank line, which multipart/form-data writes as CRLF CRLF.
        for (String l_part : l_body.split(Pattern.quote("--" + l_boundary))) {
            int l_headersEnd = l_part.indexOf("\r\n\r\n");
            if (l_headersEnd >= 0 && l_part.substring(0, l_headersEnd).contains("filename=")) {
                String l_fileId = "file-" + (++lastFile);
                // The line end before the next boundary belongs to the boundary.
                files.put(l_fileId, l_part.substring(l_headersEnd + 4, l_part.length() - 2)
                                          .getBytes(StandardCharsets.ISO_8859_1));
                answer(a_exchange, 200, "text/xml; charset=UTF-8", ENVELOPE_START
                       + "<STES:UploadResponse>" + l_fileId + "</STES:UploadResponse>" + ENVELOPE_END + "\n");
                return;
            }
        }
        answer(a_exchange, 400, "text/plain", "No file part in the upload");
    }

    /**
     * Answers a SOAP fault with status 500
     *
     * @param a_exchange The request and its answer
     * @param a_message What was wrong, sent as STES:Message
     * @throws IOException
     */
    private void fault(HttpExchange a_exchange, String a_message) throws IOException {
        answerSOAP(a_exchange, 500, "<SOAP-ENV:Fault><faultcode>SOAP-ENV:Client</faultcode>"
                   + "<faultstring>Script server error</faultstring><detail><STES:Message>"
                   + escape(a_message) + "</STES:Message></detail></SOAP-ENV:Fault>");
    }

    /**
     * Answers a SOAP envelope around the Body's content
     */
    private void answerSOAP(HttpExchange a_exchange, int a_status, String a_content)
        throws IOException {
        answer(a_exchange, a_status, "text/xml; charset=UTF-8", ENVELOPE_START + a_content + ENVELOPE_END);
    }

    /**
     * Sends the answer and closes the exchange
     */
    private void answer(HttpExchange a_exchange, int a_status, String a_contentType, String a_text)
        throws IOException {
        byte[] l_bytes = a_text.getBytes(StandardCharsets.UTF_8);
        a_exchange.getResponseHeaders().set("Content-Type", a_contentType);
        a_exchange.sendResponseHeaders(a_status, l_bytes.length);
        OutputStream l_out = a_exchange.getResponseBody();
        l_out.write(l_bytes);
        l_out.close();
    }

    /**
     * Returns the text of the first element of a name under an element, or null
     */
    private static String text(Element a_parent, String a_name) {
        NodeList l_nodes = a_parent.getElementsByTagName(a_name);
        return l_nodes.getLength() == 0 ? null : l_nodes.item(0).getTextContent();
    }

    /**
     * Escapes text for an element's content; a carriage return is kept as a character reference.
     */
    private static String escape(String a_text) {
        return a_text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                     .replace("\r", "&#13;");
    }
}
