/*
 * Stand-in for the app's backend (test use only): the data files of the local backend server
 * (data/*.json beside this class) read into plain objects.
 */
package com.torvatec.backend;

import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class BackendData {

    /** Where the data files sit in the source tree, relative to the project folder. */
    private static final String SOURCE_DATA_DIR = "stubs/backend/com/torvatec/backend/data";

    static final Gson GSON = new GsonBuilder()
            .setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).disableHtmlEscaping().create();

    static final class Settings {
        int migrationStatus;
        String dbName;
        String dbPassword;
        int maxLoginAttempts;
        long accessTokenLifetimeSeconds;
        Map<String, Double> vatPercent = new LinkedHashMap<>();
        Map<String, String> timeZone = new LinkedHashMap<>();
        double directionsSpeedKmh;
        double directionsDetourFactor;
    }

    static final class Evse {
        String id;
        String type;
        double powerKw;
        /** AVAILABLE (when absent), OCCUPIED or OUT_OF_ORDER: the state apart from this server's sessions. */
        String status;
    }

    static final class Station {
        String id;
        String memberOf;
        String name;
        String street;
        String postalCode;
        String city;
        String state;
        String country;
        double lat;
        double lon;
        String access;
        String locationType;
        boolean open24h;
        String openingHours;
        boolean freeCharge;
        boolean greenEnergy;
        boolean preferredPartner;
        String operator;
        String provider;
        String paymentMethod;
        String phone;
        String website;
        String notes;
        List<String> authenticationMethods = new ArrayList<>();
        List<String> associatedPoiIds = new ArrayList<>();
        String tariff;
        String occupancy;
        List<Evse> evses = new ArrayList<>();
    }

    static final class Tariff {
        String currency;
        String unitForCharging;
        /** Price per unit for "ac" (household), "ac3" (type 1/2/3) and "dc". */
        Map<String, Double> prices = new LinkedHashMap<>();
    }

    static final class PastSession {
        String evseId;
        String start;
        String stop;
        double energyKwh;
    }

    static final class Account {
        String contractId;
        String pin;
        String mail;
        int attemptsLeft;
        List<PastSession> pastSessions = new ArrayList<>();
    }

    static final class PromoCode {
        String code;
        double credit;
        String currency;
        String validUntil;
    }

    private static final class StationsFile {
        Map<String, Tariff> tariffs = new LinkedHashMap<>();
        List<Station> stations = new ArrayList<>();
    }

    private static final class AccountsFile {
        List<Account> accounts = new ArrayList<>();
    }

    private static final class PromoCodesFile {
        List<PromoCode> promoCodes = new ArrayList<>();
    }

    private static final class OccupancyFile {
        /** Profile name -> "weekday", "saturday" or "sunday" -> 24 hourly percentages. */
        Map<String, Map<String, double[]>> profiles = new LinkedHashMap<>();
    }

    final Path dir;
    final Settings settings;
    final List<Station> stations;
    final Map<String, Tariff> tariffs;
    final List<Account> accounts;
    final List<PromoCode> promoCodes;
    final Map<String, Map<String, double[]>> occupancy;

    private BackendData(Path dir) throws IOException {
        this.dir = dir;
        settings = read(dir, "settings.json", Settings.class);
        StationsFile stationsFile = read(dir, "stations.json", StationsFile.class);
        stations = stationsFile.stations;
        tariffs = stationsFile.tariffs;
        accounts = read(dir, "accounts.json", AccountsFile.class).accounts;
        promoCodes = read(dir, "promo_codes.json", PromoCodesFile.class).promoCodes;
        occupancy = read(dir, "occupancy.json", OccupancyFile.class).profiles;
    }

    static BackendData load(Path dir) throws IOException {
        return new BackendData(dir);
    }

    /** The data files beside this class in the source tree. */
    static Path defaultDir() {
        List<Path> starts = new ArrayList<>();
        try {
            // e.g. <project>/target/test-classes when run by Maven
            starts.add(Paths.get(BackendData.class.getProtectionDomain().getCodeSource().getLocation().toURI()));
        } catch (URISyntaxException | RuntimeException e) {
            // no class location: the working folder alone is searched
        }
        starts.add(Paths.get("").toAbsolutePath());
        for (Path start : starts) {
            for (Path p = start; p != null; p = p.getParent()) {
                Path candidate = p.resolve(SOURCE_DATA_DIR);
                if (Files.isDirectory(candidate)) {
                    return candidate;
                }
            }
        }
        throw new IllegalStateException("Backend data folder " + SOURCE_DATA_DIR + " not found");
    }

    Station station(String id) {
        for (Station station : stations) {
            if (station.id.equals(id)) {
                return station;
            }
        }
        return null;
    }

    /** The station holding the given charge point, or null. */
    Station stationOfEvse(String evseId) {
        for (Station station : stations) {
            if (evse(station, evseId) != null) {
                return station;
            }
        }
        return null;
    }

    static Evse evse(Station station, String evseId) {
        for (Evse evse : station.evses) {
            if (evse.id.equals(evseId)) {
                return evse;
            }
        }
        return null;
    }

    private static <T> T read(Path dir, String name, Class<T> type) throws IOException {
        try (Reader reader = Files.newBufferedReader(dir.resolve(name), StandardCharsets.UTF_8)) {
            return GSON.fromJson(reader, type);
        }
    }
}
