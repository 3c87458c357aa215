/*
 * Serves a single HTML form over plain HTTP on a fixed port and passes each submitted link to
 * Empfang. start binds the socket and runs an accept loop on a daemon thread, which hands every
 * connection to bedienen on its own thread. A POST is accepted only with the six-digit pin fixed
 * when the instance is created. The fehlversuche counter is shared by all connections and never
 * reset, so after ten wrong pins this instance refuses every link. stop clears laeuft and closes
 * the socket, which ends the loop.
 */
package de.velvitia.browser;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.Locale;

/**
 * Ein kleiner eingebauter HTTP-Server mit winziger Weboberflaeche und
 * PIN-Sperre, ueber den ein Link an das Geraet gesendet wird.
 * Deutsch/Englisch je nach Sprache.
 */
final class LinkServer {

    /** Meldet den gesendeten Link an den Browser. */
    interface Empfang { void link(String link); }

    /**
     * Fixed port; if it is already taken, the ServerSocket constructor in start throws and start
     * passes the exception to the caller.
     */
    static final int PORT = 8765;
    final Empfang empfang;
    final boolean de;
    final String pin;
    ServerSocket server;
    /**
     * Volatile so the accept thread sees the false written by stop on another thread.
     */
    volatile boolean laeuft;
    int fehlversuche;

    LinkServer(Empfang empfang, boolean de) {
        this.empfang = empfang;
        this.de = de;
        // nextInt(1_000_000) yields 0 to 999999 and %06d pads with zeros, so 4217 becomes
        // "004217"; the pin is always six characters.
        this.pin = String.format(Locale.ROOT, "%06d", new SecureRandom().nextInt(1_000_000));
    }

