/*
 * Stand-in for the bus company's REST API, which can't be had here: a small HTTP server on this
 * machine doing the API's work from the data file bus-api.json (stations, a timetable, tariffs,
 * tickets by phone, users and ticket holds). Trips for a route and date are built from the
 * timetable, held tickets take seats until rejectTicket releases them, and phone verification
 * makes a random 4-digit code that it logs, as the SMS would carry it, and checks.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

public class BusApiServer {

    private static final DateTimeFormatter DATE_TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

    private final JsonObject data;
    private final Map<String, String> codes = new ConcurrentHashMap<>();
    private final Random random = new Random();
    private HttpServer server;

    public BusApiServer() {
        data = JsonParser.parseReader(new InputStreamReader(
                BusApiServer.class.getResourceAsStream("/bus-api.json"), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /**
     * Starts on a free port of 127.0.0.1 and points the app's address settings at it.
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        String url = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("bus.api.url", url);
        System.setProperty("bus.site.url", url);
        System.setProperty("bus.verify.url", url);
        return url;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The code last sent to a phone, as the phone's SMS inbox would show it.
     */
    public String sentCode(String phone) {
        return codes.get(phone);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        JsonElement body = null;
        if ("POST".equals(exchange.getRequestMethod())) {
            body = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8));
        }
        JsonElement answer;
        synchronized (this) {
            answer = answer(path, body);
        }
        byte[] bytes = (answer == null ? "not found" : answer.toString()).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement answer(String path, JsonElement body) {
        String last = path.substring(path.lastIndexOf('/') + 1);
        if (path.equals("/tariff.json")) {
            return data.get("tariffs");
        } else if (path.equals("/restApi/stations.json")) {
            return data.get("stations");
        } else if (path.equals("/restApi/races.json")) {
            JsonObject query = body.getAsJsonObject();
            return races(query.get("from").getAsInt(), query.get("to").getAsInt(), query.get("date").getAsString());
        } else if (path.equals("/restApi/raceActual.json")) {
            return raceActual(body.getAsJsonObject().get("routeId").getAsInt());
        } else if (path.equals("/restApi/rejectTicket.json")) {
            return rejectTickets(body.getAsJsonArray());
        } else if (path.startsWith("/restApi/ticketsByPhone/")) {
            JsonElement tickets = data.getAsJsonObject("tickets").get(last);
            return tickets == null ? new JsonArray() : tickets;
        } else if (path.startsWith("/restApi/userInfo/")) {
            JsonElement user = data.getAsJsonObject("users").get(last);
            return user == null ? error("Пользователь не найден") : array(user);
        } else if (path.startsWith("/restApi/verifyPhone/")) {
            return verifyPhone(last);
        } else if (path.equals("/restApi/checkVerificationCode")) {
            JsonObject check = body.getAsJsonObject();
            String phone = check.get("phone").getAsString();
            if (!check.get("code").getAsString().equals(codes.get(phone))) {
                return error("Неверный код");
            }
            codes.remove(phone);
            return success();
        }
        return null;
    }

    private JsonArray races(int from, int to, String date) {
        LocalDate day;
        try {
            day = LocalDate.parse(date);
        } catch (DateTimeParseException e) {
            return error("Неверная дата");
        }
        JsonArray trips = new JsonArray();
        for (JsonElement element : data.getAsJsonArray("timetable")) {
            JsonObject race = element.getAsJsonObject();
            if (race.get("from").getAsInt() == from && race.get("to").getAsInt() == to) {
                trips.add(trip(race, day));
            }
        }
        return trips.size() == 0 ? error("Рейсов на выбранную дату нет") : trips;
    }

    private JsonObject trip(JsonObject race, LocalDate day) {
        LocalDateTime departure = LocalDateTime.of(day, LocalTime.parse(race.get("departure").getAsString()));
        int id = race.get("id").getAsInt();
        int held = 0;
        for (JsonElement hold : data.getAsJsonArray("holds")) {
            if (hold.getAsJsonObject().get("race").getAsInt() == id) {
                held++;
            }
        }
        JsonObject freeSeats = new JsonObject();
        freeSeats.addProperty("free", race.get("seats").getAsInt() - held);
        JsonObject trip = new JsonObject();
        trip.addProperty("id", String.valueOf(id));
        trip.addProperty("stationFromId", race.get("from").getAsString());
        trip.addProperty("stationToId", race.get("to").getAsString());
        trip.addProperty("stationFromName", city(race.get("from").getAsString()));
        trip.addProperty("stationToName", city(race.get("to").getAsString()));
        trip.add("freeSeats", freeSeats);
        trip.add("price", race.get("price"));
        trip.addProperty("dateTimeFrom", departure.format(DATE_TIME));
        trip.addProperty("dateTimeTo", departure.plusMinutes(race.get("travelTime").getAsInt()).format(DATE_TIME));
        trip.add("ticketCountLimit", race.get("ticketCountLimit"));
        trip.add("travelTime", race.get("travelTime"));
        trip.add("busName", race.get("busName"));
        return trip;
    }

    private String city(String stationId) {
        for (JsonElement station : data.getAsJsonArray("stations")) {
            if (station.getAsJsonObject().get("id").getAsString().equals(stationId)) {
                return station.getAsJsonObject().get("city").getAsString();
            }
        }
        return null;
    }

    private JsonObject raceActual(int routeId) {
        for (JsonElement race : data.getAsJsonArray("timetable")) {
            if (race.getAsJsonObject().get("id").getAsInt() == routeId) {
                return trip(race.getAsJsonObject(), LocalDate.now());
            }
        }
        JsonObject error = new JsonObject();
        error.addProperty("error", "Маршрут не найден");
        return error;
    }

    private JsonArray rejectTickets(JsonArray ticketIds) {
        int released = 0;
        for (Iterator<JsonElement> holds = data.getAsJsonArray("holds").iterator(); holds.hasNext(); ) {
            if (ticketIds.contains(holds.next().getAsJsonObject().get("ticket"))) {
                holds.remove();
                released++;
            }
        }
        JsonObject info = new JsonObject();
        info.addProperty("info", "Освобождено билетов: " + released);
        return array(info);
    }

    private JsonArray verifyPhone(String phone) {
        if (!phone.matches("[0-9]{10,12}")) {
            return error("Неверный номер телефона");
        }
        String code = String.format("%04d", random.nextInt(10000));
        codes.put(phone, code);
        System.out.println("SMS to " + phone + ": your code is " + code);
        return success();
    }

    private static JsonArray success() {
        JsonObject success = new JsonObject();
        success.addProperty("success", true);
        return array(success);
    }

    private static JsonArray error(String text) {
        JsonObject error = new JsonObject();
        error.addProperty("error", text);
        return array(error);
    }

    private static JsonArray array(JsonElement element) {
        JsonArray array = new JsonArray();
        array.add(element);
        return array;
    }
}
