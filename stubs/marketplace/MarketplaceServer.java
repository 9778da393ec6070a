// A stand-in for the marketplace vendor's server, written from the app's callers (api/MarketAPI,
// MarketListParser.getOptions and the model classes' JSON names). It serves a catalog folder:
// apps.json (MarketItem objects), messages.json (Message objects), ban.json (BanApp objects) and
// the APK and icon files beside them; a subfolder named like a request's app_group replaces the
// top folder for that group.
//
// Run:  java -cp <gson jar> stubs/marketplace/MarketplaceServer.java <port> <catalogDir>
// Tests: new MarketplaceServer(0, dir).start(); ... getUrl() ...; stop()

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MarketplaceServer {
    /** The date format of the app's JSON and form fields. */
    private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    private final HttpServer mServer;
    private final File mCatalog;
    private volatile Map<String, String> mLastForm;

    /** Binds to the loopback address; port 0 takes a free port. */
    public MarketplaceServer(int port, File catalogDir) throws IOException {
        mCatalog = catalogDir.getCanonicalFile();
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/api/list.json", exchange -> handle(exchange, true));
        mServer.createContext("/api/ban.json", exchange -> handle(exchange, false));
        mServer.createContext("/files/", this::serveFile);
    }

    public MarketplaceServer start() {
        mServer.start();
        return this;
    }

    public void stop() {
        mServer.stop(0);
    }

    /** For example http://127.0.0.1:8080, the value for the app's marketplace.endpoint. */
    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** The form fields of the last API request, or null before the first one. */
    public Map<String, String> getLastForm() {
        return mLastForm;
    }

    private void handle(HttpExchange exchange, boolean list) throws IOException {
        try (exchange) {
            if (!"POST".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(405, -1);
                return;
            }
            Map<String, String> form = parseForm(exchange.getRequestBody());
            mLastForm = form;
            File dir = groupDir(form.get("app_group"));
            JsonElement body;
            if (list) {
                JsonObject response = new JsonObject();
                JsonArray apps = read(dir, "apps.json");
                if (apps != null) {
                    String prefix = dir.equals(mCatalog) ? "" : dir.getName() + "/";
                    for (JsonElement app : apps) {
                        rewriteUrl(app.getAsJsonObject(), "apk", prefix);
                        rewriteUrl(app.getAsJsonObject(), "icon", prefix);
                    }
                    response.add("app_list", apps);
                }
                JsonArray messages = read(dir, "messages.json");
                if (messages != null) {
                    response.add("messages", newerMessages(messages, form.get("last_message_date")));
                }
                JsonArray banList = read(dir, "ban.json");
                if (banList != null) {
                    response.add("ban_list", banList);
                }
                response.addProperty("updated", new SimpleDateFormat(DATE_FORMAT).format(new Date(lastModified(dir))));
                body = response;
            } else {
                JsonArray banList = read(dir, "ban.json");
                body = banList == null ? new JsonArray() : banList;
            }
            byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(200, bytes.length);
            exchange.getResponseBody().write(bytes);
        }
    }

    /** GET sends the file, HEAD only its Content-Length. */
    private void serveFile(HttpExchange exchange) throws IOException {
        try (exchange) {
            String path = exchange.getRequestURI().getPath().substring("/files/".length());
            File file = new File(mCatalog, path).getCanonicalFile();
            if (!file.isFile() || !file.getPath().startsWith(mCatalog.getPath() + File.separator)) {
                exchange.sendResponseHeaders(404, -1);
                return;
            }
            if ("HEAD".equals(exchange.getRequestMethod())) {
                exchange.getResponseHeaders().set("Content-Length", Long.toString(file.length()));
                exchange.sendResponseHeaders(200, -1);
            } else if ("GET".equals(exchange.getRequestMethod())) {
                exchange.sendResponseHeaders(200, file.length());
                try (OutputStream out = exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            } else {
                exchange.sendResponseHeaders(405, -1);
            }
        }
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        Map<String, String> form = new HashMap<>();
        String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return form;
    }

    /** The app group's subfolder when the catalog has one, else the catalog itself. */
    private File groupDir(String appGroup) {
        if (appGroup != null && appGroup.matches("[\\w.-]+") && !appGroup.startsWith(".")) {
            File dir = new File(mCatalog, appGroup);
            if (dir.isDirectory()) return dir;
        }
        return mCatalog;
    }

    private static JsonArray read(File dir, String name) throws IOException {
        File file = new File(dir, name);
        if (!file.isFile()) return null;
        try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonArray();
        }
    }

    /** Points a file field at this server, keeping the file name: "x/app.apk" → .../files/app.apk. */
    private void rewriteUrl(JsonObject item, String field, String prefix) {
        JsonElement value = item.get(field);
        if (value == null || value.isJsonNull() || value.getAsString().isEmpty()) return;
        String name = value.getAsString().substring(value.getAsString().lastIndexOf('/') + 1);
        item.addProperty(field, getUrl() + "/files/" + prefix + name);
    }

    /**
     * Messages updated at or after the app's newest stored message; all when the app has none. A
     * message without a readable "updated" is always sent.
     */
    private static JsonArray newerMessages(JsonArray messages, String lastMessageDate) {
        Date last = parseDate(lastMessageDate);
        if (last == null) return messages;
        JsonArray newer = new JsonArray();
        for (JsonElement message : messages) {
            JsonElement updated = message.getAsJsonObject().get("updated");
            Date date = updated != null && updated.isJsonPrimitive() ? parseDate(updated.getAsString()) : null;
            if (date == null || !date.before(last)) newer.add(message);
        }
        return newer;
    }

    private static Date parseDate(String text) {
        try {
            return text == null ? null : new SimpleDateFormat(DATE_FORMAT).parse(text);
        } catch (ParseException e) {
            return null;
        }
    }

    /** The latest modification time of the files in the folder (the catalog's "updated"). */
    private static long lastModified(File dir) {
        long latest = 0;
        File[] files = dir.listFiles(File::isFile);
        if (files != null) {
            for (File file : files) latest = Math.max(latest, file.lastModified());
        }
        return latest;
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 2) {
            System.err.println("Usage: MarketplaceServer <port> <catalogDir>");
            System.exit(2);
        }
        MarketplaceServer server = new MarketplaceServer(Integer.parseInt(args[0]), new File(args[1])).start();
        System.out.println("Marketplace stand-in on " + server.getUrl() + " serving " + server.mCatalog);
    }
}
