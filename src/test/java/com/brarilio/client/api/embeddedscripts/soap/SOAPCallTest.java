/*
 * Runs SOAPCall end to end against a ScriptServer on a free local port, which is started once for
 * the class and stopped after all the tests. The server answers an Execute with the Params entry
 * whose key equals the script text, so each test checks what was sent by what comes back. Each
 * test makes its own context through createContext.
 */
package com.brarilio.client.api.embeddedscripts.soap;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dassault_systemes.catweb.base.net.url.PortalURL;
import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.ScriptServer;

/**
 * The jobs of the library, through SOAPCall against the stand-in script server.
 */
class SOAPCallTest {

    private static HttpServer server;
    private static String baseURL;

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the system pick a free port, so baseURL is built from the port the server
        // actually bound.
        server = ScriptServer.start(0);
        baseURL = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @AfterAll
    static void stopServer() {
        server.stop(0);
    }

    private Object invoke(String a_path, String a_methodName, Hashtable<String, Object> a_params)
        throws Exception {
        // The call is posted to a_path, so a test can aim it at a page that gives no SOAP reply.
        return new SOAPCall(baseURL + "/upload").invoke(new PortalURL(baseURL + a_path),
                                                        "EmbeddedScripts", a_methodName,
                                                        "urn:test", a_params);
    }

    private String createContext() throws Exception {
        Hashtable<String, Object> l_params = new Hashtable<>();
        l_params.put("ConnectionString", "test");
        return (String) invoke("/soap", "CreateContext", l_params);
    }

    private Object execute(String a_handle, String a_script, Parameter... a_params)
        throws Exception {
        Hashtable<String, Object> l_params = new Hashtable<>();
        l_params.put("ContextHandle", a_handle);
        l_params.put("ScriptLanguage", "JScript");
        l_params.put("Script", a_script);
        l_params.put("Params", a_params);
        return invoke("/soap", "Execute", l_params);
    }

    @Test
    void createContextGivesHandle() throws Exception {
        assertTrue(createContext().startsWith("ctx-"));
    }

    @Test
    void executeBringsValueBackTypedAndSkipsNullEntries() throws Exception {
        String l_handle = createContext();
        // The null entry sits between the two parameters, so the lookup of day has to get past it.
        Parameter[] l_params = {
            new Parameter("count", Integer.valueOf(3)),
            null,
            new Parameter("day", java.sql.Date.valueOf("2026-12-17"))
        };
        assertEquals(Integer.valueOf(3), execute(l_handle, "count", l_params));
        assertEquals("2026-12-17", execute(l_handle, "day", l_params));
    }

    @Test
    void attachedFileIsUploadedAndItsContentComesBack(@TempDir Path a_dir) throws Exception {
        Path l_file = a_dir.resolve("data.txt");
        // The text holds <, & and > to test escaping, and a CR LF next to a bare LF to test that
        // the &#13; reference keeps the carriage return, which an XML parser would otherwise fold
        // into a line feed.
        Files.writeString(l_file, "a <&> b\r\nc\n");
        assertEquals("a <&> b\r\nc\n", execute(createContext(), "file",
                     new Parameter("file", new AttachedFile(l_file.toString()))));
    }

    @Test
    void releasedContextFailsWithFaultMessage() throws Exception {
        String l_handle = createContext();
        Hashtable<String, Object> l_params = new Hashtable<>();
        l_params.put("ContextHandle", l_handle);
        assertNull(invoke("/soap", "ReleaseContext", l_params));

        SOAPException l_e = assertThrows(SOAPException.class, () -> execute(l_handle, "count",
                                         new Parameter("count", Integer.valueOf(3))));
        // The fault has both a faultstring and an STES:Message, and getDescription prefers the
        // message, so the handle is read back.
        assertEquals("Unknown context handle: " + l_handle, l_e.getFault().getDescription());
        assertEquals(l_e.getFault().getDescription(), l_e.getMessage());
    }

    @Test
    void missingParamsAndNonSOAPReplyFail() {
        // With null params, Execute is expected to fail with a message ending in this text.
        SOAPException l_missing = assertThrows(SOAPException.class,
                                               () -> invoke("/soap", "Execute", null));
        assertTrue(l_missing.getMessage().endsWith("Missing parameters for Execute request."));

        SOAPException l_wrongPath = assertThrows(SOAPException.class,
                                                 () -> invoke("/wrong", "CreateContext", new Hashtable<>()));
        // The 404 page is plain text, not an envelope, so the exception is expected to carry that
        // text and no fault.
        assertEquals("No such page: /wrong", l_wrongPath.getMessage());
        assertNull(l_wrongPath.getFault());
    }

    @Test
    void eachValueTypeComesBackAsItsType() throws Exception {
        String l_handle = createContext();
        // Each pair is the value sent and the value expected back. Types that XMLDeserializer
        // converts come back as their Java type, Time and Timestamp come back as DateTimeUtils
        // text with a T between the parts, and Long comes back as its text.
        Object[][] l_cases = {
            {Boolean.TRUE, Boolean.TRUE},
            {Short.valueOf((short) 7), Short.valueOf((short) 7)},
            {Float.valueOf(1.5f), Float.valueOf(1.5f)},
            {Double.valueOf(2.25), Double.valueOf(2.25)},
            {java.sql.Time.valueOf("13:45:07"), "13:45:07"},
            {java.sql.Timestamp.valueOf("2026-12-17 13:45:07"), "2026-12-17T13:45:07"},
            {Long.valueOf(5), "5"}
        };
        for (Object[] l_case : l_cases) {
            assertEquals(l_case[1], execute(l_handle, "v", new Parameter("v", l_case[0])));
        }
    }

    @Test
    void faultWithoutMessageIsDescribedByFaultString() {
        // Built by hand with no detail element, so getDescription falls back to the faultstring.
        SOAPResponse l_response = new SOAPResponse("Execute",
            "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            + "<SOAP-ENV:Body><SOAP-ENV:Fault><faultcode>SOAP-ENV:Server</faultcode>"
            + "<faultstring>Script failed</faultstring></SOAP-ENV:Fault></SOAP-ENV:Body>"
            + "</SOAP-ENV:Envelope>");
        SOAPException l_e = assertThrows(SOAPException.class, l_response::unmarshal);
        assertEquals("Script failed", l_e.getFault().getDescription());
    }
}
