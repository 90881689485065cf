/*
 * Stand-in for the pharmacy's web service (the HTTPS/JSON calls under /Services/ that the app's
 * RxLocalService names), for tests and local runs. It keeps the stores, patients, prescriptions
 * and accounts of one plain data file, stubs/server/standin/pharmacy.json (relative to the
 * project root; the system property standin.data names another), and holds sign-ups, sessions,
 * linked patients and refill requests in memory: every start begins again from the file.
 * Mail it would send and refill requests it receives are printed to standard output.
 *
 * Run it on its own, from the project root, with a JKS key store whose key password equals the
 * store password (the build makes one; keytool -genkeypair ... -ext san=dns:localhost,ip:127.0.0.1
 * makes another):
 *   java -cp <test classes>:<gson jar> standin.PharmacyServer 8443 path/to/keystore.jks [changeit]
 * then start the app with -Drxlocal.host=localhost:8443 and the key store as its trust store.
 * Tests start it in-process with PharmacyServer.start(port, keyStorePath, password) and stop().
 */
package standin;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Answers the app's pharmacy calls over HTTPS on the loopback address, using the data file's
 * arrays, which the handlers change in place. handle is synchronized, so only one request at a
 * time reads or changes those arrays and the session map. handle sends GET requests to get or
 * itemImage and POST requests to the handler that posts() maps the path to. A handler throws Fail
 * to reply with a status and an ErrorMessage object. Login, sign-up and account changes put a
 * random token in sessions, and every later call must send that token back before its account is
 * read.
 */
public class PharmacyServer {
    static {
        // Set in the static initializer, before itemImage first touches AWT, so drawing into a
        // BufferedImage works with no display attached.
        System.setProperty("java.awt.headless", "true");
    }

    private static final String DEFAULT_DATA = "stubs/server/standin/pharmacy.json";
    private static final String JSON = "application/json; charset=utf-8";
    /**
     * Group 1 is the signed milliseconds and group 2 an optional offset that date() drops, e.g.
     * /Date(86400000+0100)/ gives 86400000.
     */
    private static final Pattern WCF_DATE = Pattern.compile("/Date\\((-?\\d+)([+-]\\d{4})?\\)/");
    /**
     * Used for every missing or unknown token, and a restart always leads here because sessions
     * live only in memory.
     */
    private static final String EXPIRED = "Your session has expired. Please log in again.";
    /** The keys of a location object, in the order the app's location class lists them. */
    private static final String[] LOCATION_KEYS = {"RxLocalLocationID", "PharmacySoftwareType", "SiteID",
            "NewTechLocationID", "HomeDeliveryAvailable", "PhoneNumber", "PhoneExtension", "Address",
            "ZipCode", "Country", "City", "State", "WebsiteAddress", "LocationName", "RefillDisclaimerDelivery",
            "Latitude", "Longitude", "EmailAddress", "LocationHours", "RxLocalRefillsAllowRecentlyFilled"};

    /**
     * HTML escaping is off, so < > & and ' are written as they are. serializeNulls is not set, so
     * members added as null (str() of a missing key) are left out of the written reply rather than
     * sent as null.
     */
    private final Gson gson = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * One generator serves both session tokens and temporary passwords.
     */
    private final SecureRandom random = new SecureRandom();
    /**
     * Handlers add to accounts and edit objects inside these arrays directly, so every change is
     * seen by all later requests.
     */
    private final JsonArray stores;
    private final JsonArray patients;
    private final JsonArray accounts;
    /**
     * Maps a token's hex string to the account object itself, so a change made through one token
     * shows under every token of that account. Entries are only ever added, never removed.
     */
    private final Map<String, JsonObject> sessions = new HashMap<>();
    /**
     * Null until start has run; stop relies on it being set.
     */
    private HttpsServer server;

    /** A failed call: its HTTP status and the message a person reads. */
    private static class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        /**
         * Becomes the reply's HTTP status, and the message becomes its ErrorMessage.
         */
        final int status;

