/*
 * Stand-in for the app's backend (test use only): charging sessions on the charge points (EVSE) of
 * data/stations.json, the live state of each charge point, and the charging records written when a
 * session stops (priced with the station's tariff and the country's VAT from the data files). State
 * lives in memory only.
 */
package com.torvatec.backend;

import com.torvatec.backend.BackendData.Account;
import com.torvatec.backend.BackendData.Evse;
import com.torvatec.backend.BackendData.PastSession;
import com.torvatec.backend.BackendData.Station;
import com.torvatec.backend.BackendData.Tariff;

import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Charging {

    static final String AVAILABLE = "AVAILABLE";
    static final String OCCUPIED = "OCCUPIED";

    static final class Session {
        final String id;
        final Account account;
        final Station station;
        final Evse evse;
        final OffsetDateTime start;

        Session(String id, Account account, Station station, Evse evse, OffsetDateTime start) {
            this.id = id;
            this.account = account;
            this.station = station;
            this.evse = evse;
            this.start = start;
        }
    }

    /** A charging record; Gson writes its fields in snake case, as the app reads them. */
    static final class Record {
        String cdrId;
        String identification;
        String sessionStart;
        String sessionEnd;
        double consumedEnergy;
        double price;
        double vat;
        double vatAmount;
        String partnerProductId;
        String evseId;
        String sessionId;
        String invoiceId;
        Place stationPlace;
    }

    static final class Place {
        String street;
        String city;
        String countryCode;
    }

    private final BackendData data;
    private final Map<String, Session> sessions = new LinkedHashMap<>();
    private final Map<String, List<Record>> records = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    Charging(BackendData data) {
        this.data = data;
        for (Account account : data.accounts) {
            for (PastSession past : account.pastSessions) {
                Station station = data.stationOfEvse(past.evseId);
                if (station != null) {
                    Session session = new Session(nextId("S"), account, station,
                            BackendData.evse(station, past.evseId), OffsetDateTime.parse(past.start));
                    addRecord(session, OffsetDateTime.parse(past.stop), past.energyKwh);
                }
            }
        }
    }

    /** AVAILABLE, OCCUPIED (also while a session runs on it) or the state set in the data. */
    synchronized String state(Evse evse) {
        for (Session session : sessions.values()) {
            if (session.evse == evse) {
                return OCCUPIED;
            }
        }
        return evse.status == null ? AVAILABLE : evse.status;
    }

    /** Starts a session of the account on the charge point. */
    synchronized Session start(Account account, String evseId) throws BackendServer.ApiError {
        Station station = evseId == null ? null : data.stationOfEvse(evseId.trim());
        if (station == null) {
            throw new BackendServer.ApiError(404, "No charge point with EVSE id " + evseId);
        }
        for (Session session : sessions.values()) {
            if (session.account == account) {
                throw new BackendServer.ApiError(409, "A charging session is already running: " + session.id);
            }
        }
        Evse evse = BackendData.evse(station, evseId.trim());
        if (!AVAILABLE.equals(state(evse))) {
            throw new BackendServer.ApiError(409, "The charge point is " + state(evse));
        }
        Session session = new Session(nextId("S"), account, station, evse, OffsetDateTime.now(zone(station)));
        sessions.put(session.id, session);
        return session;
    }

    /** Stops the account's session on the charge point and writes its charging record. */
    synchronized Record stop(Account account, String evseId, String sessionId) throws BackendServer.ApiError {
        Session session = sessionId == null ? null : sessions.get(sessionId);
        if (session == null || session.account != account || !session.evse.id.equals(evseId == null ? null : evseId.trim())) {
            throw new BackendServer.ApiError(404, "No running session " + sessionId + " on " + evseId);
        }
        sessions.remove(sessionId);
        OffsetDateTime stop = OffsetDateTime.now(zone(session.station));
        double hours = Duration.between(session.start, stop).toMillis() / 3600000.0;
        return addRecord(session, stop, session.evse.powerKw * hours);
    }

    synchronized List<Record> records(Account account) {
        List<Record> list = records.get(account.contractId);
        return list == null ? new ArrayList<Record>() : new ArrayList<>(list);
    }

    private Record addRecord(Session session, OffsetDateTime stop, double energyKwh) {
        Station station = session.station;
        String method = method(session.evse.type);
        Tariff tariff = data.tariffs.get(station.tariff);
        double rate = tariff == null || station.freeCharge || !tariff.prices.containsKey(method) ? 0 : tariff.prices.get(method);
        double units = tariff != null && "min".equals(tariff.unitForCharging)
                ? Duration.between(session.start, stop).getSeconds() / 60.0 : energyKwh;
        Double vat = data.settings.vatPercent.get(station.country);
        Record record = new Record();
        record.cdrId = nextId("CDR");
        record.identification = session.account.contractId;
        record.sessionStart = format(session.start);
        record.sessionEnd = format(stop);
        record.consumedEnergy = round(energyKwh, 3);
        record.price = round(units * rate, 2);
        record.vat = vat == null ? 0 : vat;
        // prices include VAT
        record.vatAmount = round(record.price * record.vat / (100 + record.vat), 2);
        record.partnerProductId = method.toUpperCase(Locale.ROOT);
        record.evseId = session.evse.id;
        record.sessionId = session.id;
        record.invoiceId = "INV-" + session.start.format(DateTimeFormatter.ofPattern("yyyyMM")) + record.cdrId.substring(3);
        record.stationPlace = new Place();
        record.stationPlace.street = station.street;
        record.stationPlace.city = station.city;
        record.stationPlace.countryCode = station.country;
        records.computeIfAbsent(session.account.contractId, k -> new ArrayList<>()).add(record);
        return record;
    }

    /** The tariff entry of a plug type: "ac" household, "ac3" type 1/2/3, "dc" the DC plugs. */
    static String method(String type) {
        if ("HOUSEHOLD".equals(type)) {
            return "ac";
        }
        return type.startsWith("TYP") ? "ac3" : "dc";
    }

    private ZoneId zone(Station station) {
        String zone = data.settings.timeZone.get(station.country);
        return zone == null ? ZoneId.of("UTC") : ZoneId.of(zone);
    }

    private String nextId(String prefix) {
        int number = counters.merge(prefix, 1, Integer::sum);
        return prefix + "-" + (1000 + number);
    }

    private static String format(OffsetDateTime time) {
        return time.truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    private static double round(double value, int decimals) {
        double scale = Math.pow(10, decimals);
        return Math.round(value * scale) / scale;
    }
}
