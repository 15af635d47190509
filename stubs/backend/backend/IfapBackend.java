/*
 * Stand-in for the app's backend server (the IFAP services behind base_url and image_base_url).
 * A small HTTP server on this machine (the JDK's own server) that answers every path the app's
 * NetworkService calls, working on the data loaded from stubs/backend-data.json: logins and
 * tokens, events, filters, messages, payments (with a PDF statement), parcels, investments,
 * uploaded photos and geometries. See README.md for how to start it.
 */
package backend;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Every request goes through the synchronized handle, which first resolves the Basic credentials
 * to a user ("" for the server pair, or the name a login token was issued for) and refuses the
 * rest with 401, then lets answer pick a result by path. The result type selects the reply: null
 * gives 404, an empty array gives 204, an Integer is sent as that status, and anything else is
 * sent as JSON with 200. The token map, the photo map, the geometry list and the one id counter
 * they share are guarded by the same lock as the hooks a test calls (expireSessions, review,
 * photo, geometries).
 */
public final class IfapBackend {
    /** The port base_url names. */
    public static final int PORT = 8089;
    private static final String SERVICES = "/idigital.mobileServices/rest/";

    private final JsonObject data;
    private final HttpServer server;
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<Integer, JsonObject> photos = new HashMap<>();
    private final JsonArray geometries = new JsonArray();
    private int nextId = 1000;

    private IfapBackend(JsonObject data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** A date in the data file written "today+4" or "today-44" is that many days from today. */
    public static IfapBackend start(String dataFile, int port) throws IOException {
        String text = java.util.regex.Pattern.compile("today([+-]\\d+)")
                .matcher(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8))
                .replaceAll(day -> java.time.LocalDate.now().plusDays(Long.parseLong(day.group(1))).toString());
        return new IfapBackend(JsonParser.parseString(text).getAsJsonObject(), port);
    }

    public static void main(String[] args) throws IOException {
        start(args.length > 0 ? args[0] : "stubs/backend-data.json", PORT);
        System.out.println("IFAP backend stand-in on http://localhost:" + PORT + "/");
    }

    public void stop() {
        server.stop(0);
    }

    /** Forgets every token handed out, as when the sessions expire on the server. */
    public synchronized void expireSessions() {
        tokens.clear();
    }

    /** The server's reviewers decide on every photo received: S accepted, R rejected, P pending, I error. */
    public synchronized void review(String photoStatus) {
        for (JsonObject photo : photos.values()) {
            photo.addProperty("photoStatus", photoStatus);
        }
    }

    public synchronized JsonObject photo(int id) {
        return photos.get(id);
    }

