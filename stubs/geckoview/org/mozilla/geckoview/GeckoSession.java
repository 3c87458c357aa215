/*
 * Stand-in for GeckoView's GeckoSession (the engine is served by no registry here; a renderer is
 * not rebuilt). It loads http(s) addresses for real with HttpURLConnection on a thread of its own
 * and tells the delegates on the main thread what a page load tells them: onPageStart,
 * onProgressChange, onLocationChange, onTitleChange (from <title>), onCanGoBack/onCanGoForward
 * (its own history) and onPageStop. A response that is no HTML page, or an attachment, goes to
 * onExternalResponse instead. A page that calls window.open('…') asks onNewSession for the window
 * and loads it there; a page reached by a form that sent a password (fields username and password
 * in the address) brings the login-save prompt, and a confirmed LoginSaveOption goes to the
 * runtime's storage delegate. It draws nothing.
 */
package org.mozilla.geckoview;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeckoSession {

    public interface NavigationDelegate {
        default void onLocationChange(GeckoSession session, String url,
                List<PermissionDelegate.ContentPermission> perms, Boolean hasUserGesture) {}
        default void onCanGoBack(GeckoSession session, boolean canGoBack) {}
        default void onCanGoForward(GeckoSession session, boolean canGoForward) {}
        default GeckoResult<GeckoSession> onNewSession(GeckoSession session, String uri) { return null; }
    }

    public interface ProgressDelegate {
        default void onPageStart(GeckoSession session, String url) {}
        default void onPageStop(GeckoSession session, boolean success) {}
        default void onProgressChange(GeckoSession session, int progress) {}
    }

    public interface ContentDelegate {
        default void onTitleChange(GeckoSession session, String title) {}
        default void onExternalResponse(GeckoSession session, WebResponse response) {}
    }

    public interface PermissionDelegate {
        class ContentPermission {}
    }

    public interface PromptDelegate {
        class PromptResponse {
            final Object auswahl;

            PromptResponse(Object auswahl) { this.auswahl = auswahl; }
        }

        class AutocompleteRequest<T extends Autocomplete.Option<?>> {
            public final T[] options;

            AutocompleteRequest(T[] options) { this.options = options; }

            public PromptResponse confirm(Autocomplete.Option<?> selection) { return new PromptResponse(selection); }

            public PromptResponse dismiss() { return new PromptResponse(null); }
        }

        default GeckoResult<PromptResponse> onLoginSave(GeckoSession session,
                AutocompleteRequest<Autocomplete.LoginSaveOption> request) { return null; }
    }

    static final String UA_MOBIL = "Mozilla/5.0 (Android 15; Mobile; rv:128.0) Gecko/128.0 Firefox/128.0";
    static final String UA_DESKTOP = "Mozilla/5.0 (X11; Linux x86_64; rv:128.0) Gecko/20100101 Firefox/128.0";
    /**
     * The title is the first <title> match in the raw text, so entities stay undecoded and later
     * script changes are never seen; GeckoView reports the title of the page's document.
     */
    static final Pattern TITEL = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    static final Pattern FENSTER = Pattern.compile("window\\.open\\(\\s*['\"]([^'\"]+)['\"]");

    private final GeckoSessionSettings settings;
    private final Handler haupt = new Handler(Looper.getMainLooper());
    private final List<String> verlauf = new ArrayList<>();
    private int stelle = -1;
    private GeckoRuntime runtime;
    private NavigationDelegate navigation;
    private ProgressDelegate fortschritt;
    private ContentDelegate inhalt;
    private PromptDelegate prompt;

    public GeckoSession() { this(new GeckoSessionSettings()); }

    public GeckoSession(GeckoSessionSettings settings) { this.settings = settings; }

    public void open(GeckoRuntime runtime) { this.runtime = runtime; }

    public boolean isOpen() { return runtime != null; }

    public void close() { runtime = null; }

    public GeckoSessionSettings getSettings() { return settings; }

    public void setNavigationDelegate(NavigationDelegate d) { navigation = d; }

    public void setProgressDelegate(ProgressDelegate d) { fortschritt = d; }

    public void setContentDelegate(ContentDelegate d) { inhalt = d; }

    public void setPromptDelegate(PromptDelegate d) { prompt = d; }

    public void loadUri(String uri) { laden(uri, true); }

    public void reload() { if (stelle >= 0) laden(verlauf.get(stelle), false); }

    public void goBack() { if (stelle > 0) laden(verlauf.get(--stelle), false); }

    public void goForward() { if (stelle < verlauf.size() - 1) laden(verlauf.get(++stelle), false); }

    private void laden(final String uri, final boolean neu) {
        if (runtime == null) return;
        final GeckoSession s = this;
        haupt.post(new Runnable() { @Override public void run() {
            if (fortschritt != null) { fortschritt.onPageStart(s, uri); fortschritt.onProgressChange(s, 10); }
        }});
        // Each load runs on a thread of its own and none is cancelled, so two quick loads can
        // report in either order; GeckoView stops the earlier load when a new one starts.
        new Thread(new Runnable() { @Override public void run() { holen(uri, neu); } }).start();
    }

    private void holen(String uri, final boolean neu) {
        final GeckoSession s = this;
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(uri).openConnection();
            c.setRequestProperty("User-Agent",
                    settings.userAgentMode == GeckoSessionSettings.USER_AGENT_MODE_DESKTOP ? UA_DESKTOP : UA_MOBIL);
            final int code = c.getResponseCode();
            final String ziel = c.getURL().toString();
            String typ = c.getContentType(), teil = c.getHeaderField("Content-Disposition");
            InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
            if (typ != null && !typ.startsWith("text/html") || teil != null && teil.startsWith("attachment")) {
                Map<String, String> kopf = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                for (Map.Entry<String, List<String>> e : c.getHeaderFields().entrySet())
                    if (e.getKey() != null) kopf.put(e.getKey(), e.getValue().get(0));
                final WebResponse antwort = new WebResponse(ziel, kopf, in);
                haupt.post(new Runnable() { @Override public void run() {
                    if (inhalt != null) inhalt.onExternalResponse(s, antwort);
                    if (fortschritt != null) { fortschritt.onProgressChange(s, 100); fortschritt.onPageStop(s, true); }
                }});
                return;
            }
            ByteArrayOutputStream daten = new ByteArrayOutputStream();
            long gesamt = c.getContentLengthLong();
            byte[] puffer = new byte[8192];
            for (int n; in != null && (n = in.read(puffer)) > 0; ) {
                daten.write(puffer, 0, n);
                final int p = gesamt > 0 ? (int) (10 + 80 * daten.size() / gesamt) : 50;
                haupt.post(new Runnable() { @Override public void run() {
                    if (fortschritt != null) fortschritt.onProgressChange(s, p);
                }});
            }
            if (in != null) in.close();
            String zs = typ != null && typ.contains("charset=") ? typ.substring(typ.indexOf("charset=") + 8).trim() : "UTF-8";
            final String seite = daten.toString(zs);
            Matcher m = TITEL.matcher(seite);
            final String titel = m.find() ? m.group(1).trim() : "";
            haupt.post(new Runnable() { @Override public void run() {
                if (neu) {
                    while (verlauf.size() > stelle + 1) verlauf.remove(verlauf.size() - 1);
                    verlauf.add(ziel);
                    stelle = verlauf.size() - 1;
                }
                if (navigation != null) {
                    // The permission list is always empty and hasUserGesture is always false here,
                    // whereas GeckoView reports the page's content permissions and whether a user
                    // gesture led to the load.
                    navigation.onLocationChange(s, ziel, Collections.<PermissionDelegate.ContentPermission>emptyList(), false);
                    navigation.onCanGoBack(s, stelle > 0);
                    navigation.onCanGoForward(s, stelle < verlauf.size() - 1);
                }
                if (inhalt != null) inhalt.onTitleChange(s, titel);
                if (fortschritt != null) { fortschritt.onProgressChange(s, 100); fortschritt.onPageStop(s, code < 400); }
                fenster(ziel, seite);
                anmeldung(ziel);
            }});
        } catch (Exception e) {
            haupt.post(new Runnable() { @Override public void run() {
                if (fortschritt != null) fortschritt.onPageStop(s, false);
            }});
        }
    }

    // Die Seite öffnet ein Fenster: die App gibt die Sitzung dafür, die Engine lädt darin.
    private void fenster(String ziel, String seite) {
        // Only the first window.open call with a literal address in the page text counts, whether
        // or not that script would run; GeckoView asks onNewSession only when a script really
        // opens a window.
        Matcher m = FENSTER.matcher(seite);
        if (!m.find() || navigation == null || runtime == null) return;
        try {
            final String uri = new URL(new URL(ziel), m.group(1)).toString();
            final GeckoRuntime r = runtime;
            GeckoResult<GeckoSession> neu = navigation.onNewSession(this, uri);
            if (neu != null) neu.accept(new GeckoResult.Consumer<GeckoSession>() {
                @Override public void accept(GeckoSession kind) {
                    if (kind == null) return;
                    if (!kind.isOpen()) kind.open(r);
                    kind.loadUri(uri);
                }
            });
        } catch (Exception ignore) {}
    }

    // Ein Formular hat ein Passwort gesendet: fragen, ob es gespeichert wird.
    private void anmeldung(String ziel) {
        URL u;
        String name = "", passwort = "";
        try {
            u = new URL(ziel);
            // A login is seen only as username= and password= in the final address's query, as a
            // GET form leaves them; GeckoView detects a submitted form with a password field, so
            // POST logins prompt too.
            for (String teil : u.getQuery() == null ? new String[0] : u.getQuery().split("&")) {
                int i = teil.indexOf('=');
                if (i <= 0) continue;
                String wert = URLDecoder.decode(teil.substring(i + 1), "UTF-8");
                if (teil.startsWith("username=")) name = wert;
                if (teil.startsWith("password=")) passwort = wert;
            }
        } catch (Exception e) { return; }
        if (passwort.length() == 0 || prompt == null) return;
        String herkunft = u.getProtocol() + "://" + u.getAuthority();
        Autocomplete.LoginSaveOption option = new Autocomplete.LoginSaveOption(new Autocomplete.LoginEntry.Builder()
                .origin(herkunft).formActionOrigin(herkunft).username(name).password(passwort).build());
        final GeckoRuntime r = runtime;
        GeckoResult<PromptDelegate.PromptResponse> antwort = prompt.onLoginSave(this,
                new PromptDelegate.AutocompleteRequest<>(new Autocomplete.LoginSaveOption[] { option }));
        if (antwort != null) antwort.accept(new GeckoResult.Consumer<PromptDelegate.PromptResponse>() {
            @Override public void accept(PromptDelegate.PromptResponse a) {
                if (a != null && a.auswahl instanceof Autocomplete.LoginSaveOption && r != null
                        && r.getAutocompleteStorageDelegate() != null)
                    r.getAutocompleteStorageDelegate().onLoginSave(((Autocomplete.LoginSaveOption) a.auswahl).value);
            }
        });
    }
}
