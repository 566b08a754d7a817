/*
 * Stand-in for the app's backend, as ../shared/api.md describes it: HTTPS on 127.0.0.1:443 for
 * the API hosts and HTTP on 127.0.0.1:80 for the news feed, the names reaching it through the
 * hosts file beside this file. Communes, lieux, etapes and posts come from data.json beside it;
 * registered citoyens are kept in memory. Every reply is computed from the request.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class Backend {
    private static final String DIR = "stubs/backend/";
    private static final String[] REGISTRATION_FIELDS = {"nom", "prenoms", "pays", "commune",
            "communes", "telephone", "email", "password", "statusEnrolement"};

    private static JSONObject data;
    private static HttpsServer api;
    private static HttpServer feed;
    private static final Map<String, JSONObject> citoyens = new LinkedHashMap<String, JSONObject>();
    private static final Map<String, String> passwords = new HashMap<String, String>();

    /**
     * Starts whichever of the two servers is not running. A server that another class loader of
     * this JVM started already keeps the port, and is left to serve.
     */
    public static synchronized void start() throws Exception {
        if (data == null) {
            data = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR + "data.json")),
                    StandardCharsets.UTF_8));
        }
        try {
            if (api == null) {
                HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
                server.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                server.createContext("/api/", Backend::serveApi);
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
                api = server;
            }
            if (feed == null) {
                HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
                server.createContext("/json-feed", Backend::serveFeed);
                server.setExecutor(Executors.newCachedThreadPool());
                server.start();
                feed = server;
            }
        } catch (BindException alreadyServed) {
            // the port is held by a stand-in that an earlier class loader started
        }
    }

    /**
     * Takes the feed off line, so that it can't be reached until start() is called again.
     */
    public static synchronized void stopFeed() {
        if (feed != null) {
            feed.stop(0);
            feed = null;
        }
    }

    private static SSLContext sslContext() throws Exception {
        char[] password = "monvote".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(DIR + "backend.p12")) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    private static void serveFeed(HttpExchange exchange) throws IOException {
        send(exchange, 200, data.optJSONArray("posts").toString());
    }

    private static void serveApi(HttpExchange exchange) throws IOException {
        String[] path = exchange.getRequestURI().getPath().split("/");
        String resource = path.length > 2 ? path[2] : "";
        String id = path.length > 3 ? path[3] : null;
        boolean post = "POST".equals(exchange.getRequestMethod());
        Map<String, String> form = post ? form(exchange) : new HashMap<String, String>();
        JSONObject reply;
        try {
            synchronized (Backend.class) {
                if (post && resource.equals("citoyen")) {
                    reply = register(form);
                } else if (post && resource.equals("auth")) {
                    reply = auth(form.get("email"), form.get("password"));
                } else if (!post && resource.equals("communes")) {
                    reply = new JSONObject().put("data", data.getJSONArray("communes"));
                } else if (!post && resource.equals("lieuxcommunes") && id != null) {
                    reply = new JSONObject().put("data", lieuxOf(id));
                } else if (!post && resource.equals("taches") && id != null) {
                    reply = wrap(etape(id));
                } else if (!post && resource.equals("citoyen") && id != null) {
                    reply = wrap(citoyens.get(id));
                } else {
                    reply = null;
                }
            }
        } catch (JSONException e) {
            send(exchange, 500, "{}");
            return;
        }
        if (reply == null) {
            send(exchange, 404, "{\"error\":\"not found\"}");
        } else {
            send(exchange, 200, reply.toString());
        }
    }

    private static JSONObject register(Map<String, String> form) throws JSONException {
        for (String field : REGISTRATION_FIELDS) {
            String value = form.get(field);
            if (value == null || value.isEmpty()) {
                return new JSONObject().put("isLogged", false);
            }
        }
        String email = form.get("email");
        if (findByEmail(email) != null) {
            return new JSONObject().put("isLogged", false);
        }
        boolean enrolled = Boolean.parseBoolean(form.get("statusEnrolement"));
        String etape = data.getJSONObject("etapes")
                .getJSONObject(enrolled ? "verification" : "enrolement").getString("_id");
        String id = String.format("5604%020x", citoyens.size() + 1);
        JSONObject citoyen = new JSONObject()
                .put("_id", id)
                .put("nom", form.get("nom"))
                .put("prenoms", form.get("prenoms"))
                .put("telephone", form.get("telephone"))
                .put("email", email)
                .put("_commune", form.get("commune"))
                .put("_etape", etape)
                .put("statusEnrolement", enrolled);
        citoyens.put(id, citoyen);
        passwords.put(id, form.get("password"));
        return new JSONObject().put("isLogged", true).put("data", citoyen);
    }

    private static JSONObject auth(String email, String password) throws JSONException {
        JSONObject citoyen = findByEmail(email);
        if (citoyen == null || password == null
                || !password.equals(passwords.get(citoyen.getString("_id")))) {
            return new JSONObject().put("isLogged", false);
        }
        return new JSONObject().put("isLogged", true).put("data", citoyen);
    }

    private static JSONObject findByEmail(String email) throws JSONException {
        for (JSONObject citoyen : citoyens.values()) {
            if (citoyen.getString("email").equals(email)) {
                return citoyen;
            }
        }
        return null;
    }

    private static JSONArray lieuxOf(String communeId) throws JSONException {
        JSONArray all = data.getJSONArray("lieux");
        JSONArray lieux = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            if (all.getJSONObject(i).getString("_commune").equals(communeId)) {
                lieux.put(all.getJSONObject(i));
            }
        }
        return lieux;
    }

    private static JSONObject etape(String id) throws JSONException {
        JSONObject etapes = data.getJSONObject("etapes");
        for (String name : new String[]{"enrolement", "verification"}) {
            if (etapes.getJSONObject(name).getString("_id").equals(id)) {
                return etapes.getJSONObject(name);
            }
        }
        return null;
    }

    private static JSONObject wrap(JSONObject item) throws JSONException {
        return item == null ? null : new JSONObject().put("data", item);
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
