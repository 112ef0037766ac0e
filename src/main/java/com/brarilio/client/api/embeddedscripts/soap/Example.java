/*
 * Opens a context on the script server with CreateContext, runs each script given on the command
 * line through Execute, and closes the context with ReleaseContext. The handle that CreateContext
 * returns is the shared state: every Execute and the final release send it as ContextHandle, so
 * CreateContext has to come first. A SOAPException from one script is printed and the loop moves
 * on. A failure of the create or release call leaves main with the exception.
 */
package com.brarilio.client.api.embeddedscripts.soap;

import com.dassault_systemes.catweb.base.net.url.PortalURL;

import java.util.Hashtable;

/**
 * Opens a context, runs each script in it with the same parameters and releases it.
 * Example
 */
public class Example {

    private static final String SERVER_OBJECT_NAME = "EmbeddedScripts";
    private static final String METHOD_NAMESPACE = "urn:brarilio:embeddedscripts";

    /**
     * Usage: Example &lt;server URL&gt; &lt;upload URL&gt; &lt;file&gt; &lt;script&gt;...
     */
    public static void main(String[] a_args) throws Exception {

        PortalURL l_serverURL = new PortalURL(a_args[0]);
        // The second argument, the upload URL, goes to SOAPCall, while each invoke below is posted
        // to the first.
        ISOAPCall l_call = new SOAPCall(a_args[1]);

        Hashtable<String, Object> l_createParams = new Hashtable<>();
        l_createParams.put("ConnectionString", "example");
        String l_handle = (String) l_call.invoke(l_serverURL, SERVER_OBJECT_NAME, "CreateContext",
                                                 METHOD_NAMESPACE, l_createParams);

        Parameter[] l_params = {
            new Parameter("count", Integer.valueOf(3)),
            new Parameter("day", java.sql.Date.valueOf("2026-12-17")),
            new Parameter("file", new AttachedFile(a_args[2]))
        };

        // Scripts start at the fourth argument, so with only three arguments no script runs, but
        // the context is still created and released.
        for (int i = 3; i < a_args.length; i++) {
            Hashtable<String, Object> l_executeParams = new Hashtable<>();
            l_executeParams.put("ContextHandle", l_handle);
            l_executeParams.put("ScriptLanguage", "JScript");
            l_executeParams.put("Script", a_args[i]);
            l_executeParams.put("Params", l_params);
            try {
                Object l_value = l_call.invoke(l_serverURL, SERVER_OBJECT_NAME, "Execute",
                                               METHOD_NAMESPACE, l_executeParams);
                System.out.println(a_args[i] + " = " + l_value + " ("
                                   + l_value.getClass().getSimpleName() + ")");
            }
            catch (SOAPException e) {
                System.out.println(a_args[i] + " failed: " + e.getMessage());
            }
        }

        Hashtable<String, Object> l_releaseParams = new Hashtable<>();
        l_releaseParams.put("ContextHandle", l_handle);
        l_call.invoke(l_serverURL, SERVER_OBJECT_NAME, "ReleaseContext", METHOD_NAMESPACE,
                      l_releaseParams);
    }
}
