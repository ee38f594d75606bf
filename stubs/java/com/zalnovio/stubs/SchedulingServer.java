/*
 * A stand-in for the scheduling backend, which can't be had here: a small working server on
 * loopback, for the tests and the start command. Locations, services, personnel and opening
 * hours come from stubs/scheduling-data.json; bookings are kept in memory. It serves the feed,
 * a day's free slots, the nearest free slots, create, delete and click usage, each reply as JSON
 * under "data".
 */
package com.zalnovio.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SchedulingServer {

    /** The port that the app's settings name. */
    public static final int PORT = 18765;
    private static final String DATA_FILE = "stubs/scheduling-data.json";
    private static final int CLOSE_SLOTS = 5;
    private static final int CLOSE_DAYS = 14;
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm");
    private static SchedulingServer sRunning;

    private JSONObject mData;
    private final List<JSONObject> mAppointments = new ArrayList<>();
    private final List<Integer> mUsageCodes = new ArrayList<>();
    private int mNextId;

    /** Starts the server on the first call; each call clears the bookings and usage. */
    public static synchronized SchedulingServer start() throws IOException, JSONException {
        if (sRunning == null) {
            sRunning = new SchedulingServer();
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
            server.createContext("/", sRunning::handle);
            server.start();
        }
        sRunning.mData = new JSONObject(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8));
        sRunning.mAppointments.clear();
        sRunning.mUsageCodes.clear();
        return sRunning;
    }

    /** The click usage codes received since start. */
    public synchronized List<Integer> getUsageCodes() {
        return new ArrayList<>(mUsageCodes);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply = new JSONObject();
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            Object data;
            if (method.equals("GET") && path.equals("/feed")) {
                data = feed(query);
            } else if (method.equals("GET") && path.equals("/timeslots")) {
                data = daySlots(query);
            } else if (method.equals("GET") && path.equals("/timeslots/close")) {
                data = closeSlots(query);
            } else if (method.equals("POST") && path.equals("/appointments")) {
                data = create(query, new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
            } else if (method.equals("DELETE") && path.startsWith("/appointments/")) {
                data = delete(path.substring("/appointments/".length()), query);
            } else if (method.equals("POST") && path.equals("/usage")) {
                mUsageCodes.add(Integer.valueOf(query.get("code")));
                data = new JSONObject().put("code", query.get("code"));
            } else {
                throw new Refusal(404, "No such service");
            }
            reply.put("data", data);
        } catch (Refusal e) {
            status = e.mStatus;
            reply = error(e.getMessage());
        } catch (JSONException | RuntimeException e) {
            status = 400;
            reply = error(String.valueOf(e));
        }
        byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static JSONObject error(String message) {
        try {
            return new JSONObject().put("data", new JSONObject().put("error", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The location's services with their personnel, and the user's appointments there. */
    private JSONObject feed(Map<String, String> query) throws JSONException, Refusal {
        String locationId = query.get("locationId");
        JSONArray serviceIds = location(locationId).getJSONArray("services");
        JSONArray services = new JSONArray();
        for (int i = 0; i < serviceIds.length(); i++) {
            String serviceId = serviceIds.getString(i);
            JSONObject service = service(serviceId);
            JSONArray personnel = new JSONArray();
            for (int j = 0; j < service.getJSONArray("personnel").length(); j++) {
                String personnelId = service.getJSONArray("personnel").getString(j);
                personnel.put(new JSONObject(mData.getJSONObject("personnel").getJSONObject(personnelId).toString()).put("id", personnelId));
            }
            services.put(new JSONObject(service.toString()).put("id", serviceId).put("personnel", personnel));
        }
        List<JSONObject> items = new ArrayList<>();
        String userId = query.get("userId");
        for (JSONObject appointment : mAppointments) {
            if (!userId.isEmpty() && appointment.getString("userId").equals(userId) && appointment.getString("locationId").equals(locationId)) {
                items.add(appointment);
            }
        }
        items.sort(Comparator.comparing(item -> item.optString("startTime")));
        return new JSONObject().put("services", services).put("items", new JSONArray(items));
    }

    /** Free slots from startDate to endDate, of the person asked or of each person of the service. */
    private JSONObject daySlots(Map<String, String> query) throws JSONException, Refusal {
        List<JSONObject> slots = new ArrayList<>();
        LocalDate end = LocalDate.parse(query.get("endDate"));
        for (LocalDate day = LocalDate.parse(query.get("startDate")); !day.isAfter(end); day = day.plusDays(1)) {
            slots.addAll(freeSlots(query.get("locationId"), query.get("serviceId"), query.get("personnelId"), day));
        }
        return new JSONObject().put("items", new JSONArray(slots));
    }

    /** The nearest free slots at the location, of any of its services and personnel. */
    private JSONObject closeSlots(Map<String, String> query) throws JSONException, Refusal {
        String locationId = query.get("locationId");
        JSONArray serviceIds = location(locationId).getJSONArray("services");
        List<JSONObject> slots = new ArrayList<>();
        LocalDate today = LocalDate.now(zone(locationId));
        for (int d = 0; d < CLOSE_DAYS && slots.size() < CLOSE_SLOTS; d++) {
            List<JSONObject> daySlots = new ArrayList<>();
            for (int i = 0; i < serviceIds.length(); i++) {
                daySlots.addAll(freeSlots(locationId, serviceIds.getString(i), "", today.plusDays(d)));
            }
            daySlots.sort(Comparator.comparing(slot -> slot.optString("startTime")));
            slots.addAll(daySlots);
        }
        return new JSONObject().put("items", new JSONArray(slots.subList(0, Math.min(CLOSE_SLOTS, slots.size()))));
    }

    /**
     * The slots of the day within opening hours, one service duration apart, that start after now
     * and overlap no booking of their person. An empty personnelId takes each person of the service.
     */
    private List<JSONObject> freeSlots(String locationId, String serviceId, String personnelId, LocalDate day) throws JSONException, Refusal {
        JSONObject location = location(locationId);
        JSONObject service = service(serviceId);
        JSONArray servicePersonnel = service.getJSONArray("personnel");
        List<String> personnel = new ArrayList<>();
        for (int i = 0; i < servicePersonnel.length(); i++) {
            if (personnelId.isEmpty() || servicePersonnel.getString(i).equals(personnelId)) {
                personnel.add(servicePersonnel.getString(i));
            }
        }
        if (personnel.isEmpty()) {
            throw new Refusal(400, "No such person for this service");
        }
        int duration = service.getInt("duration");
        LocalDateTime now = LocalDateTime.now(zone(locationId));
        LocalDateTime close = day.atTime(LocalTime.parse(location.getString("close")));
        List<JSONObject> slots = new ArrayList<>();
        for (LocalDateTime start = day.atTime(LocalTime.parse(location.getString("open"))); !start.plusMinutes(duration).isAfter(close); start = start.plusMinutes(duration)) {
            for (String person : personnel) {
                if (start.isAfter(now) && !isBooked(person, start, start.plusMinutes(duration))) {
                    slots.add(new JSONObject().put("startTime", TIME.format(start)).put("duration", duration)
                            .put("serviceId", serviceId).put("personnelId", person)
                            .put("timeZone", location.getString("timeZone")).put("price", service.getJSONObject("price")));
                }
            }
        }
        return slots;
    }

    private boolean isBooked(String personnelId, LocalDateTime start, LocalDateTime end) throws JSONException {
        for (JSONObject appointment : mAppointments) {
            LocalDateTime bookedStart = LocalDateTime.parse(appointment.getString("startTime"), TIME);
            if (appointment.getString("personnelId").equals(personnelId) && bookedStart.isBefore(end)
                    && bookedStart.plusMinutes(appointment.getInt("duration")).isAfter(start)) {
                return true;
            }
        }
        return false;
    }

    /** Books a free slot; refuses a missing field or a slot that is not free. */
    private JSONObject create(Map<String, String> query, JSONObject body) throws JSONException, Refusal {
        JSONObject slot = body.optJSONObject("timeSlot");
        String[] fields = {"placeId", "service", "email", "firstName", "lastName", "phone"};
        for (String field : fields) {
            if (body.optString(field).isEmpty()) {
                throw new Refusal(400, "Missing " + field);
            }
        }
        if (slot == null || slot.optString("personnelId").isEmpty() || slot.optString("startTime").isEmpty() || query.get("userId").isEmpty()) {
            throw new Refusal(400, "Missing time slot or user");
        }
        String startTime = slot.getString("startTime");
        boolean free = false;
        for (JSONObject freeSlot : freeSlots(body.getString("placeId"), body.getString("service"), slot.getString("personnelId"),
                LocalDateTime.parse(startTime, TIME).toLocalDate())) {
            free |= freeSlot.getString("startTime").equals(startTime);
        }
        if (!free) {
            throw new Refusal(409, "The slot is taken");
        }
        JSONObject service = service(body.getString("service"));
        JSONObject appointment = new JSONObject().put("id", "a" + (++mNextId)).put("userId", query.get("userId"))
                .put("locationId", body.getString("placeId")).put("serviceId", body.getString("service"))
                .put("personnelId", slot.getString("personnelId")).put("startTime", startTime)
                .put("duration", service.getInt("duration")).put("timeZone", location(body.getString("placeId")).getString("timeZone"))
                .put("status", service.getBoolean("pending") ? "PENDING" : "SCHEDULED")
                .put("firstName", body.getString("firstName")).put("lastName", body.getString("lastName"))
                .put("phone", body.getString("phone")).put("email", body.getString("email"));
        mAppointments.add(appointment);
        return appointment;
    }

    private JSONObject delete(String appointmentId, Map<String, String> query) throws JSONException, Refusal {
        for (JSONObject appointment : mAppointments) {
            if (appointment.getString("id").equals(appointmentId) && appointment.getString("userId").equals(query.get("userId"))) {
                mAppointments.remove(appointment);
                return new JSONObject().put("id", appointmentId);
            }
        }
        throw new Refusal(404, "No such appointment");
    }

    private JSONObject location(String locationId) throws Refusal {
        return known(mData.optJSONObject("locations").optJSONObject(String.valueOf(locationId)), "location");
    }

    private JSONObject service(String serviceId) throws Refusal {
        return known(mData.optJSONObject("services").optJSONObject(String.valueOf(serviceId)), "service");
    }

    private static JSONObject known(JSONObject item, String kind) throws Refusal {
        if (item == null) {
            throw new Refusal(404, "No such " + kind);
        }
        return item;
    }

    private ZoneId zone(String locationId) throws JSONException, Refusal {
        return ZoneId.of(location(locationId).getString("timeZone"));
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    private static class Refusal extends Exception {
        final int mStatus;

        Refusal(int status, String message) {
            super(message);
            mStatus = status;
        }
    }
}