    public synchronized JsonArray geometries() {
        return geometries.deepCopy();
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            byte[] body = readAll(exchange);
            String user = caller(exchange.getRequestHeaders().getFirst("Authorization"));
            if (user == null) {
                send(exchange, 401, "{\"mensagem\":\"Unauthorized\"}");
                return;
            }
            Object answer = answer(path, exchange, body, user);
            if (answer == null) {
                send(exchange, 404, "{}");
            } else if (answer instanceof JsonArray && ((JsonArray) answer).size() == 0) {
                exchange.sendResponseHeaders(204, -1); // nothing to list
                exchange.close();
            } else if (answer instanceof Integer) {
                send(exchange, (Integer) answer, "{}");
            } else {
                send(exchange, 200, answer instanceof String ? (String) answer : answer.toString());
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "{\"mensagem\":\"" + e + "\"}");
        }
    }

    /** The user a request acts for: "" for the server credentials, null when refused. */
    private String caller(String authorization) {
        if (authorization == null || !authorization.startsWith("Basic ")) {
            return null;
        }
        String[] pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8).split(":", 2);
        JsonObject server = data.getAsJsonObject("server");
        if (pair.length == 2 && pair[0].equals(server.get("username").getAsString()) && pair[1].equals(server.get("password").getAsString())) {
            return "";
        }
        return pair.length == 2 && pair[0].equals(tokens.get(pair[1])) ? pair[0] : null;
    }

    private Object answer(String path, HttpExchange exchange, byte[] body, String user) {
        String text = new String(body, StandardCharsets.UTF_8).trim();
        switch (path) {
            case "/idigital.mobileLogin/rest/user/login":
                return login(JsonParser.parseString(text).getAsJsonObject());
            case SERVICES + "calendario/getfiltros":
                return data.get("filters");
            case SERVICES + "calendario/getlist/all":
                return events(JsonParser.parseString(text).getAsJsonObject());
            case SERVICES + "calendario/get":
                return byId(data.getAsJsonArray("events"), text);
            case SERVICES + "mensagens/getlist/all":
                return ofUser(data.getAsJsonArray("messages"), user);
            case SERVICES + "mensagens/get": {
                // The list sends the day with its zone letter, the detail the epoch milliseconds.
                JsonObject message = byId(ofUser(data.getAsJsonArray("messages"), user), text);
                if (message == null) {
                    return null;
                }
                JsonObject detail = message.deepCopy();
                detail.addProperty("data", String.valueOf(java.time.LocalDate.parse(message.get("data").getAsString().substring(0, 10))
                        .atStartOfDay(java.time.ZoneId.systemDefault()).toInstant().toEpochMilli()));
                return detail;
            }
            case SERVICES + "mensagens/setlida": {
                JsonObject message = byId(ofUser(data.getAsJsonArray("messages"), user), text);
                if (message == null) {
                    return null;
                }
                message.addProperty("lida", true);
                return new JsonObject();
            }
            case SERVICES + "pagamentos/get/all":
                return payments(JsonParser.parseString(text).getAsJsonObject(), user);
            case SERVICES + "pagamentos/get/pdf":
                return Base64.getEncoder().encodeToString(Statement.pdf(payments(JsonParser.parseString(text).getAsJsonObject(), user)));
            case SERVICES + "rsc/image":
            case SERVICES + "rsc/backimage":
                return image(JsonParser.parseString(text).getAsJsonObject());
            case SERVICES + "photos/delete/":
                return photos.remove(Integer.parseInt(query(exchange, "photoid"))) == null ? null : new JsonObject();
            case "/photos/getPhotoInfo/": {
                JsonObject photo = photos.get(JsonParser.parseString(text).getAsJsonObject().get("photoid").getAsInt());
                if (photo == null) {
                    return null;
                }
                JsonObject info = new JsonObject();
                info.add("photoStatus", photo.get("photoStatus"));
                return info;
            }
            case "/photos/upload/":
            case "/photos/uploadWithContext/":
                return upload(Multipart.parse(exchange.getRequestHeaders().getFirst("Content-Type"), body), user);
            case "/photos/getRelatedParcels/":
                return near(data.getAsJsonArray("parcels"), JsonParser.parseString(text).getAsJsonObject());
            case "/photos/getRelatedInvestments/":
                return near(data.getAsJsonArray("investments"), JsonParser.parseString(text).getAsJsonObject());
            case "/photos/uploadGeometry/": {
                JsonObject geometry = JsonParser.parseString(text).getAsJsonObject();
                geometry.addProperty("geometryId", String.valueOf(nextId++));
                geometry.addProperty("user", user);
                geometries.add(geometry);
                JsonObject answer = new JsonObject();
                answer.add("geometryId", geometry.get("geometryId"));
                answer.addProperty("code", "200");
                answer.addProperty("message", "Geometria recebida");
                return answer;
            }
            default:
                return null;
        }
    }

    private Object login(JsonObject request) {
        for (JsonElement element : data.getAsJsonArray("users")) {
            JsonObject user = element.getAsJsonObject();
            if (user.get("utilizador").getAsString().equals(request.get("utilizador").getAsString())
                    && user.get("password").getAsString().equals(request.get("password").getAsString())) {
                String token = UUID.randomUUID().toString();
                tokens.put(token, user.get("utilizador").getAsString());
                JsonObject credentials = new JsonObject();
                credentials.add("utilizador", user.get("utilizador"));
                credentials.addProperty("token", token);
                JsonObject login = new JsonObject();
                login.addProperty("mensagem", "OK");
                login.add("utilizador", credentials);
                login.add("nome", user.get("nome"));
                login.add("tipoUtente", user.get("tipoUtente"));
                return login;
            }
        }
        return 401;
    }

    /** Events overlapping the date range, of the listed types, regions and help types when given. */
    private JsonArray events(JsonObject request) {
        JsonObject dates = request.getAsJsonObject("datas");
        String from = dates.get("dataIni").getAsString();
        String to = dates.get("dataFim").getAsString();
        JsonArray result = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("events")) {
            JsonObject event = element.getAsJsonObject();
            if (event.get("dataFim").getAsString().compareTo(from) >= 0 && event.get("dataIni").getAsString().compareTo(to) <= 0
                    && listed(request, event, "tipoEvento") && listed(request, event, "regiao") && listed(request, event, "ajuda")) {
                result.add(event);
            }
        }
        return result;
    }

    private static boolean listed(JsonObject request, JsonObject event, String key) {
        return !request.has(key) || request.getAsJsonArray(key).size() == 0 || request.getAsJsonArray(key).contains(event.get(key));
    }

    private JsonArray payments(JsonObject request, String user) {
        String from = request.get("dataIni").getAsString();
        String to = request.get("dataFim").getAsString();
        JsonArray result = new JsonArray();
        for (JsonElement element : ofUser(data.getAsJsonArray("payments"), user)) {
            String date = element.getAsJsonObject().get("data").getAsString();
            if (date.compareTo(from) >= 0 && date.compareTo(to) <= 0) {
                result.add(element);
            }
        }
        return result;
    }

    private JsonObject image(JsonObject request) {
        JsonElement id = request.get("id");
        for (JsonElement element : data.getAsJsonArray("images")) {
            JsonObject image = element.getAsJsonObject();
            if (id == null || id.isJsonNull() ? image.has("back") : image.get("id").getAsString().equals(id.getAsString())) {
                JsonObject answer = image.deepCopy();
                if (image.get("timestamp").equals(request.get("timestamp"))) {
                    answer.remove("object"); // the caller's cached copy is the current one
                }
                return answer;
            }
        }
        return null;
    }

    private JsonObject upload(Map<String, byte[]> parts, String user) {
        byte[] file = parts.containsKey("file") ? parts.get("file") : parts.get("filename");
        if (file == null || file.length == 0) {
            return null;
        }
        int id = nextId++;
        JsonObject photo = new JsonObject();
        photo.addProperty("photoid", id);
        photo.addProperty("user", user);
        photo.addProperty("size", file.length);
        photo.addProperty("photoStatus", "P");
        for (String key : new String[]{"context", "relationItemNumber", "observations"}) {
            if (parts.containsKey(key)) {
                photo.addProperty(key, new String(parts.get(key), StandardCharsets.UTF_8));
            }
        }
        photos.put(id, photo);
        JsonObject answer = new JsonObject();
        answer.addProperty("code", "200");
        answer.addProperty("photoid", id);
        answer.addProperty("message", "Fotografia recebida");
        answer.addProperty("photoStatus", "P");
        return answer;
    }

    /** Items whose geometry has a point within 5 km of the request's position. */
    private static JsonObject near(JsonArray items, JsonObject request) {
        double lat = request.get("lat").getAsDouble();
        double lon = request.get("lon").getAsDouble();
        JsonArray result = new JsonArray();
        for (JsonElement element : items) {
            JsonElement coordinates = JsonParser.parseString(element.getAsJsonObject().get("geometry").getAsString())
                    .getAsJsonObject().get("coordinates");
            if (closest(coordinates, lat, lon) <= 5.0) {
                result.add(element);
            }
        }
        JsonObject answer = new JsonObject();
        answer.add("items", result);
        return answer;
    }

    /** Distance in km from the position to the nearest [lon, lat] point of a GeoJSON coordinate tree. */
    private static double closest(JsonElement coordinates, double lat, double lon) {
        JsonArray array = coordinates.getAsJsonArray();
        if (array.size() >= 2 && array.get(0).isJsonPrimitive()) {
            double dLat = Math.toRadians(array.get(1).getAsDouble() - lat);
            double dLon = Math.toRadians(array.get(0).getAsDouble() - lon) * Math.cos(Math.toRadians(lat));
            return 6371.0 * Math.sqrt(dLat * dLat + dLon * dLon);
        }
        double best = Double.MAX_VALUE;
        for (JsonElement child : array) {
            best = Math.min(best, closest(child, lat, lon));
        }
        return best;
    }

    private static JsonArray ofUser(JsonArray items, String user) {
        JsonArray result = new JsonArray();
        for (JsonElement element : items) {
            if (element.getAsJsonObject().get("user").getAsString().equals(user)) {
                result.add(element);
            }
        }
        return result;
    }

    private static JsonObject byId(JsonArray items, String id) {
        for (JsonElement element : items) {
            if (element.getAsJsonObject().get("id").getAsString().equals(id.replace("\"", ""))) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    private static String query(HttpExchange exchange, String name) {
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue[0].equals(name)) {
                return URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8);
            }
        }
        return null;
    }

    private static byte[] readAll(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(out);
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