        Fail(int status, String message) {
            super(message);
            this.status = status;
        }
    }

    /**
     * A POST handler. It gets the parsed body, which may be an object, an array or a bare
     * primitive, and returns the JSON reply that handle serializes.
     */
    private interface Call {
        JsonElement answer(JsonElement body);
    }

    /**
     * Keeps the three arrays without copying them. A data file without one of these keys leaves
     * that field null, because getAsJsonArray returns null for an absent member.
     */
    private PharmacyServer(JsonObject data) {
        stores = data.getAsJsonArray("Stores");
        patients = data.getAsJsonArray("Patients");
        accounts = data.getAsJsonArray("Accounts");
    }

    /**
     * Reads the data file first, so a bad file fails before any port is bound. The store password
     * also unlocks the key (kmf.init), which is why the key store's two passwords must be equal.
     */
    public static PharmacyServer start(int port, String keyStorePath, String storePassword) throws Exception {
        String dataPath = System.getProperty("standin.data", DEFAULT_DATA);
        JsonObject data = JsonParser.parseString(Files.readString(Paths.get(dataPath))).getAsJsonObject();
        PharmacyServer s = new PharmacyServer(data);

        char[] password = storePassword.toCharArray();
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = new FileInputStream(keyStorePath)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        // Null trust managers and random source mean the JDK defaults apply; only the server's own
        // key is configured.
        tls.init(kmf.getKeyManagers(), null, null);

        s.server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        s.server.setHttpsConfigurator(new HttpsConfigurator(tls));
        // Every path goes to handle, which does all routing itself.
        s.server.createContext("/", s::handle);
        s.server.start();
        return s;
    }

    public void stop() {
        // A delay of 0 closes open exchanges at once instead of waiting for them to finish.
        server.stop(0);
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: java standin.PharmacyServer port keyStorePath [storePassword]");
            System.exit(2);
        }
        // The password falls back to changeit when only the port and key store are given.
        start(Integer.parseInt(args[0]), args[1], args.length > 2 ? args[2] : "changeit");
        System.out.println("Pharmacy stand-in listening on https://localhost:" + args[0] + "/Services/");
        // Joining its own thread blocks main forever while the server's threads answer requests.
        Thread.currentThread().join();
    }

    // ---- HTTP ----

    private synchronized void handle(HttpExchange ex) throws IOException {
        // type switches to PNG only after itemImage has returned, so every error reply goes out as
        // JSON.
        int status = 200;
        String type = JSON;
        byte[] out;
        try {
            String path = ex.getRequestURI().getPath();
            String method = ex.getRequestMethod();
            // The body is read in full for every method, GET included, before anything is written
            // back.
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // The item image is the only non-JSON reply, so it is checked before the general GET
            // routing.
            if (path.equals("/Services/ItemService.svc/GetItemImage") && method.equals("GET")) {
                out = itemImage(query(ex.getRequestURI().getRawQuery()));
                type = "image/png";
            } else {
                JsonElement reply;
                if (method.equals("GET")) {
                    reply = get(path, query(ex.getRequestURI().getRawQuery()));
                } else if (method.equals("POST")) {
                    // posts() builds the path table anew on each POST. An unknown path gets the
                    // same 404 message that get uses.
                    Call call = posts().get(path);
                    if (call == null) {
                        throw new Fail(404, "The service has no call " + path + ".");
                    }
                    // parse rejects a blank body with 400 before the handler runs. A handler that
                    // calls getAsJsonObject on an array or primitive gets IllegalStateException,
                    // which the second catch turns into 400.
                    reply = call.answer(parse(body));
                } else {
                    throw new Fail(405, "The service does not accept " + method + " requests.");
                }
                out = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
            }
        } catch (Fail f) {
            status = f.status;
            out = error(f.getMessage());
        } catch (JsonParseException | IllegalStateException | UnsupportedOperationException
                 | ClassCastException | NumberFormatException e) {
            // These are what Gson getters and number parsing throw on a body of the wrong shape:
            // e.g. {"SiteID":"x"} makes getAsInt throw NumberFormatException. They count as an
            // unreadable request, not a server failure.
            status = 400;
            out = error("The request could not be read.");
        } catch (RuntimeException e) {
            // Any other runtime error is printed and answered with 500. Checked IOExceptions, such
            // as one from ImageIO, are not caught and leave handle with no reply written here.
            e.printStackTrace();
            status = 500;
            out = error("Something went wrong on the server. Please try again later.");
        }
        ex.getResponseHeaders().set("Content-Type", type);
        // The length is taken from the finished byte array, so the whole reply is built before any
        // header goes out.
        ex.sendResponseHeaders(status, out.length);
        // Closing the body stream ends the exchange.
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    /**
     * Every failure reply has this one shape, {"ErrorMessage": message}.
     */
    private byte[] error(String message) {
        JsonObject o = new JsonObject();
        o.addProperty("ErrorMessage", message);
        return gson.toJson(o).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * An empty or whitespace-only body gets 400 before the parser sees it. A bare JSON string such
     * as "jsmith" parses to a primitive, which is what registerStep2 takes.
     */
    private static JsonElement parse(String body) {
        if (body.isBlank()) {
            throw new Fail(400, "The request was empty.");
        }
        return JsonParser.parseString(body);
    }

    /**
     * Splits on & and the first =, then URL-decodes each side, so a=b=c gives a -> b=c and a bare
     * flag gives an empty value. A repeated key keeps its last value, and a null query gives an
     * empty map.
     */
    private static Map<String, String> query(String raw) {
        Map<String, String> q = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = eq < 0 ? pair : pair.substring(0, eq);
                String v = eq < 0 ? "" : pair.substring(eq + 1);
                q.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    private JsonElement get(String path, Map<String, String> q) {
        // Only the two location calls answer GET; every other path is 404.
        switch (path) {
            case "/Services/LocationService.svc/LocationCityStateInformation":
                // A null site lists every store.
                return storesByStateAndCity(null);
            case "/Services/LocationService.svc/LocationsBySite":
                int site;
                try {
                    // A missing id falls back to "" and fails parsing like a non-number does; trim
                    // lets a decoded " 7" (sent as id=+7) through.
                    site = Integer.parseInt(q.getOrDefault("id", "").trim());
                } catch (NumberFormatException e) {
                    throw new Fail(400, "Please name a site by its number.");
                }
                JsonArray found = storesByStateAndCity(site);
                // A site with no stores gets 404, while the unfiltered call just returns an empty
                // array when there are no stores.
                if (found.isEmpty()) {
                    throw new Fail(404, "No stores were found for that pharmacy.");
                }
                return found;
            default:
                throw new Fail(404, "The service has no call " + path + ".");
        }
    }

    /**
     * The handlers that read a SecurityToken member expect an object body, while
     * PatientPrescriptions and ReminderMedsList take the token object itself as the whole body.
     */
    private Map<String, Call> posts() {
        Map<String, Call> m = new HashMap<>();
        m.put("/Services/SecurityService.svc/ValidateCredientials", this::login);
        m.put("/Services/SecurityService.svc/RegisterAccountStep1", this::registerStep1);
        m.put("/Services/SecurityService.svc/RegisterAccountStep2", this::registerStep2);
        m.put("/Services/SecurityService.svc/RegisterAccount", this::register);
        m.put("/Services/SecurityService.svc/Forgot", this::forgot);
        m.put("/Services/SecurityService.svc/ChangeUserInformation", this::changeInformation);
        m.put("/Services/SecurityService.svc/ChangeUserLocation", this::changeStore);
        m.put("/Services/RefillService.svc/PatientPrescriptions", this::prescriptionList);
        m.put("/Services/RefillService.svc/PickupOptions", this::pickupOptions);
        m.put("/Services/RefillService.svc/Refill", this::refill);
        m.put("/Services/PatientService.svc/Patient", this::addPatient);
        m.put("/Services/PatientService.svc/PatientDelete", this::deletePatient);
        m.put("/Services/PatientService.svc/PatientProfile", this::profile);
        m.put("/Services/PatientService.svc/ReminderMedsList", this::reminderMeds);
        return m;
    }

    // ---- Locations ----

    private JsonArray storesByStateAndCity(Integer siteId) {
        // TreeMaps sort states, and cities within each state, by name, while stores within a city
        // keep their data-file order; e.g. Iowa is listed before Ohio whatever the file's order.
        Map<String, Map<String, JsonArray>> byState = new TreeMap<>();
        for (JsonElement e : stores) {
            JsonObject store = e.getAsJsonObject();
            // SiteID is compared as a number and is read only when filtering, because of the
            // short-circuit on siteId.
            if (siteId != null && store.get("SiteID").getAsInt() != siteId) {
                continue;
            }
            JsonObject loc = location(store);
            // location() returns a fresh copy, so LocationAddress is added to this reply only and
            // never to the stored store.
            loc.addProperty("LocationAddress", str(store, "Address"));
            // Grouping uses StateName and City; location() copies City but not StateName.
            byState.computeIfAbsent(str(store, "StateName"), k -> new TreeMap<>())
                    .computeIfAbsent(str(store, "City"), k -> new JsonArray()).add(loc);
        }
        JsonArray states = new JsonArray();
        byState.forEach((state, cities) -> {
            JsonArray cityList = new JsonArray();
            cities.forEach((city, locations) -> {
                JsonObject c = new JsonObject();
                c.addProperty("City", city);
                c.add("Locations", locations);
                cityList.add(c);
            });
            JsonObject s = new JsonObject();
            s.addProperty("State", state);
            s.add("Cities", cityList);
            states.add(s);
        });
        return states;
    }

    /**
     * A linear search comparing ids as strings. It returns null when no store matches, and also
     * for a null id, since equals(null) is false.
     */
    private JsonObject store(String newTechLocationId) {
        for (JsonElement e : stores) {
            if (str(e.getAsJsonObject(), "NewTechLocationID").equals(newTechLocationId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    /**
     * Copies only the LOCATION_KEYS the store has, deep-copied so that later additions to the
     * reply never reach the stored object. Absent keys are left out.
     */
    private JsonObject location(JsonObject store) {
        JsonObject loc = new JsonObject();
        for (String key : LOCATION_KEYS) {
            if (store.has(key)) {
                loc.add(key, store.get(key).deepCopy());
            }
        }
        return loc;
    }

    // ---- Security ----

    private JsonElement login(JsonElement b) {
        JsonObject body = b.getAsJsonObject();
        String username = need(body, "Username", "your username");
        String password = need(body, "Password", "your password");
        // A SiteID of 0, null or absent means any site. Otherwise the account's store must belong
        // to that site, and a mismatch gets the same 401 as a wrong password.
        int siteId = body.has("SiteID") && !body.get("SiteID").isJsonNull() ? body.get("SiteID").getAsInt() : 0;
        JsonObject account = accountByName(username);
        // The username match ignores case and surrounding spaces, but the password must match
        // exactly.
        if (account == null || !str(account, "Password").equals(password)
                || (siteId != 0 && accountStore(account).get("SiteID").getAsInt() != siteId)) {
            throw new Fail(401, "Wrong username or password.");
        }
        // false leaves NewTechLocationID out of the login reply; the store still arrives under
        // Location.
        return person(account, false);
    }

    private JsonElement registerStep1(JsonElement b) {
        JsonObject body = b.getAsJsonObject();
        // registeringPatient has already thrown 400 or 404 when the store or patient can't be
        // found, so patient is never null here.
        JsonObject patient = registeringPatient(body);
        // Only accounts' own PatientID values are checked, so a patient who is merely linked to
        // another account can still sign up.
        if (holderAccount(patient) != null) {
            throw new Fail(409, "This patient already has an account. Please log in instead.");
        }
        // Nothing is stored at this step; the account is only created by register.
        JsonObject reply = new JsonObject();
        reply.addProperty("PatientID", str(patient, "PatientID"));
        return reply;
    }

    private JsonElement registerStep2(JsonElement b) {
        // The body is a bare JSON string, e.g. "jsmith", not an object; anything else gets 400.
        if (!b.isJsonPrimitive() || !b.getAsJsonPrimitive().isString()) {
            throw new Fail(400, "Please send the username as a text.");
        }
        String username = b.getAsString().trim();
        JsonObject reply = new JsonObject();
        // A blank name is reported as not unique. The check ignores case, so JSmith is taken when
        // jsmith exists.
        reply.addProperty("IsUsernameUnique", !username.isEmpty() && accountByName(username) == null);
        return reply;
    }

    private JsonElement register(JsonElement b) {
        JsonObject body = b.getAsJsonObject();
        // The username and e-mail are trimmed before they are stored; the password is kept exactly
        // as sent.
        String username = need(body, "LogonName", "a username").trim();
        String password = need(body, "Password", "a password");
        String email = need(body, "EmailAddress", "your e-mail address").trim();
        // After the required fields, an unknown store or patient gives 404 ahead of the site and
        // uniqueness checks.
        JsonObject patient = registeringPatient(body);
        // Never null here, because registeringPatient already found a store for this same id.
        JsonObject store = store(str(body, "NewTechLocationID"));
        // An absent SiteID (or 0) skips the site check; otherwise the chosen store must be in that
        // site.
        int siteId = body.has("SiteID") ? body.get("SiteID").getAsInt() : 0;
        if (siteId != 0 && store.get("SiteID").getAsInt() != siteId) {
            throw new Fail(400, "That store does not belong to this pharmacy.");
        }
        // The name is checked again even if RegisterAccountStep2 said it was unique, since another
        // sign-up may have taken it since.
        if (accountByName(username) != null) {
            throw new Fail(409, "That username is already taken. Please choose another.");
        }
        if (holderAccount(patient) != null) {
            throw new Fail(409, "This patient already has an account. Please log in instead.");
        }
        // The new account starts with no linked patients and no requested refills. Both arrays
        // must exist, because later handlers read them without null checks.
        JsonObject account = new JsonObject();
        account.addProperty("LogonName", username);
        account.addProperty("Password", password);
        account.addProperty("EmailAddress", email);
        account.addProperty("PhoneNumber", str(body, "PhoneNumber"));
        account.addProperty("PatientID", str(patient, "PatientID"));
        account.addProperty("NewTechLocationID", str(store, "NewTechLocationID"));
        account.add("LinkedPatientIDs", new JsonArray());
        account.add("RequestedRxIDs", new JsonArray());
        accounts.add(account);
        return person(account, false);
    }

    /** The patient a sign-up names: last name, birth date and an Rx number at the chosen store. */
    private JsonObject registeringPatient(JsonObject body) {
        String storeId = need(body, "NewTechLocationID", "a store");
        if (store(storeId) == null) {
            throw new Fail(404, "No store matches that location.");
        }
        JsonObject patient = findPatient(need(body, "LastName", "your last name"), need(body, "RxNumber", "an Rx number"),
                date(body, "DateOfBirth", "your date of birth"), storeId);
        if (patient == null) {
            throw new Fail(404, "No patient matches that information.");
        }
        return patient;
    }

    private JsonElement forgot(JsonElement b) {
        JsonObject body = b.getAsJsonObject();
        String value = need(body, "Value", "your e-mail address or username").trim();
        // 1 means the username was forgotten and Value is an e-mail; 2 means the password was
        // forgotten and Value is a username. 0, absent or any other number gets 400.
        int type = body.has("ForgotRequestType") ? body.get("ForgotRequestType").getAsInt() : 0;
        if (type == 1) {
            List<String> names = new ArrayList<>();
            for (JsonElement e : accounts) {
                // E-mail matches ignore case, and every matching account is named, e.g. two
                // accounts on one address give "user1, user2".
                if (value.equalsIgnoreCase(str(e.getAsJsonObject(), "EmailAddress"))) {
                    names.add(str(e.getAsJsonObject(), "LogonName"));
                }
            }
            if (names.isEmpty()) {
                throw new Fail(404, "No account matches that e-mail address.");
            }
            mail(value, "Your username", "The username for your pharmacy account is: " + String.join(", ", names));
        } else if (type == 2) {
            JsonObject account = accountByName(value);
            if (account == null) {
                throw new Fail(404, "No account matches that username.");
            }
            // Four random bytes give an 8-character hex password, which replaces the old one at
            // once, so the old password stops working before the mail is read.
            String temporary = HexFormat.of().formatHex(randomBytes(4));
            account.addProperty("Password", temporary);
            mail(str(account, "EmailAddress"), "Your temporary password",
                    "Your password has been reset. Log in as " + str(account, "LogonName") + " with the temporary password "
                            + temporary + " and change it under Settings.");
        } else {
            throw new Fail(400, "Please say whether the username or the password was forgotten.");
        }
        JsonObject reply = new JsonObject();
        // Sent is true whenever no Fail was thrown above.
        reply.addProperty("Sent", true);
        return reply;
    }

    private static void mail(String to, String subject, String text) {
        System.out.println("[pharmacy stand-in] Mail to " + to + " | " + subject + " | " + text);
    }

    private JsonElement changeInformation(JsonElement b) {
        JsonObject body = b.getAsJsonObject();
        // A missing or malformed token gets 401 before the current password is compared.
        JsonObject account = session(body.get("SecurityToken"));
        String current = need(body, "CurrentPassword", "your current password");
        if (!current.equals(str(account, "Password"))) {
            throw new Fail(401, "Your current password is not correct.");
        }
        // A missing or empty NewPassword, or a missing or blank NewEmailAddress, leaves that field
        // as it is. So one call can change only the password, only the e-mail, or neither.
        String newPassword = str(body, "NewPassword");
        String newEmail = str(body, "NewEmailAddress");
        if (newPassword != null && !newPassword.isEmpty()) {
            account.addProperty("Password", newPassword);
        }
        if (newEmail != null && !newEmail.isBlank()) {
            account.addProperty("EmailAddress", newEmail.trim());
        }
        // Returns only a new token object, not a person reply. Older tokens for the account stay
        // valid, since sessions are never cleared.
        return issueToken(account);
    }

    private JsonElement changeStore(JsonElement b) {
        JsonObject body = b.getAsJsonObject();
        JsonObject account = session(body.get("SecurityToken"));
        String storeId = need(body, "NewTechLocationID", "a store");
        if (store(storeId) == null) {
            throw new Fail(404, "No store matches that location.");
        }
        // The last name and birth date must be the holder's own, and the holder must have a
        // prescription with that Rx number at the new store; linked patients don't count.
        JsonObject holder = patient(str(account, "PatientID"));
        if (!matches(holder, need(body, "LastName", "your last name"), need(body, "RxNumber", "an Rx number"),
                date(body, "DateOfBirth", "your date of birth"), storeId)) {
            throw new Fail(404, "No prescription of yours matches that information at that store.");
        }
        // Every later prescription, refill and reminder call reads the store from here, so they
        // all switch to the new store.
        account.addProperty("NewTechLocationID", storeId);
        // true adds NewTechLocationID to this reply, unlike login and register.
        return person(account, true);
    }

    /** LogonName, Location and a fresh SecurityToken (plus NewTechLocationID when asked). */
    private JsonObject person(JsonObject account, boolean withStoreId) {
        JsonObject reply = new JsonObject();
        reply.addProperty("LogonName", str(account, "LogonName"));
        if (withStoreId) {
            reply.addProperty("NewTechLocationID", str(account, "NewTechLocationID"));
        }
        reply.add("Location", location(accountStore(account)));
        // Each person reply opens a new session; tokens from earlier calls stay valid.
        reply.add("SecurityToken", issueToken(account));
        return reply;
    }

    private JsonObject issueToken(JsonObject account) {
        // 24 random bytes become 48 lower-case hex characters, which is the key in sessions.
        String token = HexFormat.of().formatHex(randomBytes(24));
        sessions.put(token, account);
        JsonObject t = new JsonObject();
        t.addProperty("EncryptedToken", token);
        // PersonID carries the holder's PatientID.
        t.addProperty("PersonID", str(account, "PatientID"));
        t.add("Location", location(accountStore(account)));
        return t;
    }

    /** The account whose token this is; 401 for a missing or unknown one. */
    private JsonObject session(JsonElement token) {
        // Only an object with an EncryptedToken member counts. A bare string token is treated as
        // missing and gives 401.
        String key = token != null && token.isJsonObject() ? str(token.getAsJsonObject(), "EncryptedToken") : null;
        return sessionFor(key);
    }

    /**
     * Shared with itemImage, which sends the token as a query value rather than as a JSON object.
     */
    private JsonObject sessionFor(String key) {
        JsonObject account = key == null ? null : sessions.get(key);
        if (account == null) {
            throw new Fail(401, EXPIRED);
        }
        return account;
    }

    /**
     * Four bytes make a temporary password and 24 make a token.
     */
    private byte[] randomBytes(int n) {
        byte[] b = new byte[n];
        random.nextBytes(b);
        return b;
    }

    // ---- Patients and prescriptions ----

    private JsonElement prescriptionList(JsonElement b) {
        // The whole body is the token object, e.g. {"EncryptedToken": "..."}, not an object
        // holding SecurityToken.
        JsonObject account = session(b);
        // Only prescriptions at the account's current store are listed, for the holder and every
        // linked patient.
        String storeId = str(account, "NewTechLocationID");
        JsonArray list = new JsonArray();
        for (JsonObject patient : accountPatients(account)) {
            JsonArray available = new JsonArray();
            JsonArray requested = new JsonArray();
            for (JsonObject rx : storeRx(patient, storeId)) {
                // A prescription counts as requested once its RxID is in RequestedRxIDs. Nothing
                // removes it from there, so it stays in the requested list.
                boolean wasRequested = isRequested(account, rx);
                (wasRequested ? requested : available).add(rx(patient, rx, wasRequested));
            }
            // Every patient on the account gets an entry, even one with no prescriptions at this
            // store, whose two arrays are then empty.
            JsonObject p = new JsonObject();
            p.addProperty("PatientID", str(patient, "PatientID"));
            p.addProperty("FirstName", str(patient, "FirstName"));
            p.addProperty("LastName", str(patient, "LastName"));
            p.add("AvailableForRefillPrescriptions", available);
            p.add("PreviouslyRequestedPrescriptions", requested);
            list.add(p);
        }
        JsonObject reply = new JsonObject();
        reply.add("Patients", list);
        reply.add("Location", location(accountStore(account)));
        return reply;
    }

    /** The prescription as the app reads it. Status: 1 refillable, 2 refill requested, 3 no refills left. */
    private static JsonObject rx(JsonObject patient, JsonObject rx, boolean requested) {
        // RefillsRemaining, PickupTimeMinutes and DaysSupply must be present as numbers in the
        // data file, because getAsInt is called on them.
        int refills = rx.get("RefillsRemaining").getAsInt();
        JsonObject o = new JsonObject();
        // PatientRecordNumber and PioneerPersonID both carry the PatientID.
        o.addProperty("PatientRecordNumber", str(patient, "PatientID"));
        o.addProperty("RequestStatus", requested ? "Requested" : "");
        // Day strings become noon-UTC /Date/ values; a missing day is left out of the reply.
        o.addProperty("Expiration", wcfDay(str(rx, "Expiration")));
        // A requested prescription's own StatusText is replaced, so the data file's text shows
        // only while a prescription is refillable or out of refills.
        o.addProperty("StatusText", requested ? "Refill requested" : str(rx, "StatusText"));
        o.addProperty("LastFilled", wcfDay(str(rx, "LastFilled")));
        o.addProperty("PioneerPersonID", str(patient, "PatientID"));
        o.addProperty("PatientName", str(patient, "FirstName") + " " + str(patient, "LastName"));
        // A request wins over the refill count: with RefillsRemaining 0 and a pending request,
        // Status is 2, not 3.
        o.addProperty("Status", requested ? 2 : refills > 0 ? 1 : 3);
        o.addProperty("PickupTimeMinutes", rx.get("PickupTimeMinutes").getAsInt());
        o.addProperty("RxID", str(rx, "RxID"));
        o.addProperty("RefillsRemaining", refills);
        o.addProperty("DrugName", str(rx, "DrugName"));
        o.addProperty("DaysSupply", rx.get("DaysSupply").getAsInt());
        o.addProperty("RxNumber", str(rx, "RxNumber"));
        o.addProperty("Directions", str(rx, "Directions"));
        o.addProperty("NDC", str(rx, "NDC"));
        o.addProperty("ItemImprintDescription", str(rx, "ItemImprintDescription"));
        o.addProperty("ItemImprintSide1", str(rx, "ItemImprintSide1"));
        o.addProperty("ItemImprintSide2", str(rx, "ItemImprintSide2"));
        return o;
    }

    private JsonElement addPatient(JsonElement b) {
        JsonObject body = b.getAsJsonObject();
        JsonObject account = session(body.get("SecurityToken"));
        // A null storeId lets the Rx number be at any store, unlike sign-up and store changes.
        JsonObject patient = findPatient(need(body, "LastName", "the patient's last name"),
                need(body, "RxNumber", "an Rx number"), date(body, "DateOfBirth", "the patient's date of birth"), null);
        if (patient == null) {
            throw new Fail(404, "No patient matches that information.");
        }
        String id = str(patient, "PatientID");
        if (id.equals(str(account, "PatientID")) || linked(account).contains(new JsonPrimitive(id))) {
            throw new Fail(409, "That patient is already on your account.");
        }
        // Only this account is checked, so the same patient may also be linked to other accounts
        // or hold an account of their own.
        linked(account).add(id);
        JsonObject reply = new JsonObject();
        reply.addProperty("PatientID", id);
        return reply;
    }

    private JsonElement deletePatient(JsonElement b) {
        JsonObject body = b.getAsJsonObject();
        JsonObject account = session(body.get("SecurityToken"));
        String id = need(body, "PatientID", "a patient");
        // The holder gets 400 before the linked list is searched.
        if (id.equals(str(account, "PatientID"))) {
            throw new Fail(400, "The account holder can't be removed.");
        }
        // remove returns false when no equal element exists, which is the 404 case. Refill marks
        // for that patient's prescriptions stay in RequestedRxIDs.
        if (!linked(account).remove(new JsonPrimitive(id))) {
            throw new Fail(404, "That patient is not on your account.");
        }
        // An empty object is the success reply.
        return new JsonObject();
    }

    private JsonElement profile(JsonElement b) {
        JsonObject body = b.getAsJsonObject();
        JsonObject account = session(body.get("SecurityToken"));
        String id = need(body, "PatientID", "a patient");
        JsonObject patient = null;
        // Only the holder and linked patients can be read; any other PatientID gets 404, even one
        // present in the data file.
        for (JsonObject p : accountPatients(account)) {
            if (str(p, "PatientID").equals(id)) {
                patient = p;
            }
        }
        if (patient == null) {
            throw new Fail(404, "That patient is not on your account.");
        }
        JsonArray meds = new JsonArray();
        // Lists the patient's prescriptions at every store, unlike the refill and reminder lists,
        // which keep to the account's store.
        for (JsonElement e : patient.getAsJsonArray("Prescriptions")) {
            JsonObject m = new JsonObject();
            m.addProperty("DrugName", str(e.getAsJsonObject(), "DrugName"));
            m.addProperty("Directions", str(e.getAsJsonObject(), "Directions"));
            meds.add(m);
        }
        JsonObject insurance = new JsonObject();
        JsonObject recorded = patient.has("Insurance") ? patient.getAsJsonObject("Insurance") : new JsonObject();
        // Each insurance field is always present, as "" when the patient has no Insurance object
        // or it lacks that key.
        for (String key : new String[] {"PlanName", "MemberID", "GroupNumber"}) {
            String v = str(recorded, key);
            insurance.addProperty(key, v == null ? "" : v);
        }
        JsonObject profile = new JsonObject();
        profile.add("Prescriptions", meds);
        profile.add("Insurance", insurance);
        // Deep copies keep the reply from sharing the stored arrays.
        profile.add("Allergens", patient.has("Allergens") ? patient.get("Allergens").deepCopy() : new JsonArray());
        profile.add("Prescribers", patient.has("Prescribers") ? patient.get("Prescribers").deepCopy() : new JsonArray());
        JsonObject reply = new JsonObject();
        reply.add("Profile", profile);
        return reply;
    }

    private JsonElement reminderMeds(JsonElement b) {
        // As with PatientPrescriptions, the body is the token object itself.
        JsonObject account = session(b);
        String storeId = str(account, "NewTechLocationID");
        JsonArray list = new JsonArray();
        for (JsonObject patient : accountPatients(account)) {
            JsonArray meds = new JsonArray();
            // Limited to the account's store. A key the prescription lacks is left out of that
            // entry.
            for (JsonObject rx : storeRx(patient, storeId)) {
                JsonObject m = new JsonObject();
                for (String key : new String[] {"DrugName", "Directions", "RxID", "NDC"}) {
                    m.addProperty(key, str(rx, key));
                }
                meds.add(m);
            }
            JsonObject c = new JsonObject();
            c.addProperty("PatientName", str(patient, "FirstName") + " " + str(patient, "LastName"));
            c.add("Medications", meds);
            list.add(c);
        }
        JsonObject reply = new JsonObject();
        reply.add("ReminderMeds", list);
        return reply;
    }

    // ---- Refills ----

    private JsonElement pickupOptions(JsonElement b) {
        JsonObject body = b.getAsJsonObject();
        JsonObject account = session(body.get("SecurityToken"));
        // requestedRx checks the chosen prescriptions first, so a bad choice is refused before any
        // delivery data is read.
        List<JsonObject> rxs = requestedRx(account, body.get("RequestedRefills"));
        JsonObject store = accountStore(account);
        JsonObject holder = patient(str(account, "PatientID"));
        String phone = str(account, "PhoneNumber");
        JsonObject reply = new JsonObject();
        reply.addProperty("IsDeliveryAvailable", store.get("HomeDeliveryAvailable").getAsBoolean());
        // Now plus the longest PickupTimeMinutes of the chosen prescriptions, e.g. 30 and 90
        // minutes give now plus 5,400,000 ms, written as /Date(ms)/.
        reply.addProperty("PickupTimeUtc", wcf(System.currentTimeMillis() + longestPickupMs(rxs)));
        // The delivery address always comes from the holder, even when the chosen prescriptions
        // belong to a linked patient.
        reply.addProperty("DeliveryAddressLine1", str(holder, "AddressLine1"));
        reply.addProperty("DeliveryCity", str(holder, "City"));
        reply.addProperty("DeliveryStateCode", str(holder, "StateCode"));
        reply.addProperty("DeliveryZipCode", str(holder, "ZipCode"));
        // The account's phone is used when it has one; a missing or blank one falls back to the
        // holder patient's phone.
        reply.addProperty("DeliveryPhoneNumber", phone == null || phone.isBlank() ? str(holder, "PhoneNumber") : phone);
        reply.addProperty("DeliveryDisclaimer", str(store, "RefillDisclaimerDelivery"));
        return reply;
    }

    private JsonElement refill(JsonElement b) {
        JsonObject body = b.getAsJsonObject();
        JsonObject account = session(body.get("SecurityToken"));
        // The same checks as PickupOptions, but here the prescriptions come under Prescriptions
        // rather than RequestedRefills.
        List<JsonObject> rxs = requestedRx(account, body.get("Prescriptions"));
        // A sent pickup time is used only when it is later than the earliest possible one, e.g. a
        // time 10 minutes ahead with a 30-minute prescription gives now plus 30 minutes.
        Long given = body.has("PickupTimeGiven") ? date(body, "PickupTimeGiven", "a pickup time") : null;
        long pickup = System.currentTimeMillis() + longestPickupMs(rxs);
        if (given != null && given > pickup) {
            pickup = given;
        }
        List<String> numbers = new ArrayList<>();
        for (JsonObject rx : rxs) {
            numbers.add(str(rx, "RxNumber"));
            // Each RxID is marked once, so resending it (allowed where the store takes recently
            // filled refills) adds no duplicate.
            if (!isRequested(account, rx)) {
                account.getAsJsonArray("RequestedRxIDs").add(str(rx, "RxID"));
            }
        }
        // Pickup is assumed when IsPickup is absent; only false means delivery.
        boolean isPickup = !body.has("IsPickup") || body.get("IsPickup").getAsBoolean();
        // The request is printed only; no prescription's refill count changes.
        System.out.println("[pharmacy stand-in] Refill request from " + str(account, "LogonName") + " at store "
                + str(account, "NewTechLocationID") + ": Rx " + String.join(", ", numbers)
                + (isPickup ? ", pickup" : ", delivery") + " at " + Instant.ofEpochMilli(pickup)
                + ", phone " + str(body, "PhoneNumber") + ", comments \"" + str(body, "Comments") + "\""
                + ", device " + str(body, "DeviceID") + (body.has("IsTestMode") && body.get("IsTestMode").getAsBoolean()
                ? " (test mode)" : ""));
        JsonObject reply = new JsonObject();
        reply.addProperty("PickupTime", wcf(pickup));
        return reply;
    }

    /** The account's prescriptions (at its store) that the sent rx array names by RxID. */
    private List<JsonObject> requestedRx(JsonObject account, JsonElement sent) {
        if (sent == null || !sent.isJsonArray() || sent.getAsJsonArray().isEmpty()) {
            throw new Fail(400, "Please choose at least one prescription.");
        }
        // When the store doesn't allow recently filled refills, a prescription already in
        // RequestedRxIDs gets 409; otherwise it may be sent again.
        boolean allowRepeat = accountStore(account).get("RxLocalRefillsAllowRecentlyFilled").getAsBoolean();
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement e : sent.getAsJsonArray()) {
            // Each sent element must be an object, and only its RxID is read.
            String rxId = str(e.getAsJsonObject(), "RxID");
            JsonObject rx = null;
            // Searches the holder and linked patients at the account's store, so an RxID at
            // another store or of someone else's patient gets 400. Duplicates in the sent list are
            // all kept.
            for (JsonObject patient : accountPatients(account)) {
                for (JsonObject r : storeRx(patient, str(account, "NewTechLocationID"))) {
                    if (str(r, "RxID").equals(rxId)) {
                        rx = r;
                    }
                }
            }
            if (rx == null) {
                throw new Fail(400, "A chosen prescription is not on your account at this store.");
            }
            if (!allowRepeat && isRequested(account, rx)) {
                throw new Fail(409, "Rx " + str(rx, "RxNumber") + " was already sent for refill. This store can't take it again yet.");
            }
            found.add(rx);
        }
        return found;
    }

    private static long longestPickupMs(List<JsonObject> rxs) {
        // Starts at 0, so an empty list or all-zero minutes give no delay. The long multiplier
        // keeps the product from overflowing int, e.g. 90 gives 5,400,000.
        int minutes = 0;
        for (JsonObject rx : rxs) {
            minutes = Math.max(minutes, rx.get("PickupTimeMinutes").getAsInt());
        }
        return minutes * 60_000L;
    }

    /** The patient's prescriptions at that store. */
    private static List<JsonObject> storeRx(JsonObject patient, String storeId) {
        List<JsonObject> found = new ArrayList<>();
        // Store ids compare as strings, so "7" and "07" are different stores.
        for (JsonElement e : patient.getAsJsonArray("Prescriptions")) {
            if (str(e.getAsJsonObject(), "NewTechLocationID").equals(storeId)) {
                found.add(e.getAsJsonObject());
            }
        }
        return found;
    }

    private static boolean isRequested(JsonObject account, JsonObject rx) {
        // contains compares the JsonPrimitive including its type, so RxID values in the data file
        // must be strings to match the strings that refill adds.
        return account.getAsJsonArray("RequestedRxIDs").contains(rx.get("RxID"));
    }

    // ---- Item image ----

    private byte[] itemImage(Map<String, String> q) throws IOException {
        // The token comes as the securityToken query value. Only its existence is checked, and the
        // account is not used.
        sessionFor(q.get("securityToken"));
        String ndc = q.get("ndc");
        if (ndc == null || ndc.isBlank()) {
            throw new Fail(400, "Please name the item by its NDC.");
        }
        int width;
        int height;
        try {
            // Both sizes must be whole numbers; a missing one parses "" and gets the same 400.
            width = Integer.parseInt(q.getOrDefault("width", ""));
            height = Integer.parseInt(q.getOrDefault("height", ""));
        } catch (NumberFormatException e) {
            throw new Fail(400, "Please give the image width and height in pixels.");
        }
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, width, height);
        // The colours depend only on the trimmed NDC's String hash, so one NDC always draws the
        // same pill. The low 12 bits pick the left hue and the next 12 the right, as fractions of
        // 4096; e.g. hash 6144 gives hues 2048/4096 = 0.5 and 1/4096.
        int hash = ndc.trim().hashCode();
        Color left = Color.getHSBColor((hash & 0xfff) / 4096f, 0.55f, 0.85f);
        Color right = Color.getHSBColor(((hash >>> 12) & 0xfff) / 4096f, 0.35f, 0.95f);
        // The pill is 70% of the width, at most 45% of the height and never taller than half its
        // own length, and it is centred; e.g. 200x100 gives 140x45 at (30, 27.5).
        double pw = width * 0.7;
        double ph = Math.min(height * 0.45, pw / 2);
        double x = (width - pw) / 2;
        double y = (height - ph) / 2;
        // Arcs as large as the height make both ends full half-circles.
        RoundRectangle2D pill = new RoundRectangle2D.Double(x, y, pw, ph, ph, ph);
        g.setColor(left);
        g.fill(pill);
        // Clipping to the right half repaints only that half in the second colour, giving the
        // two-tone capsule.
        g.setClip(new Rectangle2D.Double(width / 2.0, 0, width, height));
        g.setColor(right);
        g.fill(pill);
        g.setClip(null);
        g.setColor(left.darker());
        // The outline is 1/30 of the pill height but at least 1 pixel, e.g. 1.5 for a height of
        // 45.
        g.setStroke(new BasicStroke((float) Math.max(1, ph / 30)));
        g.draw(pill);
        // The seam is drawn at the image centre, where the clip split the colours.
        g.draw(new Line2D.Double(width / 2.0, y, width / 2.0, y + ph));
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    // ---- Data look-ups ----

    private JsonObject accountByName(String username) {
        for (JsonElement e : accounts) {
            // Only the given name is trimmed; stored names are compared as they are, ignoring
            // case.
            if (str(e.getAsJsonObject(), "LogonName").equalsIgnoreCase(username.trim())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject holderAccount(JsonObject patient) {
        for (JsonElement e : accounts) {
            // Matches only an account's own PatientID, never its linked patients.
            if (str(e.getAsJsonObject(), "PatientID").equals(str(patient, "PatientID"))) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private JsonObject accountStore(JsonObject account) {
        // Looked up anew on each call, so a ChangeUserLocation shows at once in every later reply.
        return store(str(account, "NewTechLocationID"));
    }

    private static JsonArray linked(JsonObject account) {
        return account.getAsJsonArray("LinkedPatientIDs");
    }

    /** The account holder first, then the linked patients. */
    private List<JsonObject> accountPatients(JsonObject account) {
        List<JsonObject> list = new ArrayList<>();
        list.add(patient(str(account, "PatientID")));
        for (JsonElement id : linked(account)) {
            // Linked ids must name patients in the data file; patient throws
            // IllegalArgumentException for an unknown one, which handle answers with 500.
            list.add(patient(id.getAsString()));
        }
        return list;
    }

    private JsonObject patient(String id) {
        for (JsonElement e : patients) {
            if (str(e.getAsJsonObject(), "PatientID").equals(id)) {
                return e.getAsJsonObject();
            }
        }
        // An unknown id is treated as a server error rather than a Fail, so handle answers it with
        // 500.
        throw new IllegalArgumentException("no patient " + id + " in the data file");
    }

    /** A patient by last name, birth date and an Rx number, at one store or (storeId null) any. */
    private JsonObject findPatient(String lastName, String rxNumber, long birth, String storeId) {
        // Returns the first match in file order, so two patients sharing last name, birth day and
        // Rx number resolve to the earlier one.
        for (JsonElement e : patients) {
            if (matches(e.getAsJsonObject(), lastName, rxNumber, birth, storeId)) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    private static boolean matches(JsonObject patient, String lastName, String rxNumber, long birth, String storeId) {
        // The last name ignores case and the given name's surrounding spaces, and the birth date
        // is compared by calendar day, not by instant.
        if (!str(patient, "LastName").equalsIgnoreCase(lastName.trim()) || !sameDay(birth, str(patient, "DateOfBirth"))) {
            return false;
        }
        for (JsonElement e : patient.getAsJsonArray("Prescriptions")) {
            JsonObject rx = e.getAsJsonObject();
            // The Rx number must equal the trimmed given one exactly; with storeId set, that
            // prescription must also be at that store.
            if (str(rx, "RxNumber").equals(rxNumber.trim())
                    && (storeId == null || str(rx, "NewTechLocationID").equals(storeId))) {
                return true;
            }
        }
        return false;
    }

    /** The instant falls on that calendar day in UTC or in this machine's zone. */
    private static boolean sameDay(long instant, String day) {
        // A local-midnight birth date sent from a zone east of UTC falls on the previous day in
        // UTC, so the second test lets it match when this machine shares that zone.
        LocalDate d = LocalDate.parse(day);
        Instant i = Instant.ofEpochMilli(instant);
        return d.equals(LocalDate.ofInstant(i, ZoneOffset.UTC)) || d.equals(LocalDate.ofInstant(i, ZoneId.systemDefault()));
    }

    // ---- Small helpers ----

    private static String str(JsonObject o, String key) {
        // Missing and JSON null both give null, and a number or boolean gives its text. An object
        // makes getAsString throw UnsupportedOperationException, which handle answers with 400.
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static String need(JsonObject o, String key, String what) {
        String v = str(o, key);
        // Blank counts as missing. The value is returned untrimmed, so callers trim where spaces
        // matter.
        if (v == null || v.isBlank()) {
            throw new Fail(400, "Please enter " + what + ".");
        }
        return v;
    }

    private static long date(JsonObject o, String key, String what) {
        // Only the /Date(ms)/ text is accepted, and its offset is dropped. A plain date string
        // such as an ISO day gets 400, and digits too long for a long give NumberFormatException,
        // which is also 400.
        Matcher m = WCF_DATE.matcher(need(o, key, what).trim());
        if (!m.matches()) {
            throw new Fail(400, "Please enter " + what + " as a date.");
        }
        return Long.parseLong(m.group(1));
    }

    private static String wcf(long ms) {
        // Writes milliseconds with no offset, a form that WCF_DATE also reads back.
        return "/Date(" + ms + ")/";
    }

    /** A yyyy-MM-dd day as noon UTC, so it shows as that day in any American time zone. */
    private static String wcfDay(String day) {
        // The day must be ISO yyyy-MM-dd; any other form makes LocalDate.parse throw, and handle
        // answers that with 500.
        return day == null ? null : wcf(LocalDate.parse(day).atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli());
    }
}
