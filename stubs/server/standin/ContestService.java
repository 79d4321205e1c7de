/*
 * Stand-in server (not the real service): the contest service at https://contest.example/service/,
 * kept in memory. A user is known by the key the app sends (the Base64 text of the user's id).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class ContestService extends StandInServer.Service {

    /** The contest's settings, answered by "status". */
    public volatile boolean active = true;
    public volatile boolean academics = false;

    /** The address of the contest's rules, answered with the rules' state. */
    public static final String RULES_URL = "https://contest.example/rules.pdf";

    /** The registered users' fields, under their keys. */
    public final Map<String, Map<String, String>> users = new ConcurrentHashMap<>();
    /** The keys of the users who accepted the rules. */
    public final Set<String> rulesAccepted = ConcurrentHashMap.newKeySet();
    /** The uploads, oldest first. */
    public final List<Upload> uploads = new CopyOnWriteArrayList<>();

    /** One uploaded comics: the user's key, the form fields and the file. */
    public static final class Upload {
        public final String key;
        public final Map<String, String> fields;
        public final String fileName;
        public final byte[] file;

        Upload(String key, Map<String, String> fields, String fileName, byte[] file) {
            this.key = key;
            this.fields = fields;
            this.fileName = fileName;
            this.file = file;
        }
    }

    @Override
    void serve(HttpExchange exchange) throws Exception {
        String method = exchange.getRequestURI().getPath().substring("/service/".length());
        byte[] body = StandInServer.readBody(exchange);
        Map<String, String> params = StandInServer.params(exchange, body);
        String key = params.get("key");
        String answer;
        switch (method) {
            case "status":
                answer = "{\"Status\": " + active + ", \"Academic\": " + academics + "}";
                break;
            case "addUser":
                if (key == null) {
                    answer = "{\"Error\": \"no key\"}";
                    break;
                }
                Map<String, String> fields = new LinkedHashMap<>(params);
                fields.remove("key");
                users.put(key, fields);
                answer = "{\"Status\": true}";
                break;
            case "regulations":
                if (key == null || !users.containsKey(key)) {
                    answer = "{\"Error\": \"unknown user\"}";
                    break;
                }
                if ("POST".equals(exchange.getRequestMethod()) && "1".equals(params.get("status"))) {
                    rulesAccepted.add(key);
                }
                answer = "{\"Status\": " + rulesAccepted.contains(key) + ", \"url\": \"" + RULES_URL + "\"}";
                break;
            case "upload":
                if (key == null || !rulesAccepted.contains(key)) {
                    answer = "{\"Error\": \"unknown user or rules not accepted\"}";
                    break;
                }
                upload(exchange, key, body);
                answer = "{\"Status\": true}";
                break;
            default:
                StandInServer.sendJson(exchange, 404, "{\"Error\": \"no such method\"}");
                return;
        }
        StandInServer.sendJson(exchange, 200, answer);
    }

    /** Keeps the multipart/form-data body's fields and its file. */
    private void upload(HttpExchange exchange, String key, byte[] body) {
        Map<String, String> fields = new LinkedHashMap<>();
        String fileName = null;
        byte[] file = null;
        for (StandInServer.Part part : StandInServer.multipart(exchange, body)) {
            if (part.fileName != null) {
                fields.put(part.name, part.fileName);
                fileName = part.fileName;
                file = part.bytes;
            } else if (part.name != null) {
                fields.put(part.name, new String(part.bytes, StandardCharsets.UTF_8));
            }
        }
        uploads.add(new Upload(key, fields, fileName, file));
    }
}
