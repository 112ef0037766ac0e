/*
 * Stand-in for the portal's URL class, which is not served anywhere. It only hands on to
 * java.net.URL.
 */
package com.dassault_systemes.catweb.base.net.url;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * A URL of the portal.
 * PortalURL
 */
public class PortalURL {

    private URL url = null;

    public PortalURL(String a_spec) throws MalformedURLException {
        url = new URL(a_spec);
    }

    /**
     * Opens a connection to the URL
     *
     * @return URLConnection - The connection
     * @throws IOException
     */
    public URLConnection openConnection() throws IOException {
        return url.openConnection();
    }

    public String toString() {
        return url.toString();
    }
}
