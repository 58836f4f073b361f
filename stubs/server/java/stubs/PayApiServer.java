/*
 * Stand-in for the one-click payment API, a billing service that is not rebuilt here: a small HTTP
 * server on this machine answering the paths and actions that the payment library sends, in the
 * shapes it reads. It keeps each device's cards and payment history in memory, logs each OTP code
 * it makes and checks it, and answers every payment unpaid. Only test code sets paidStatus, the
 * status a paid payment would get, and cardCheck.
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class PayApiServer {

    /** Null: every payment is refused as unpaid. */
    public static volatile String paidStatus;

    /** False: a card is added without the 3-D Secure page, as one the bank has checked before. */
    public static volatile boolean cardCheck = true;

    private final Map<String, JsonArray> cards = new HashMap<>();
    private final Map<String, JsonArray> history = new HashMap<>();
    private final Map<String, String> devices = new HashMap<>();
    private final Map<String, String> otps = new HashMap<>();
    private final Random random = new Random();
    private int nextId = 1;
    private HttpServer server;
    private String url;

    /**
     * Starts on a free port of 127.0.0.1 and points the library's address setting at it.
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/", this::handle);
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/";
        System.setProperty("payoneclick.api.url", url);
        return url;
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * The OTP last sent for an action ("add_card", "pay", "delete_user") to a phone or device, as
     * its SMS would carry it.
     */
    public synchronized String sentOtp(String action, String phoneOrDevice) {
        return otps.get(action + ":" + phoneOrDevice);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring("/api/".length());
        String answer;
        if (path.equals("3ds")) {
            answer = "<html><body><a href=\"paypb://status=success&" + exchange.getRequestURI().getQuery()
                    + "&\">Confirm</a></body></html>";
        } else {
            JsonObject request = JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(),
                    StandardCharsets.UTF_8)).getAsJsonObject();
            synchronized (this) {
                answer = answer(path, request).toString();
            }
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonObject answer(String path, JsonObject request) {
        String action = request.get("action").getAsString();
        if (!request.has("_coordinates")) {
            return status("error", "location required");
        }
        if (action.equals("otp_confirm")) {
            return confirm(path, request);
        }
        String device = request.get("hash_device").getAsString();
        JsonArray deviceCards = cards.computeIfAbsent(device, d -> new JsonArray());
        switch (action) {
            case "get_card_list": {
                JsonObject answer = status("success", null);
                answer.add("card_list", deviceCards);
                return answer;
            }
            case "add_card": {
                String phone = request.get("phone").getAsString();
                if (!phone.matches("\\+[0-9]{10,12}")) {
                    return status("error", "wrong phone");
                }
                devices.put(phone, device);
                JsonObject answer = status("OTP_send", null);
                answer.addProperty("transaction_id", sendOtp("add_card", phone));
                return answer;
            }
            case "set_default_card": {
                JsonObject card = card(deviceCards, request.has("card_id") ? request.get("card_id").getAsString() : null);
                if (card == null) {
                    return status("error", "card not found");
                }
                for (int i = 0; i < deviceCards.size(); i++) {
                    deviceCards.get(i).getAsJsonObject().addProperty("default_card", deviceCards.get(i) == card);
                }
                return status("success", null);
            }
            case "history": {
                JsonObject answer = status("success", null);
                answer.add("transactions", history.computeIfAbsent(device, d -> new JsonArray()));
                return answer;
            }
            case "del_link":
                sendOtp("delete_user", device);
                return status("OTP_send", null);
            case "pay":
                return pay(device, request);
            default:
                return status("error", "unknown action " + action);
        }
    }

    private JsonObject pay(String device, JsonObject request) {
        if (!request.has("amount") || !request.has("ccy") || !request.has("description")) {
            return status("error", "amount, ccy and description are required");
        }
        String status = paidStatus;
        JsonObject transaction = new JsonObject();
        transaction.addProperty("id", String.valueOf(nextId++));
        transaction.addProperty("date", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
        transaction.add("amount", request.get("amount"));
        transaction.add("ccy", request.get("ccy"));
        transaction.add("description", request.get("description"));
        transaction.addProperty("dt_status", status == null ? "failure" : status);
        history.computeIfAbsent(device, d -> new JsonArray()).add(transaction);
        if (status == null) {
            return status("failure", "payment declined: unpaid");
        }
        JsonObject answer = status(status, null);
        answer.add("transaction_id", transaction.get("id"));
        if (status.equals("OTP_send")) {
            String phone = request.has("phone") ? request.get("phone").getAsString() : device;
            devices.put(phone, device);
            sendOtp("pay", phone);
        } else if (status.equals("need_check")) {
            answer.addProperty("url", url + "3ds?transaction_id=" + transaction.get("id").getAsString());
        }
        return answer;
    }

    private JsonObject confirm(String path, JsonObject request) {
        String who = request.has("phone") ? request.get("phone").getAsString() : request.get("hash_device").getAsString();
        String otp = otps.get(path + ":" + who);
        if (otp == null || !otp.equals(request.get("otp").getAsString())) {
            return status("error", "wrong otp");
        }
        otps.remove(path + ":" + who);
        String device = devices.getOrDefault(who, who);
        if (path.equals("delete_user")) {
            cards.remove(device);
            return status("success", null);
        }
        if (path.equals("add_card")) {
            JsonArray deviceCards = cards.computeIfAbsent(device, d -> new JsonArray());
            JsonObject card = new JsonObject();
            card.addProperty("card_id", "card-" + nextId++);
            card.addProperty("default_card", deviceCards.size() == 0);
            card.addProperty("is_verify", false);
            deviceCards.add(card);
            if (!cardCheck) {
                return status("success", null);
            }
            JsonObject answer = status("need_check", null);
            answer.addProperty("url", url + "3ds?card_id=" + card.get("card_id").getAsString());
            return answer;
        }
        return status("success", null);
    }

    private String sendOtp(String action, String phoneOrDevice) {
        String otp = String.format("%04d", random.nextInt(10000));
        otps.put(action + ":" + phoneOrDevice, otp);
        System.out.println("OTP for " + action + " to " + phoneOrDevice + ": " + otp);
        return String.valueOf(nextId++);
    }

    private static JsonObject card(JsonArray deviceCards, String cardId) {
        for (int i = 0; i < deviceCards.size(); i++) {
            if (deviceCards.get(i).getAsJsonObject().get("card_id").getAsString().equals(cardId)) {
                return deviceCards.get(i).getAsJsonObject();
            }
        }
        return null;
    }

    private static JsonObject status(String status, String description) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        if (description != null) {
            answer.addProperty("description", description);
        }
        return answer;
    }
}
