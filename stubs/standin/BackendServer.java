/*
 * Stand-in for the app's backend server and for the directions web service, neither of which can
 * be had here. A small local HTTP server:
 *   POST /customers                 creates a customer, assigning its id
 *   PUT  /customers/{id}            updates a customer (404 for an unknown id)
 *   GET  /customers                 lists the customers
 *   GET  /customers/tracking?phone= the appointments of a phone number, with queue position
 *   GET  /maps/api/directions/json  a straight-line route to an organisation's coordinates
 * The organisations and appointments come from a data file (stubs/backend-data.json).
 * Run: java standin.BackendServer [data file] [port]
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jalnemex.jagannki.patient.util.RestUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackendServer {

    /** The date-time format the app reads. */
    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern(RestUtil.DATE_FORMAT);
    private static final double SPEED_METRES_PER_SECOND = 30 / 3.6;

    private final HttpServer server;
    private final JsonObject data;
    private final Map<String, JsonObject> customers = new LinkedHashMap<>();

    public BackendServer(String dataFile, int port) throws IOException {
        data = new JsonParser().parse(new String(Files.readAllBytes(Paths.get(dataFile)), StandardCharsets.UTF_8)).getAsJsonObject();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/customers", this::customers);
        server.createContext("/maps/api/directions/json", this::directions);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        BackendServer backend = new BackendServer(args.length > 0 ? args[0] : "stubs/backend-data.json",
                args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Backend stand-in on http://127.0.0.1:" + backend.getPort() + "/");
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    public synchronized JsonArray customers() {
        JsonArray all = new JsonArray();
        customers.values().forEach(all::add);
        return all;
    }

    private void customers(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String method = exchange.getRequestMethod();
        if (path.equals("/customers/tracking") && method.equals("GET")) {
            String phone = query(exchange).get("phone");
            reply(exchange, 200, tracking(phone, LocalDateTime.now()));
        } else if (path.equals("/customers") && method.equals("GET")) {
            reply(exchange, 200, customers());
        } else if (path.equals("/customers") && method.equals("POST")) {
            reply(exchange, 201, create(body(exchange)));
        } else if (path.startsWith("/customers/") && method.equals("PUT")) {
            JsonObject customer = update(path.substring("/customers/".length()), body(exchange));
            reply(exchange, customer == null ? 404 : 200, customer == null ? new JsonObject() : customer);
        } else {
            reply(exchange, 404, new JsonObject());
        }
    }

    private synchronized JsonObject create(JsonObject request) {
        String id = String.valueOf(customers.size() + 1);
        request.addProperty("id", id);
        customers.put(id, request);
        return request;
    }

    private synchronized JsonObject update(String id, JsonObject request) {
        JsonObject customer = customers.get(id);
        if (customer != null) {
            request.entrySet().forEach(e -> customer.add(e.getKey(), e.getValue()));
            customer.addProperty("id", id);
        }
        return customer;
    }

    /**
     * The appointments of a phone number. Each staff member's open appointments of a day form a
     * queue in time order: each starts at its time or when the one before ends, whichever is
     * later, and takes consultationMinutes. Those not yet over at {@code now} are in the queue.
     */
    JsonArray tracking(String phone, LocalDateTime now) {
        long consultation = data.get("consultationMinutes").getAsLong();
        Map<String, List<JsonObject>> queues = new HashMap<>();
        Map<JsonObject, LocalDateTime> scheduled = new HashMap<>();
        for (JsonElement element : data.getAsJsonArray("appointments")) {
            JsonObject appointment = element.getAsJsonObject();
            LocalDateTime time = now.toLocalDate().plusDays(appointment.has("day") ? appointment.get("day").getAsLong() : 0)
                    .atTime(LocalTime.parse(appointment.get("time").getAsString()));
            scheduled.put(appointment, time);
            if (!isCancelled(appointment)) {
                queues.computeIfAbsent(appointment.get("organisation").getAsString() + "|" + appointment.get("staff").getAsString()
                        + "|" + time.toLocalDate(), k -> new ArrayList<>()).add(appointment);
            }
        }
        Map<JsonObject, LocalDateTime> starts = new HashMap<>();
        Map<JsonObject, Long> positions = new HashMap<>();
        for (List<JsonObject> queue : queues.values()) {
            queue.sort(Comparator.comparing(scheduled::get));
            LocalDateTime previousEnd = null;
            long notOver = 0;
            for (JsonObject appointment : queue) {
                LocalDateTime start = previousEnd == null || scheduled.get(appointment).isAfter(previousEnd)
                        ? scheduled.get(appointment) : previousEnd;
                starts.put(appointment, start);
                positions.put(appointment, notOver + 1);
                previousEnd = start.plusMinutes(consultation);
                if (previousEnd.isAfter(now)) {
                    notOver++;
                }
            }
        }
        JsonArray answer = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("appointments")) {
            JsonObject appointment = element.getAsJsonObject();
            if (!appointment.get("phone").getAsString().equals(phone)) {
                continue;
            }
            JsonObject organisation = organisation("name", appointment.get("organisation").getAsString());
            LocalDateTime time = scheduled.get(appointment);
            LocalDateTime start = starts.getOrDefault(appointment, time);
            JsonObject row = new JsonObject();
            row.addProperty("organisationName", organisation.get("name").getAsString());
            row.addProperty("organisationAddress", organisation.get("address").getAsString());
            row.addProperty("organisationContactNumber", organisation.get("contactNumber").getAsString());
            row.addProperty("staffName", appointment.get("staff").getAsString());
            row.addProperty("appointmentDateTime", DATE_TIME.format(time));
            row.addProperty("expectedAppointmentDateTime", DATE_TIME.format(start));
            row.addProperty("delayed", start.isAfter(time));
            row.add("status", appointment.get("status"));
            row.add("rescheduleReason", appointment.get("rescheduleReason"));
            row.add("cancelReason", appointment.get("cancelReason"));
            row.addProperty("currentPosition", positions.getOrDefault(appointment, 0L));
            row.addProperty("timeRemaining", Math.max(0, now.until(start, ChronoUnit.MINUTES)));
            answer.add(row);
        }
        return answer;
    }

    private static boolean isCancelled(JsonObject appointment) {
        return appointment.get("status").getAsString().startsWith("Cancelled");
    }

    private JsonObject organisation(String field, String value) {
        for (JsonElement element : data.getAsJsonArray("organisations")) {
            if (element.getAsJsonObject().get(field).getAsString().equalsIgnoreCase(value)) {
                return element.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * The directions service's answer: a straight line from the origin to the organisation at the
     * destination address, driven at a fixed speed; NOT_FOUND for an address no organisation has.
     */
    private void directions(HttpExchange exchange) throws IOException {
        // Only origin and destination are read here; other parameters such as key and mode are
        // ignored, where the real Directions service answers REQUEST_DENIED without a valid key.
        Map<String, String> query = query(exchange);
        JsonObject organisation = organisation("address", query.getOrDefault("destination", ""));
        JsonObject answer = new JsonObject();
        answer.add("routes", new JsonArray());
        if (organisation == null || !query.containsKey("origin")) {
            answer.addProperty("status", "NOT_FOUND");
            reply(exchange, 200, answer);
            return;
        }
        // The origin must be a latitude,longitude pair here, whereas the real service also accepts
        // a place name or address and geocodes it.
        String[] origin = query.get("origin").split(",");
        double lat1 = Double.parseDouble(origin[0]), lng1 = Double.parseDouble(origin[1]);
        double lat2 = organisation.get("latitude").getAsDouble(), lng2 = organisation.get("longitude").getAsDouble();
        double a = Math.pow(Math.sin(Math.toRadians(lat2 - lat1) / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(Math.toRadians(lng2 - lng1) / 2), 2);
        long metres = Math.round(2 * 6371000 * Math.asin(Math.sqrt(a)));
        // Duration is the straight-line distance over a fixed 30 km/h (8.33 m/s), so 1000 m gives
        // 120 s, where the real service uses travel times along roads.
        long seconds = Math.round(metres / SPEED_METRES_PER_SECOND);
        long minutes = Math.max(1, Math.round(seconds / 60.0));

        // The leg here carries no steps and the route no overview polyline, both of which a real
        // Directions answer includes.
        JsonObject leg = new JsonObject();
        leg.add("distance", valueAndText(metres, metres < 1000 ? metres + " m" : String.format("%.1f km", metres / 1000.0)));
        leg.add("duration", valueAndText(seconds, minutes + (minutes == 1 ? " min" : " mins")));
        leg.add("start_location", latLng(lat1, lng1));
        leg.add("end_location", latLng(lat2, lng2));
        leg.addProperty("end_address", organisation.get("address").getAsString());
        JsonObject route = new JsonObject();
        route.add("legs", new JsonArray());
        route.getAsJsonArray("legs").add(leg);
        answer.getAsJsonArray("routes").add(route);
        answer.addProperty("status", "OK");
        reply(exchange, 200, answer);
    }

    private static JsonObject valueAndText(long value, String text) {
        JsonObject object = new JsonObject();
        object.addProperty("value", value);
        object.addProperty("text", text);
        return object;
    }

    private static JsonObject latLng(double lat, double lng) {
        JsonObject object = new JsonObject();
        object.addProperty("lat", lat);
        object.addProperty("lng", lng);
        return object;
    }

    private static Map<String, String> query(HttpExchange exchange) {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    private static JsonObject body(HttpExchange exchange) {
        return new JsonParser().parse(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    private static void reply(HttpExchange exchange, int status, JsonElement json) throws IOException {
        byte[] bytes = new Gson().toJson(json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
