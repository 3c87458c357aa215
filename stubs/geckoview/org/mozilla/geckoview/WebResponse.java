/*
 * Stand-in for GeckoView's WebResponse (the engine is served by no registry here): a response that
 * the engine does not show as a page, with its address, headers and body.
 */
package org.mozilla.geckoview;

import java.io.InputStream;
import java.util.Map;

public class WebResponse {
    public final String uri;
    public final Map<String, String> headers;
    public final InputStream body;

    WebResponse(String uri, Map<String, String> headers, InputStream body) {
        this.uri = uri; this.headers = headers; this.body = body;
    }
}
