// Stand-in for the payments REST server the SDK talks to (APIResource's root URL). It serves the
// routes the SDK's URL getters build on 127.0.0.1, keeps charges, card tokens and vaulted cards in
// memory and computes each reply from the request. A wrong key or account token, an unknown charge
// or unreadable card data get an error body {"message": ..., "status": ...} with that HTTP status.
// Chip (EMV) charges carry the reader's TLV: amount and card come from its tags, and the reply's
// response_tlv approves or declines (an invalid card number or an amount over the EMV limit
// declines); the reader's batch TLV then confirms the charge, voiding one the card declined.
// Start: mvn -B -q test-compile exec:exec -Dexec.args="-classpath %classpath stubs.ApiServer KEY ACCOUNT [PORT [EMV_LIMIT]]"
// The SDK reaches it with CardFlight.environment = SuperUserMode.CUSTOM and
// APIResource.CUSTOM_API_URL = the URL it prints.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ApiServer {
    static final Pattern CHARGE_ACTION = Pattern.compile("/charges/([^/]+)/(refund|void|capture|update_signature|confirmation)");
    static final Pattern ACCOUNT_INFO = Pattern.compile("/merchant_account/([^/]+)/info");
    static final Pattern TRACK1 = Pattern.compile("%?B(\\d{12,19})\\^([^^]*)\\^(\\d{2})(\\d{2})");
    static final Pattern TRACK2 = Pattern.compile(";?(\\d{12,19})=(\\d{2})(\\d{2})");

    final String key;
    final String account;
    /** Whether the merchant account reports itself EMV-enabled. */
    public boolean emvEnabled = true;
    /** The largest chip charge approved, in minor units. */
    public int emvLimit = Integer.MAX_VALUE;
    /**
     * Charges and cards live only in these maps, so they vanish when the process stops and every
     * instance starts empty, unlike a payments server that keeps its records.
     */
    public final Map<String, JSONObject> charges = new ConcurrentHashMap<String, JSONObject>();
    public final Map<String, JSONObject> cards = new ConcurrentHashMap<String, JSONObject>();
    /** Audio-jack reader profiles by device model ("<manufacturer> <model>"). */
    public final Map<String, JSONObject> readerProfiles = new ConcurrentHashMap<String, JSONObject>();
    HttpServer server;

    public ApiServer(String key, String account) {
        this.key = key;
        this.account = account;
    }

    public static void main(String[] args) throws IOException {
        ApiServer api = new ApiServer(args[0], args[1]);
        if (args.length > 3) api.emvLimit = Integer.parseInt(args[3]);
        System.out.println("API stand-in at " + api.start(args.length > 2 ? Integer.parseInt(args[2]) : 0));
    }

    /** Starts serving on 127.0.0.1 and the given port (0 picks a free one); returns the root URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** An error reply: its message and HTTP status go into the body. */
    public static class Failure extends Exception {
        final int status;

        public Failure(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        JSONObject reply;
        try {
            try {
                reply = reply(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), request(exchange));
            } catch (Failure f) {
                status = f.status;
                reply = new JSONObject().put("message", f.getMessage()).put("status", f.status);
            }
        } catch (Exception e) {
            status = 500;
            reply = new JSONObject();
        }
        byte[] bytes = reply.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The JSON body, or for a request without one, its query parameters. */
    static JSONObject request(HttpExchange exchange) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        if (body.size() > 0) {
            return new JSONObject(body.toString("UTF-8"));
        }
        JSONObject query = new JSONObject();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], "UTF-8"), kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
        }
        return query;
    }

    /** Routes one request; other routes are added here. */
    protected JSONObject reply(String method, String path, JSONObject body) throws Exception {
        Matcher m;
        if (path.equals("/charges") && !body.optString("tlv").isEmpty()) {
            return emvCharge(body);
        } else if (path.equals("/charges") || path.equals("/authorize")) {
            return charge(body, path.equals("/charges"));
        } else if (path.equals("/charges/decrypt_private_label_credit_card")) {
            checkKey(body, false);
            return track(body.optString("card"));
        } else if ((m = CHARGE_ACTION.matcher(path)).matches()) {
            return chargeAction(m.group(1), m.group(2), body);
        } else if (path.equals("/cards/tokenize") || path.equals("/cards/vault")) {
            return storeCard(body, path.endsWith("vault"));
        } else if ((m = ACCOUNT_INFO.matcher(path)).matches()) {
            checkKey(body, false);
            if (!m.group(1).equals(account)) throw new Failure(404, "Unknown merchant account");
            return new JSONObject().put("id", account).put("emv_enabled", emvEnabled);
        } else if (path.equals("/config_profile")) {
            return readerProfile(body.optString("device_model"));
        }
        throw new Failure(404, "No route " + method + " " + path);
    }

    /** Every request needs the key; those that name the account need its token too. */
    public void checkKey(JSONObject body, boolean needsAccount) throws Failure {
        if (!key.equals(body.optString("key"))) throw new Failure(401, "Invalid API key");
        if (needsAccount && !account.equals(body.optString("account_token"))) {
            throw new Failure(401, "Invalid account token");
        }
    }

    /** A new charge (captured) or authorization (not captured) for the amount sent, in minor units. */
    JSONObject charge(JSONObject body, boolean capture) throws Exception {
        checkKey(body, true);
        int amount = body.optInt("amount");
        if (amount <= 0) throw new Failure(422, "Amount must be greater than zero");
        Object card = body.opt("card");
        if (card == null && body.has("number")) card = body;
        String last4 = null;
        if (card instanceof JSONObject) {
            String number = ((JSONObject) card).optString("number");
            // Keyed and swiped charges are stored without any check of the card number, so each
            // one succeeds once key, account, amount and card data pass, where a real processor
            // can decline the card.
            last4 = number.substring(Math.max(0, number.length() - 4));
        } else if (card != null) {
            last4 = track(card.toString()).getString("last_4");
        } else if (!"cash".equals(body.optString("transaction_method"))) {
            throw new Failure(422, "Card missing");
        }
        Object meta = body.opt("metadata");
        try {
            meta = meta instanceof JSONObject ? meta : new JSONObject(meta == null ? "{}" : meta.toString());
        } catch (JSONException e) {
            // metadata sent as text that is not JSON is kept as the string sent
        }
        String token = "ch_" + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        JSONObject charge = new JSONObject().put("token", token).put("amount", amount)
                .put("currency", body.optString("currency").isEmpty() ? "USD" : body.optString("currency"))
                .put("description", body.optString("description")).put("last_4", last4)
                .put("transaction_method", body.optString("transaction_method", "card"))
                .put("refunded", false).put("captured", capture).put("voided", false)
                .put("amount_refunded", 0).put("reference_id", "ref_" + (charges.size() + 1))
                .put("metadata", meta);
        charges.put(token, charge);
        return charge;
    }

    /** Refund, void, capture or signature on the charge the path names. */
    JSONObject chargeAction(String token, String action, JSONObject body) throws Exception {
        checkKey(body, false);
        JSONObject charge = charges.get(token);
        if (charge == null) throw new Failure(404, "Charge " + token + " not found");
        int amount = body.optInt("amount", 0);
        if (action.equals("refund")) {
            int refunded = charge.getInt("amount_refunded") + (amount > 0 ? amount : charge.getInt("amount"));
            if (refunded > charge.getInt("amount")) throw new Failure(422, "Refund exceeds the charge amount");
            charge.put("amount_refunded", refunded).put("refunded", true);
        } else if (action.equals("void")) {
            charge.put("voided", true);
        } else if (action.equals("capture")) {
            if (amount > charge.getInt("amount")) throw new Failure(422, "Capture exceeds the authorized amount");
            charge.put("captured", true).put("amount", amount > 0 ? amount : charge.getInt("amount"));
        } else if (action.equals("confirmation")) {
            // The card's own decision (9F27): anything but a transaction certificate voids it.
            charge.put("confirmed", true);
            if (!"40".equals(tags(body.optString("tlv")).get("9F27"))) charge.put("voided", true);
        } else {
            charge.put("signature", body.optString("signature_data"));
        }
        return charge;
    }

    /**
     * A chip charge for the amount (9F02) and card (57, track-2 equivalent data) in the TLV, with
     * the response TLV for the card (8A "00" approves, "05" declines).
     */
    JSONObject emvCharge(JSONObject body) throws Exception {
        Map<String, String> tags = tags(body.getString("tlv"));
        String[] track2 = tags.getOrDefault("57", "").split("D");
        int amount = Integer.parseInt(tags.getOrDefault("9F02", "0"));
        // Approval here rests only on a Luhn-valid number and emvLimit: no issuer is asked and no
        // application cryptogram in the TLV is checked, whereas a real authorization has the
        // issuer verify the card's cryptogram (9F26).
        boolean approved = luhn(track2[0]) && amount <= emvLimit;
        JSONObject charge = charge(body.put("amount", amount)
                .put("card", track2[0] + "=" + (track2.length > 1 ? track2[1] : "")), true);
        // The response TLV holds only the authorization response code 8A, so the reader gets no
        // issuer authentication data (91) or issuer scripts to pass on to the card.
        return charge.put("captured", approved).put("status", approved ? "approved" : "declined").put("aid", tags.get("4F"))
                .put("response_tlv", "8A02" + (approved ? "3030" : "3035"))
                .put("extra", new JSONObject().put("cardholder_verification_method",
                        tags.getOrDefault("9F34", "").startsWith("1E") ? "sign" : "none"));
    }

    static boolean luhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 0 ? digit : digit * 2 % 10 + digit / 5;
        }
        return number.length() >= 12 && sum % 10 == 0;
    }

    /** The tags of a BER-TLV hex string, each with its value's hex (constructed ones not opened). */
    static Map<String, String> tags(String hex) {
        Map<String, String> tags = new HashMap<String, String>();
        for (int i = 0; i < hex.length(); ) {
            int start = i;
            if ((Integer.parseInt(hex.substring(i, i + 2), 16) & 0x1F) == 0x1F) {
                do i += 2; while ((Integer.parseInt(hex.substring(i, i + 2), 16) & 0x80) != 0);
            }
            i += 2;
            String tag = hex.substring(start, i).toUpperCase();
            int length = Integer.parseInt(hex.substring(i, i + 2), 16);
            i += 2;
            if (length > 0x80) {
                int count = 2 * (length & 0x7F);
                length = Integer.parseInt(hex.substring(i, i + count), 16);
                i += count;
            }
            tags.put(tag, hex.substring(i, i + 2 * length));
            i += 2 * length;
        }
        return tags;
    }

    /** The reader profiles kept for the device model sent; other models get every reader at level 1. */
    JSONObject readerProfile(String model) throws Exception {
        if (model.isEmpty()) throw new Failure(422, "Device model missing");
        JSONObject known = readerProfiles.get(model);
        if (known != null) return known;
        JSONObject supported = new JSONObject().put("compatibility", 1);
        return new JSONObject().put("rambler_profile", supported).put("walker_profile", supported)
                .put("shuttle_profile", supported);
    }

    /** Tokenize or vault a keyed or swiped card: a new token naming the stored card. */
    JSONObject storeCard(JSONObject body, boolean vault) throws Exception {
        checkKey(body, true);
        JSONObject card = body.has("card") ? track(body.getString("card"))
                : new JSONObject().put("card_number", body.optString("card[number]"))
                        .put("exp_month", body.optString("card[exp_month]")).put("exp_year", body.optString("card[exp_year]"));
        String number = card.getString("card_number");
        if (number.length() < 12) throw new Failure(422, "Card number missing");
        card.put("last_4", number.substring(number.length() - 4)).remove("card_number");
        String token = (vault ? "vault_" : "card_") + UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        cards.put(token, card);
        // Only the last 4 digits, expiry and name are kept, and charge() never reads this map, so
        // unlike a real vault a token returned here cannot be charged later: sent as the card, it
        // goes to track() and gets 422.
        return new JSONObject().put(vault ? "vault" : "token", token).put("last_4", card.get("last_4"));
    }

    /**
     * The fields of swiped track data, sent as text or as its hex bytes (Card.setCardDataFromBytes):
     * card number, holder name, expiry and last 4 digits.
     */
    public static JSONObject track(String data) throws Exception {
        String hex = data.replace(" ", "");
        if (hex.matches("([0-9a-fA-F]{2})+")) {
            byte[] bytes = new byte[hex.length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            }
            data = new String(bytes, StandardCharsets.ISO_8859_1);
        }
        Matcher m = TRACK1.matcher(data);
        boolean track1 = m.find();
        if (!track1 && !(m = TRACK2.matcher(data)).find()) throw new Failure(422, "Card data unreadable");
        String number = m.group(1);
        int expiryGroup = track1 ? 3 : 2;
        return new JSONObject().put("card_number", number).put("name", track1 ? m.group(2).trim() : "")
                .put("exp_year", m.group(expiryGroup)).put("exp_month", m.group(expiryGroup + 1))
                .put("last_4", number.substring(number.length() - 4));
    }
}
