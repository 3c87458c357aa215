/*
 * Stand-in for the vendor's licence and update server, which can't be had here: a small HTTP server
 * on a loopback port. Activation and re-check always refuse ({"gueltig":false,"grund":…} naming the
 * key it was sent); the version query answers the newest version it was started with, unsigned
 * (only the maker can sign), with a versionHinweis.
 */
package glx.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;

import org.json.JSONObject;

public final class HerstellerServer {

    /** Die neueste Version, die der Server nennt. */
    public volatile String version;
    public final HttpServer server;

    public HerstellerServer(String version) throws Exception {
        this.version = version;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/wp-json/glx/v1/", new HttpHandler() {
            @Override public void handle(HttpExchange x) { beantworten(x); }
        });
        server.start();
    }

    /** Adresse für Lizenz.SERVER und Update.SERVER. */
    public String adresse() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    void beantworten(HttpExchange x) {
        try {
            byte[] b = x.getRequestBody().readAllBytes();
            JSONObject anfrage = new JSONObject(b.length == 0 ? "{}" : new String(b, "UTF-8"));
            String pfad = x.getRequestURI().getPath();
            JSONObject antwort = new JSONObject();
            int code = 200;
            if (pfad.endsWith("/version")) {
                antwort.put("version", version);
                antwort.put("versionHinweis", "Version " + version + " (unsigned stand-in)");
            } else if (pfad.endsWith("/aktivieren") || pfad.endsWith("/pruefen")) {
                antwort.put("gueltig", false);
                antwort.put("grund", "Key " + anfrage.optString("token") + " is not known to this server.");
            } else {
                code = 404;
            }
            byte[] daten = antwort.toString().getBytes("UTF-8");
            x.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            x.sendResponseHeaders(code, daten.length);
            OutputStream out = x.getResponseBody();
            out.write(daten);
            out.close();
        } catch (Exception e) {
            x.close();
        }
    }
}