    /** Die erste lokale IPv4-Adresse. null wenn keine. */
    static String ip() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!ni.isUp() || ni.isLoopback()) continue;
                for (InetAddress a : Collections.list(ni.getInetAddresses()))
                    if (a instanceof Inet4Address && a.isSiteLocalAddress())
                        return a.getHostAddress();
            }
        } catch (Exception ignore) {}
        return null;
    }

    /** Adresse der Weboberflaeche. */
    String adresse() {
        String ip = ip();
        return ip == null ? null : "http://" + ip + ":" + PORT + "/";
    }

    /** Adresse mit eingebauter PIN. */
    String adresseMitPin() {
        String a = adresse();
        // bedienen reads pin from the query string, so opening this address pre-fills the pin
        // field of the form.
        return a == null ? null : a + "?pin=" + pin;
    }

    void start() throws Exception {
        // Binding first means a failure throws before laeuft is set or any thread starts.
        server = new ServerSocket(PORT);
        laeuft = true;
        Thread t = new Thread(new Runnable() { @Override public void run() {
            while (laeuft) {
                try {
                    // Each connection gets its own thread, so a slow client, which may hold its
                    // thread for up to the ten-second read timeout, does not block further
                    // accepts.
                    final Socket s = server.accept();
                    new Thread(new Runnable() { @Override public void run() { bedienen(s); } }).start();
                } catch (Exception e) { if (!laeuft) return; }
            }
        }});
        // Daemon, so this loop does not keep the process alive; the per-connection threads are not
        // marked as daemon.
        t.setDaemon(true);
        t.start();
    }

    void stop() {
        // The flag is cleared before closing, so the exception that close causes in accept is read
        // as shutdown and the loop returns instead of retrying.
        laeuft = false;
        try { if (server != null) server.close(); } catch (Exception ignore) {}
    }

    /**
     * Splits on "&" and returns the URL-decoded value of the first pair whose key matches exactly.
     * For "url=a%20b&pin=12" and name "pin" it returns "12". A null body, a missing name or a
     * decoding error gives "".
     */
    static String param(String body, String name) {
        if (body == null) return "";
        for (String teil : body.split("&")) {
            int i = teil.indexOf('=');
            if (i > 0 && teil.substring(0, i).equals(name)) {
                try { return URLDecoder.decode(teil.substring(i + 1), "UTF-8"); }
                catch (Exception e) { return ""; }
            }
        }
        return "";
    }

    static String html(String s) {
        // "&" is replaced first so that the entities added afterwards are not escaped again.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;")
                .replace("'", "&#39;");
    }

    void bedienen(Socket s) {
        try {
            s.setSoTimeout(10000);
            InputStream in = s.getInputStream();
            BufferedReader rd = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String zeile = rd.readLine();
            if (zeile == null) { s.close(); return; }
            // "GET /?pin=123456 HTTP/1.1" gives methode "GET" and pfad "/?pin=123456"; without a
            // second part the path defaults to "/".
            String[] teile = zeile.split(" ");
            String methode = teile[0];
            String pfad = teile.length > 1 ? teile[1] : "/";
            int laenge = 0;
            String h;
            // Headers are read up to the blank line. Content-Length is capped at 8192; a
            // non-numeric value throws, and the catch below closes the socket without an answer.
            while ((h = rd.readLine()) != null && h.length() > 0) {
                if (h.toLowerCase(Locale.ROOT).startsWith("content-length:"))
                    laenge = Math.min(8192, Integer.parseInt(h.substring(15).trim()));
            }
            // On GET the pin comes from the query string, only to pre-fill the form; on POST it is
            // replaced by the pin from the body.
            String pin = param(pfad.indexOf('?') >= 0 ? pfad.substring(pfad.indexOf('?') + 1) : "", "pin");
            String meldung = "";
            if (methode.equals("POST")) {
                char[] buf = new char[laenge];
                int gelesen = 0;
                // Reads until laenge chars are in or the stream ends early; a short body is used
                // as far as it came.
                while (gelesen < laenge) {
                    int n = rd.read(buf, gelesen, laenge - gelesen);
                    if (n <= 0) break;
                    gelesen += n;
                }
                String body = new String(buf, 0, gelesen);
                pin = param(body, "pin");
                String link = param(body, "url").trim();
                // The checks run in this order: once ten failures are reached even the right pin
                // is refused, and a wrong pin counts as a failure even when the link is empty. They
                // run under the lock, as every connection has its own thread and shares the count.
                synchronized (this) {
                    if (fehlversuche >= 10) {
                        meldung = de ? "Zu viele falsche Nummern. Bitte am Gerät „Link senden“ neu öffnen."
                                : "Too many wrong numbers. Please reopen “Send link” on the device.";
                    } else if (!this.pin.equals(pin)) {
                        fehlversuche++;
                        meldung = de ? "Die Nummer stimmt nicht." : "The number is wrong.";
                    } else if (link.length() == 0) {
                        meldung = de ? "Bitte einen Link eingeben." : "Please enter a link.";
                    } else {
                        // The link is passed on trimmed but otherwise unchecked, and empfang is called
                        // on this connection thread.
                        empfang.link(link);
                        meldung = de ? "✓ Gesendet. Der Link öffnet sich jetzt am Gerät."
                                : "✓ Sent. The link is opening on the device now.";
                    }
                }
            }
            // The page is rebuilt with the submitted pin and the message, so the user does not
            // have to type the pin again.
            byte[] seite = seite(meldung, pin).getBytes("UTF-8");
            OutputStream out = s.getOutputStream();
            // Content-Length uses the byte length of the UTF-8 page, which is larger than its char
            // count when the text contains umlauts.
            out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\n"
                    + "Cache-Control: no-store\r\nContent-Length: " + seite.length
                    + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
            out.write(seite);
            out.flush();
            s.close();
        } catch (Exception e) {
            // On any error the socket is closed without sending a response.
            try { s.close(); } catch (Exception ignore) {}
        }
    }

    /**
     * Only meldung and pin are passed through html, since pin comes straight from the request; all
     * other text is fixed and picked by de.
     */
    String seite(String meldung, String pin) {
        String titel = de ? "Link senden" : "Send link";
        return "<!doctype html><html lang='" + (de ? "de" : "en") + "'><head><meta charset='utf-8'>"
                + "<meta name='viewport' content='width=device-width,initial-scale=1'>"
                + "<title>GLX Browser – " + titel + "</title><style>"
                + ":root{--hg:#070d16;--fl:#0c1624;--tx:#e6f3ff;--t2:#8fa7c2;--ak:#18c8ff;--li:#1b2d47}"
                + "@media (prefers-color-scheme: light){:root{--hg:#eef2f7;--fl:#fff;--tx:#16202c;--t2:#5d6b7c;--ak:#0a72d6;--li:#dde3ea}}"
                + "*{box-sizing:border-box}body{margin:0;background:var(--hg);color:var(--tx);font:16px system-ui,sans-serif;"
                + "display:flex;justify-content:center;padding:16px}"
                + ".k{background:var(--fl);border:1px solid var(--li);border-radius:14px;padding:20px;"
                + "max-width:520px;width:100%;box-shadow:0 0 24px rgba(24,200,255,.12)}"
                + "h1{font-size:20px;margin:0 0 4px}p{color:var(--t2);margin:0 0 16px}"
                + "label{display:block;margin:12px 0 6px;color:var(--t2)}"
                + "input{width:100%;padding:12px;border-radius:10px;border:1px solid var(--li);background:var(--hg);"
                + "color:var(--tx);font-size:16px;outline:none}"
                + "input:focus{border-color:var(--ak);box-shadow:0 0 0 3px rgba(24,200,255,.25)}"
                + "button{margin-top:16px;padding:11px 22px;border-radius:12px;border:1px solid var(--ak);"
                + "background:linear-gradient(var(--fl),var(--hg));color:var(--tx);font-size:16px;cursor:pointer}"
                + "button:hover,button:focus{background:var(--ak);color:#04121c;outline:none}"
                + ".m{margin-top:14px;font-weight:600;color:var(--ak)}"
                + "</style></head><body><form class='k' method='post' action='/'>"
                + "<h1>GLX Browser – " + titel + "</h1>"
                + "<p>" + (de ? "Der Link öffnet sich sofort am Gerät." : "The link opens right away on the device.") + "</p>"
                + "<label for='url'>Link</label>"
                + "<input id='url' name='url' type='text' inputmode='url' autocomplete='off' placeholder='https://…' autofocus>"
                + "<label for='pin'>" + (de ? "Nummer vom Bildschirm" : "Number from the screen") + "</label>"
                + "<input id='pin' name='pin' type='text' inputmode='numeric' maxlength='6' value='" + html(pin) + "'>"
                + "<button type='submit'>" + (de ? "Senden" : "Send") + "</button>"
                + (meldung.length() > 0 ? "<div class='m'>" + html(meldung) + "</div>" : "")
                + "</form></body></html>";
    }
}
