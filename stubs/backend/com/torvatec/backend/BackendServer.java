/*
 * Stand-in for the app's backend (test use only): a small HTTP server on the loopback address that
 * answers the routes the app's Retrofit interfaces (datalayer/rest/service) and the token library
 * (sma) call, doing the work from the data files in data/ (see BackendData). Start it with
 * BackendServer.start(port) (stop() ends it) or from main: BackendServer [port] [data folder].
 */
package com.torvatec.backend;

import com.torvatec.backend.Accounts.Grant;
import com.torvatec.backend.BackendData.Evse;
import com.torvatec.backend.BackendData.PromoCode;
import com.torvatec.backend.BackendData.Station;
import com.torvatec.backend.BackendData.Tariff;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class BackendServer {

    public static final int DEFAULT_PORT = 18089;

    private static final DateTimeFormatter HTTP_DATE =
            DateTimeFormatter.ofPattern("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US).withZone(ZoneOffset.UTC);

    /** An answer other than success: an API status code and message (and attempts left, for a login). */
    static final class ApiError extends Exception {
        private static final long serialVersionUID = 1L;
        final int status;
        final Integer attemptsLeft;

        ApiError(int status, String message) {
            this(status, message, null);
        }

        ApiError(int status, String message, Integer attemptsLeft) {
            super(message);
            this.status = status;
            this.attemptsLeft = attemptsLeft;
        }
    }

    private final BackendData data;
    private final Accounts accounts;
    private final Charging charging;
    private final byte[] stationDatabase;
    private final String stationDatabaseDate;
    private final ServerSocket listener;
    private final ExecutorService workers = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "backend-worker");
        thread.setDaemon(true);
        return thread;
    });
    private volatile boolean running = true;

    private BackendServer(int port, Path dataDir) throws IOException {
        data = BackendData.load(dataDir);
        accounts = new Accounts(data);
        charging = new Charging(data);
        stationDatabase = StationDatabase.build(data);
        long modified = Math.max(Files.getLastModifiedTime(dataDir.resolve("stations.json")).toMillis(),
                Files.getLastModifiedTime(dataDir.resolve("settings.json")).toMillis());
        stationDatabaseDate = HTTP_DATE.format(Instant.ofEpochMilli(modified));
        listener = new ServerSocket();
        listener.setReuseAddress(true);
        listener.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    /** Starts a server on the loopback address with the data files beside this class. */
    public static BackendServer start(int port) throws IOException {
        return start(port, BackendData.defaultDir());
    }

    /** Starts a server on the loopback address with the data files of the given folder. */
    public static BackendServer start(int port, Path dataDir) throws IOException {
        BackendServer backend = new BackendServer(port, dataDir);
        new Thread(backend::accept, "backend-" + backend.getPort()).start();
        return backend;
    }

    public int getPort() {
        return listener.getLocalPort();
    }

    public void stop() {
        running = false;
        try {
            listener.close();
        } catch (IOException e) {
            // closing anyway
        }
        workers.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        BackendServer backend = args.length > 1 ? start(port, Paths.get(args[1])) : start(port);
        System.out.println("Backend stand-in listening on http://127.0.0.1:" + backend.getPort()
                + " (data: " + backend.data.dir + ")");
    }

    // ------------------------------------------------------------------ HTTP/1.1, one request per connection

    /**
     * One request and its answer. Header names are written exactly as set (the app looks up
     * "Last-Modified" case-sensitively), so this is done here rather than with the JDK's server.
     */
    static final class Exchange {
        String method;
        String target;
        String path;
        String query;
        final Map<String, String> headers = new HashMap<>();
        byte[] body = new byte[0];
        int status = 200;
        final Map<String, String> responseHeaders = new LinkedHashMap<>();
        byte[] responseBody = new byte[0];

        String header(String name) {
            return headers.get(name.toLowerCase(Locale.ROOT));
        }
    }

    private void accept() {
        while (running) {
            try {
                Socket socket = listener.accept();
                workers.execute(() -> serve(socket));
            } catch (IOException | RuntimeException e) {
                if (running) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void serve(Socket socket) {
        try (Socket s = socket) {
            s.setSoTimeout(15000);
            InputStream in = new BufferedInputStream(s.getInputStream());
            OutputStream out = new BufferedOutputStream(s.getOutputStream());
            Exchange ex = new Exchange();
            String[] requestLine = readLine(in).split(" ");
            if (requestLine.length < 2) {
                return;
            }
            ex.method = requestLine[0];
            ex.target = requestLine[1];
            int q = ex.target.indexOf('?');
            ex.path = q < 0 ? ex.target : ex.target.substring(0, q);
            ex.query = q < 0 ? null : ex.target.substring(q + 1);
            for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
                int colon = line.indexOf(':');
                if (colon > 0) {
                    ex.headers.put(line.substring(0, colon).trim().toLowerCase(Locale.ROOT), line.substring(colon + 1).trim());
                }
            }
            if ("100-continue".equalsIgnoreCase(ex.header("Expect"))) {
                out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
            }
            if (ex.header("Content-Length") != null) {
                ex.body = readFully(in, Integer.parseInt(ex.header("Content-Length")));
            }
            handle(ex);
            StringBuilder head = new StringBuilder("HTTP/1.1 ").append(ex.status).append(' ')
                    .append(REASONS.getOrDefault(ex.status, "Status")).append("\r\n");
            ex.responseHeaders.put("Content-Length", String.valueOf(ex.responseBody.length));
            ex.responseHeaders.put("Connection", "close");
            for (Map.Entry<String, String> header : ex.responseHeaders.entrySet()) {
                head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
            }
            out.write(head.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
            if (!"HEAD".equals(ex.method)) {
                out.write(ex.responseBody);
            }
            out.flush();
        } catch (IOException | RuntimeException e) {
            System.out.println("backend: connection failed: " + e);
        }
    }

    private static final Map<Integer, String> REASONS = new HashMap<>();

    static {
        REASONS.put(200, "OK");
        REASONS.put(400, "Bad Request");
        REASONS.put(401, "Unauthorized");
        REASONS.put(404, "Not Found");
        REASONS.put(405, "Method Not Allowed");
        REASONS.put(409, "Conflict");
        REASONS.put(410, "Gone");
        REASONS.put(500, "Internal Server Error");
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int b = in.read(); b != -1 && b != '\n'; b = in.read()) {
            if (b != '\r') {
                line.write(b);
            }
        }
        return new String(line.toByteArray(), StandardCharsets.ISO_8859_1);
    }

    private static byte[] readFully(InputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        for (int read = 0; read < length; ) {
            int n = in.read(bytes, read, length - read);
            if (n == -1) {
                throw new IOException("Request body ended early");
            }
            read += n;
        }
        return bytes;
    }

    // ------------------------------------------------------------------ dispatch

    private void handle(Exchange ex) {
        String path = ex.path;
        try {
            Map<String, List<String>> params = parse(ex.query);
            if ("POST".equals(ex.method)) {
                // form values are ASCII after URL encoding
                params.putAll(parse(new String(ex.body, StandardCharsets.ISO_8859_1)));
            }
            route(ex, ex.method, path.length() > 1 && path.endsWith("/") ? path.substring(0, path.length() - 1) : path,
                    params);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            json(ex, 500, status(500, "Internal error: " + e));
        }
        System.out.println("backend: " + ex.method + " " + ex.target + " -> " + ex.status);
    }

    private int route(Exchange ex, String method, String path, Map<String, List<String>> p) throws IOException {
        boolean get = "GET".equals(method);
        boolean post = "POST".equals(method);
        switch (path) {
            case "/v1/loginEVCO":
                return post ? loginEvco(ex, p) : notAllowed(ex);
            case "/webapi/oauth/token":
                return post ? oauthToken(ex, p) : notAllowed(ex);
            case "/webapi/oauth/revoke":
                return post ? revoke(ex, p) : notAllowed(ex);
            case "/register/webservices/resetPassword":
                return post ? resetPassword(ex, p) : notAllowed(ex);
            case "/v1/charging/start":
                return post ? startCharging(ex, p) : notAllowed(ex);
            case "/v1/charging/stop":
                return post ? stopCharging(ex, p) : notAllowed(ex);
            case "/v1/chargingDataRecords":
                return get ? records(ex) : notAllowed(ex);
            case "/v1/promoCode":
                return post ? promoCode(ex, p) : notAllowed(ex);
            case "/v1/pois":
                return get ? pois(ex, p) : notAllowed(ex);
            case "/v1/cafChart":
                return get ? cafChart(ex, p) : notAllowed(ex);
            case "/v1/migrationStatus":
                return get ? json(ex, 200, map("value", data.settings.migrationStatus)) : notAllowed(ex);
            case "/maps/api/directions/json":
                return get ? directions(ex, p) : notAllowed(ex);
            default:
                if (path.equals("/db/" + data.settings.dbName)) {
                    return get || "HEAD".equals(method) ? stationDatabase(ex) : notAllowed(ex);
                }
                return json(ex, 404, status(404, "No route " + path));
        }
    }

    // ------------------------------------------------------------------ accounts and tokens

    /**
     * The app's login (username, password) and, on the same address, the token library's refresh
     * (refresh_token) and revoke (token) as the app sets them up. Login answers are always HTTP 200.
     */
    private int loginEvco(Exchange ex, Map<String, List<String>> p) {
        if (first(p, "refresh_token") != null) {
            Grant grant = accounts.refresh(first(p, "refresh_token"));
            if (grant == null) {
                Map<String, Object> body = map("status", status(401, "Invalid refresh token"));
                body.put("error", "invalid_grant");
                body.put("error_description", "Invalid refresh token");
                return json(ex, 401, body);
            }
            Map<String, Object> body = tokens(grant);
            body.put("status", status(200, "OK"));
            return json(ex, 200, body);
        }
        if (first(p, "token") != null && first(p, "username") == null) {
            return revoke(ex, p);
        }
        String username = first(p, "username");
        String password = first(p, "password");
        if (username == null || password == null) {
            return json(ex, 200, map("status", status(400, "username and password are required")));
        }
        try {
            Map<String, Object> body = tokens(accounts.login(username, password));
            body.put("status", status(200, "OK"));
            return json(ex, 200, body);
        } catch (ApiError e) {
            Map<String, Object> body = map("status", status(e.status, e.getMessage()));
            if (e.attemptsLeft != null) {
                body.put("remaining_login_attempts", e.attemptsLeft);
            }
            return json(ex, 200, body);
        }
    }

    /** OAuth 2 token endpoint of the token library: password and refresh_token grants. */
    private int oauthToken(Exchange ex, Map<String, List<String>> p) {
        List<String> grantTypes = p.containsKey("grant_type") ? p.get("grant_type") : Collections.<String>emptyList();
        if (grantTypes.contains("refresh_token")) {
            Grant grant = accounts.refresh(first(p, "refresh_token"));
            return grant == null ? oauthError(ex, 400, "invalid_grant", "Invalid refresh token")
                    : json(ex, 200, tokens(grant));
        }
        if (grantTypes.contains("password")) {
            if (first(p, "username") == null || first(p, "password") == null) {
                return oauthError(ex, 400, "invalid_request", "username and password are required");
            }
            try {
                return json(ex, 200, tokens(accounts.login(first(p, "username"), first(p, "password"))));
            } catch (ApiError e) {
                String description = e.attemptsLeft == null ? e.getMessage()
                        : e.getMessage() + " Attempts left: " + e.attemptsLeft;
                return oauthError(ex, 400, "invalid_grant", description);
            }
        }
        return oauthError(ex, 400, "unsupported_grant_type", "Supported: password, refresh_token");
    }

    /** Revokes an access or refresh token (and its pair). An unknown token needs no revoking: 200. */
    private int revoke(Exchange ex, Map<String, List<String>> p) {
        String token = first(p, "token");
        if (token == null) {
            return oauthError(ex, 400, "invalid_request", "token is required");
        }
        accounts.revoke(token);
        return json(ex, 200, map("revoked", true));
    }

    /** The token library's password reset: a mail of an account is answered 200, any other 401. */
    private int resetPassword(Exchange ex, Map<String, List<String>> p) {
        return accounts.hasMail(first(p, "mail")) ? json(ex, 200, map("mailcontext", first(p, "mailcontext")))
                : json(ex, 401, status(401, "Unknown mail"));
    }

    private Map<String, Object> tokens(Grant grant) {
        Map<String, Object> body = map("access_token", grant.accessToken);
        body.put("token_type", "Bearer");
        body.put("expires_in", accounts.tokenLifetimeSeconds());
        body.put("refresh_token", grant.refreshToken);
        return body;
    }

    private int oauthError(Exchange ex, int httpStatus, String error, String description) {
        Map<String, Object> body = map("error", error);
        body.put("error_description", description);
        return json(ex, httpStatus, body);
    }

    /** The grant of the request's Authorization header (bare token or "Bearer token"), else null. */
    private Grant grant(Exchange ex) {
        String header = ex.header("Authorization");
        if (header == null || header.trim().isEmpty()) {
            return null;
        }
        String token = header.trim();
        if (token.regionMatches(true, 0, "Bearer ", 0, 7)) {
            token = token.substring(7).trim();
        }
        return accounts.authorize(token);
    }

    /** The grant of a valid, unexpired token, or null after answering 401. */
    private Grant requireGrant(Exchange ex) {
        Grant grant = grant(ex);
        if (grant == null || grant.expired()) {
            json(ex, 401, status(401, grant == null ? "Missing, unknown or revoked token" : "Token expired"));
            return null;
        }
        return grant;
    }

    // ------------------------------------------------------------------ charging

    private int startCharging(Exchange ex, Map<String, List<String>> p) {
        Grant grant = requireGrant(ex);
        if (grant == null) {
            return 401;
        }
        try {
            Charging.Session session = charging.start(grant.account, first(p, "evse_id"));
            Map<String, Object> body = status(200, "OK");
            body.put("data", map("session_id", session.id));
            return json(ex, 200, body);
        } catch (ApiError e) {
            return json(ex, 200, status(e.status, e.getMessage()));
        }
    }

    private int stopCharging(Exchange ex, Map<String, List<String>> p) {
        Grant grant = requireGrant(ex);
        if (grant == null) {
            return 401;
        }
        try {
            Charging.Record record = charging.stop(grant.account, first(p, "evse_id"), first(p, "session_id"));
            Map<String, Object> body = status(200, "OK");
            body.put("data", map("session_id", record.sessionId));
            return json(ex, 200, body);
        } catch (ApiError e) {
            return json(ex, 200, status(e.status, e.getMessage()));
        }
    }

    private int records(Exchange ex) {
        Grant grant = requireGrant(ex);
        if (grant == null) {
            return 401;
        }
        Map<String, Object> body = status(200, "OK");
        body.put("data", map("cdrs", charging.records(grant.account)));
        return json(ex, 200, body);
    }

    /** Redeems a promo code for the caller's account (a caller without a token counts as one). */
    private int promoCode(Exchange ex, Map<String, List<String>> p) {
        Grant grant = null;
        if (ex.header("Authorization") != null) {
            grant = requireGrant(ex);
            if (grant == null) {
                return 401;
            }
        }
        try {
            PromoCode promo = accounts.redeem(grant == null ? null : grant.account, first(p, "promo_code"));
            Map<String, Object> body = status(200, "OK");
            Map<String, Object> applied = map("promo_code", promo.code);
            applied.put("credit", promo.credit);
            applied.put("currency", promo.currency);
            body.put("data", applied);
            return json(ex, 200, body);
        } catch (ApiError e) {
            return json(ex, e.status, status(e.status, e.getMessage()));
        }
    }

    // ------------------------------------------------------------------ stations

    /** Live data of the asked stations; prices only for a logged-in caller. */
    private int pois(Exchange ex, Map<String, List<String>> p) {
        Grant grant = null;
        if (ex.header("Authorization") != null) {
            grant = grant(ex);
            if (grant == null) {
                return json(ex, 401, status(401, "Missing, unknown or revoked token"));
            }
            if (grant.expired()) {
                return json(ex, 200, status(521, "Token expired"));
            }
        }
        boolean german = String.valueOf(first(p, "language")).toLowerCase(Locale.ROOT).startsWith("de");
        List<Map<String, Object>> pois = new ArrayList<>();
        for (String id : String.valueOf(first(p, "poi_ids")).split(",")) {
            Station station = data.station(id.trim());
            if (station != null) {
                pois.add(poi(station, grant != null, german));
            }
        }
        Map<String, Object> body = status(200, "OK");
        Map<String, Object> list = map("count", pois.size());
        list.put("pois", pois);
        body.put("data", list);
        return json(ex, 200, body);
    }

    private Map<String, Object> poi(Station s, boolean withPrices, boolean german) {
        Map<String, int[]> plugs = new LinkedHashMap<>();
        int available = 0;
        for (Evse evse : s.evses) {
            int[] counts = plugs.computeIfAbsent(evse.type, k -> new int[2]);
            counts[0]++;
            if (Charging.AVAILABLE.equals(charging.state(evse))) {
                counts[1]++;
                available++;
            }
        }
        List<Map<String, Object>> connectors = new ArrayList<>();
        for (Map.Entry<String, int[]> plug : plugs.entrySet()) {
            Map<String, Object> connector = map("type", plug.getKey());
            connector.put("total_count", plug.getValue()[0]);
            connector.put("available_count", plug.getValue()[1]);
            connectors.add(connector);
        }
        List<Map<String, Object>> authentication = new ArrayList<>();
        for (String method : s.authenticationMethods) {
            Map<String, Object> entry = map("id", method);
            entry.put("label", "RFID".equals(method) ? (german ? "RFID-Karte" : "RFID card")
                    : "QRCODE".equals(method) ? (german ? "QR-Code" : "QR code") : method);
            authentication.add(entry);
        }
        int total = s.evses.size();
        Map<String, Object> poi = map("poi_id", s.id);
        poi.put("name", s.name);
        poi.put("street", s.street);
        poi.put("postal_code", s.postalCode);
        poi.put("city", s.city);
        poi.put("state", s.state);
        poi.put("country", s.country);
        poi.put("lat", s.lat);
        poi.put("lon", s.lon);
        poi.put("access", s.access);
        poi.put("phone", s.phone);
        poi.put("preferred_partner", s.preferredPartner);
        poi.put("operator", s.operator);
        poi.put("free_charge", s.freeCharge);
        poi.put("open24h", s.open24h);
        poi.put("location_type", s.locationType);
        poi.put("provider", s.provider);
        poi.put("notes", s.notes);
        poi.put("opening_hours", s.openingHours);
        poi.put("total_connectors", total);
        poi.put("available_connectors", available);
        poi.put("website", s.website);
        poi.put("greenE", s.greenEnergy);
        // 0 no data, 1 all available, 2 some available, 3 none available
        poi.put("availability", total == 0 ? 0 : available == total ? 1 : available > 0 ? 2 : 3);
        poi.put("connectors", connectors);
        poi.put("authentication_methods", authentication);
        poi.put("payment_methods", Collections.singletonList(map("payment_method", s.paymentMethod)));
        Tariff tariff = data.tariffs.get(s.tariff);
        if (withPrices && tariff != null) {
            List<Map<String, Object>> details = new ArrayList<>();
            for (Map.Entry<String, Double> price : tariff.prices.entrySet()) {
                Map<String, Object> detail = map("charging_method", price.getKey().toUpperCase(Locale.ROOT));
                detail.put("price", s.freeCharge ? 0.0 : price.getValue());
                detail.put("cn_fee", 0.0);
                details.add(detail);
            }
            Map<String, Object> entry = map("currency", tariff.currency);
            entry.put("unit_for_charging", tariff.unitForCharging);
            entry.put("total_charging_price", 0);
            entry.put("total_cn_fee", 0);
            entry.put("tariff_details", details);
            poi.put("tariffs", Collections.singletonList(entry));
        }
        return poi;
    }

    private int stationDatabase(Exchange ex) {
        ex.responseHeaders.put("Content-Type", "application/octet-stream");
        ex.responseHeaders.put("Last-Modified", stationDatabaseDate);
        ex.responseBody = stationDatabase;
        ex.status = 200;
        return 200;
    }

    /** The forecast chart of the asked stations for one weekday (0 Sunday .. 6 Saturday). */
    private int cafChart(Exchange ex, Map<String, List<String>> p) throws IOException {
        int day;
        int width;
        int height;
        try {
            day = Integer.parseInt(first(p, "day_of_week"));
            width = Integer.parseInt(first(p, "width"));
            height = Integer.parseInt(first(p, "height"));
        } catch (NumberFormatException e) {
            return json(ex, 400, status(400, "day_of_week, width and height must be numbers"));
        }
        if (day < 0 || day > 6 || width < 1 || height < 1 || width > 4096 || height > 4096) {
            return json(ex, 400, status(400, "day_of_week must be 0..6 and the size 1..4096 pixels"));
        }
        List<Station> stations = new ArrayList<>();
        for (String id : p.containsKey("poi_id") ? p.get("poi_id") : Collections.<String>emptyList()) {
            Station station = data.station(id.trim());
            if (station != null) {
                stations.add(station);
            }
        }
        if (stations.isEmpty()) {
            return json(ex, 200, status(404, "No known station among the poi_id values"));
        }
        byte[] png = ForecastChart.png(ForecastChart.occupancy(data, stations, day), width, height);
        Map<String, Object> chart = map("day_of_week", day);
        chart.put("image", Base64.getEncoder().encodeToString(png));
        Map<String, Object> body = status(200, "OK");
        body.put("data", map("chart", chart));
        return json(ex, 200, body);
    }

    // ------------------------------------------------------------------ directions

    /** A straight route between two "latitude,longitude" points, its length and driving time. */
    private int directions(Exchange ex, Map<String, List<String>> p) {
        double[] from = point(first(p, "origin"));
        double[] to = point(first(p, "destination"));
        // Unlike the Google Directions API, which also accepts addresses and place IDs and refuses
        // a request without a valid key, this stub takes only "latitude,longitude" text, ignores
        // the key and any other parameters such as mode or waypoints, and answers INVALID_REQUEST
        // for anything else.
        if (from == null || to == null) {
            Map<String, Object> body = map("status", "INVALID_REQUEST");
            body.put("error_message", "origin and destination must be \"latitude,longitude\"");
            body.put("routes", new ArrayList<>());
            return json(ex, 200, body);
        }
        // Unlike the Google Directions API, which follows real roads and gives steps and addresses
        // for each leg, this stub always returns one straight leg. Its length is the great-circle
        // distance times the configured detour factor, and its time comes from the configured
        // speed.
        double metres = distance(from, to) * data.settings.directionsDetourFactor;
        long seconds = Math.round(metres / (data.settings.directionsSpeedKmh / 3.6));
        boolean german = String.valueOf(first(p, "language")).toLowerCase(Locale.ROOT).startsWith("de");
        Map<String, Object> distance = map("value", Math.round(metres));
        distance.put("text", metres < 1000 ? Math.round(metres) + " m"
                : String.format(german ? Locale.GERMANY : Locale.US, "%.1f km", metres / 1000));
        Map<String, Object> duration = map("value", seconds);
        duration.put("text", durationText(seconds, german));
        Map<String, Object> leg = map("distance", distance);
        leg.put("duration", duration);
        Map<String, Object> route = map("overview_polyline", map("points", encodePolyline(from, to)));
        route.put("legs", Collections.singletonList(leg));
        Map<String, Object> body = map("status", "OK");
        body.put("routes", Collections.singletonList(route));
        return json(ex, 200, body);
    }

    private static double[] point(String text) {
        if (text == null) {
            return null;
        }
        String[] parts = text.split(",");
        try {
            double lat = Double.parseDouble(parts[0].trim());
            double lon = Double.parseDouble(parts[1].trim());
            return parts.length == 2 && Math.abs(lat) <= 90 && Math.abs(lon) <= 180 ? new double[]{lat, lon} : null;
        } catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
            return null;
        }
    }

    /** Great-circle distance in metres. */
    private static double distance(double[] a, double[] b) {
        double dLat = Math.toRadians(b[0] - a[0]);
        double dLon = Math.toRadians(b[1] - a[1]);
        double h = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(a[0])) * Math.cos(Math.toRadians(b[0])) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * 6371009 * Math.asin(Math.min(1, Math.sqrt(h)));
    }

    private static String durationText(long seconds, boolean german) {
        long minutes = Math.max(1, Math.round(seconds / 60.0));
        String mins = german ? minutes % 60 + " Min." : minutes % 60 + (minutes % 60 == 1 ? " min" : " mins");
        if (minutes < 60) {
            return mins;
        }
        long hours = minutes / 60;
        return (german ? hours + " Std. " : hours + (hours == 1 ? " hour " : " hours ")) + mins;
    }

    /** The encoded polyline format: each coordinate x 1e5, as deltas, in 5-bit chunks + 63. */
    static String encodePolyline(double[]... points) {
        StringBuilder out = new StringBuilder();
        long lastLat = 0;
        long lastLon = 0;
        for (double[] point : points) {
            long lat = Math.round(point[0] * 1e5);
            long lon = Math.round(point[1] * 1e5);
            encodeValue(lat - lastLat, out);
            encodeValue(lon - lastLon, out);
            lastLat = lat;
            lastLon = lon;
        }
        return out.toString();
    }

    private static void encodeValue(long value, StringBuilder out) {
        long v = value < 0 ? ~(value << 1) : value << 1;
        while (v >= 0x20) {
            out.append((char) ((0x20 | (v & 0x1f)) + 63));
            v >>= 5;
        }
        out.append((char) (v + 63));
    }

    // ------------------------------------------------------------------ HTTP helpers

    private static int notAllowed(Exchange ex) {
        return json(ex, 405, status(405, "Method not allowed"));
    }

    private static int json(Exchange ex, int httpStatus, Object body) {
        ex.responseHeaders.put("Content-Type", "application/json; charset=utf-8");
        ex.responseBody = BackendData.GSON.toJson(body).getBytes(StandardCharsets.UTF_8);
        ex.status = httpStatus;
        return httpStatus;
    }

    private static Map<String, Object> status(int code, String message) {
        Map<String, Object> status = map("status_code", code);
        status.put("result_message", message);
        return status;
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(key, value);
        return map;
    }

    private static String first(Map<String, List<String>> params, String name) {
        List<String> values = params.get(name);
        return values == null || values.isEmpty() ? null : values.get(0);
    }

    /** name=value pairs joined by '&amp;', URL-decoded; a repeated name keeps all its values. */
    private static Map<String, List<String>> parse(String encoded) {
        Map<String, List<String>> params = new LinkedHashMap<>();
        for (String pair : encoded == null ? new String[0] : encoded.split("&")) {
            if (!pair.isEmpty()) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                params.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
            }
        }
        return params;
    }
}
