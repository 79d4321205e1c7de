/*
 * Part of the stand-in server (not the real service): the contacts and calendar data of each user
 * and application, held in memory. UnipassService hands it the calls to contacts/<app> and
 * calendar/<app> once it has resolved the user's token.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class UserDataStore {

    private static final String CRLF = "\r\n";

    /** One user's cards or events for one application: the text of each block by its UID. */
    private static final class Entries {
        final Map<String, String> byUid = new LinkedHashMap<>();
        long lastModified;
    }

    // keyed by kind + "/" + user id + "/" + application
    private final Map<String, Entries> mStore = new HashMap<>();
    private int mUnnamed;

    /**
     * Answers contacts/<app> (kind "contacts", vCards) and calendar/<app> (kind "calendar", the
     * events of a VCALENDAR): POST adds or replaces the blocks of the "value" text by their UID,
     * DELETE removes those, GET answers all of them, HEAD the headers alone.
     */
    public void handle(HttpExchange exchange, String userId, String kind, String app,
                       Map<String, String> params) throws IOException {
        boolean contacts = "contacts".equals(kind);
        String block = contacts ? "VCARD" : "VEVENT";
        String method = exchange.getRequestMethod();
        String body;
        long lastModified;
        synchronized (this) {
            Entries entries = mStore.computeIfAbsent(kind + "/" + userId + "/" + app, k -> new Entries());
            if ("POST".equals(method) || "DELETE".equals(method)) {
                Map<String, String> blocks = blocks(params.get("value"), block);
                for (Map.Entry<String, String> entry : blocks.entrySet()) {
                    if ("POST".equals(method)) {
                        entries.byUid.put(entry.getKey(), entry.getValue());
                    } else {
                        entries.byUid.remove(entry.getKey());
                    }
                }
                if (!blocks.isEmpty()) {
                    // HTTP dates count seconds, so each change moves at least one second on
                    long now = System.currentTimeMillis() / 1000 * 1000;
                    entries.lastModified = Math.max(now, entries.lastModified + 1000);
                }
                body = null;
            } else if ("GET".equals(method) || "HEAD".equals(method)) {
                StringBuilder text = new StringBuilder();
                if (!contacts) {
                    text.append("BEGIN:VCALENDAR" + CRLF + "VERSION:2.0" + CRLF + "PRODID:-//stand-in//EN" + CRLF);
                }
                for (String value : entries.byUid.values()) {
                    text.append(value);
                }
                if (!contacts) {
                    text.append("END:VCALENDAR" + CRLF);
                }
                body = text.toString();
            } else {
                StandInServer.send(exchange, 405, "text/plain", "method not allowed");
                return;
            }
            lastModified = entries.lastModified;
        }
        if (lastModified != 0) {
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            exchange.getResponseHeaders().set("Last-Modified", format.format(new Date(lastModified)));
        }
        // the types that the library asks for (Accept)
        String type = contacts ? "text/vcard; charset=utf-8" : "text/vcalendar; charset=utf-8";
        StandInServer.send(exchange, 200, type, body);
    }

    /**
     * Splits the text into its BEGIN:name ... END:name blocks (folded lines kept, CRLF ends), by
     * the UID of each; a block without one gets a name of its own. Lines outside the blocks (the
     * VCALENDAR frame) are dropped.
     */
    private Map<String, String> blocks(String value, String name) {
        Map<String, String> blocks = new LinkedHashMap<>();
        if (value == null) {
            return blocks;
        }
        StringBuilder current = null;
        for (String line : value.replace("\r\n", "\n").split("\n")) {
            if (current == null) {
                if (("BEGIN:" + name).equals(line)) {
                    current = new StringBuilder();
                }
            }
            if (current != null) {
                current.append(line).append(CRLF);
                if (("END:" + name).equals(line)) {
                    blocks.put(uid(current.toString()), current.toString());
                    current = null;
                }
            }
        }
        return blocks;
    }

    private String uid(String block) {
        for (String line : block.replace(CRLF + " ", "").split(CRLF)) {
            if (line.startsWith("UID:")) {
                return line.substring("UID:".length());
            }
        }
        return "unnamed-" + (++mUnnamed);
    }
}
