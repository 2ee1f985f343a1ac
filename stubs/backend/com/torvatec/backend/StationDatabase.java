/*
 * Stand-in for the app's backend (test use only): builds the station database file the app installs
 * from the station seed (data/stations.json): a SQLite file with a "pois" table, zipped (the database
 * is the zip's first entry) and encrypted in the JNCryptor format with the app's database password.
 * main(path) writes the same file, e.g. as the app's bundled asset.
 */
package com.torvatec.backend;

import com.torvatec.backend.BackendData.Evse;
import com.torvatec.backend.BackendData.Station;

import org.cryptonode.jncryptor.AES256JNCryptor;
import org.cryptonode.jncryptor.CryptorException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

final class StationDatabase {

    /**
     * The columns in table order. The app reads SELECT * rows by position (geo_id at 6, the plug
     * counts at 24 to 31, opening_hours at 33) and its marker query by name, so both hold here.
     */
    private static final String[][] COLUMNS = {
            {"_id", "INTEGER PRIMARY KEY"}, {"access", "TEXT"}, {"city", "TEXT"}, {"country", "TEXT"},
            {"free_charge", "INTEGER"}, {"green_energy", "INTEGER"}, {"geo_id", "INTEGER"},
            {"associated_poi_ids", "TEXT NOT NULL DEFAULT ''"}, {"latitude", "REAL"}, {"location_type", "TEXT"},
            {"longitude", "REAL"}, {"name", "TEXT"}, {"notes", "TEXT"}, {"open_24_hours", "INTEGER"},
            {"operator", "TEXT"}, {"payment_method", "TEXT"}, {"phone_number", "TEXT"}, {"postal_code", "TEXT"},
            {"preferred_partner", "INTEGER"}, {"provider", "TEXT"}, {"state", "TEXT"}, {"street", "TEXT"},
            {"website_url", "TEXT"}, {"authentication_method", "TEXT NOT NULL DEFAULT ''"},
            {"household_count", "INTEGER"}, {"type_1_count", "INTEGER"}, {"type_2_count", "INTEGER"},
            {"type_3_count", "INTEGER"}, {"connector_count", "INTEGER"}, {"chademo_count", "INTEGER"},
            {"combo_type_1_count", "INTEGER"}, {"combo_type_2_count", "INTEGER"}, {"max_power_kw", "REAL"},
            {"opening_hours", "TEXT"}};

    /** The connector types counted in columns 24 to 31 (connector_count counts them all). */
    private static final String[] COUNTED_TYPES = {"HOUSEHOLD", "TYP1", "TYP2", "TYP3", null, "CHADEMO",
            "COMBOTYP1", "COMBOTYP2"};

    private static final String ENTRY_NAME = "chargenow.db";

    private StationDatabase() {
    }

    /** Writes the encrypted database file built from the default data to args[0]. */
    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: StationDatabase <output file>");
            System.exit(2);
        }
        BackendData data = BackendData.load(BackendData.defaultDir());
        Path out = Paths.get(args[0]);
        Files.write(out, build(data));
        System.out.println("wrote " + out.toAbsolutePath() + " (" + Files.size(out) + " bytes)");
    }

    /** The zipped, encrypted database of the given data's stations. */
    static byte[] build(BackendData data) throws IOException {
        try {
            return new AES256JNCryptor().encryptData(zip(sqlite(data)), data.settings.dbPassword.toCharArray());
        } catch (CryptorException e) {
            throw new IOException("Encrypting the station database failed", e);
        }
    }

    private static byte[] sqlite(BackendData data) throws IOException {
        Path file = Files.createTempFile("pois", ".db");
        try {
            // The driver is called directly: DriverManager may not see it from a test's class loader.
            try (Connection connection = new org.sqlite.JDBC().connect("jdbc:sqlite:" + file, new Properties())) {
                StringBuilder create = new StringBuilder("CREATE TABLE pois (");
                StringBuilder names = new StringBuilder();
                StringBuilder marks = new StringBuilder();
                for (int i = 1; i < COLUMNS.length; i++) {
                    names.append(i > 1 ? ", " : "").append(COLUMNS[i][0]);
                    marks.append(i > 1 ? ", " : "").append('?');
                }
                for (int i = 0; i < COLUMNS.length; i++) {
                    create.append(i > 0 ? ", " : "").append(COLUMNS[i][0]).append(' ').append(COLUMNS[i][1]);
                }
                try (Statement statement = connection.createStatement()) {
                    statement.execute(create.append(')').toString());
                }
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO pois (" + names + ") VALUES (" + marks + ")")) {
                    for (Station station : data.stations) {
                        if (station.memberOf == null) {
                            bindRow(insert, station, site(data, station));
                            insert.executeUpdate();
                        }
                    }
                }
            }
            return Files.readAllBytes(file);
        } catch (SQLException e) {
            throw new IOException("Building the station database failed", e);
        } finally {
            Files.deleteIfExists(file);
        }
    }

    /** The station and the members listed in its associated_poi_ids: one place on the map. */
    private static List<Station> site(BackendData data, Station master) {
        List<Station> site = new ArrayList<>(Collections.singletonList(master));
        for (String id : master.associatedPoiIds) {
            Station member = data.station(id);
            if (member != null) {
                site.add(member);
            }
        }
        return site;
    }

    private static void bindRow(PreparedStatement insert, Station s, List<Station> site) throws SQLException {
        int[] counts = new int[COUNTED_TYPES.length];
        double maxPower = 0;
        for (Station part : site) {
            for (Evse evse : part.evses) {
                for (int i = 0; i < COUNTED_TYPES.length; i++) {
                    if (COUNTED_TYPES[i] == null || COUNTED_TYPES[i].equals(evse.type)) {
                        counts[i]++;
                    }
                }
                maxPower = Math.max(maxPower, evse.powerKw);
            }
        }
        int p = 1;
        insert.setString(p++, s.access);
        insert.setString(p++, s.city);
        insert.setString(p++, s.country);
        insert.setInt(p++, s.freeCharge ? 1 : 0);
        insert.setInt(p++, s.greenEnergy ? 1 : 0);
        insert.setLong(p++, Long.parseLong(s.id));
        insert.setString(p++, String.join(",", s.associatedPoiIds));
        insert.setDouble(p++, s.lat);
        insert.setString(p++, s.locationType);
        insert.setDouble(p++, s.lon);
        insert.setString(p++, s.name);
        insert.setString(p++, s.notes);
        insert.setInt(p++, s.open24h ? 1 : 0);
        insert.setString(p++, s.operator);
        insert.setString(p++, s.paymentMethod);
        insert.setString(p++, s.phone);
        insert.setString(p++, s.postalCode);
        insert.setInt(p++, s.preferredPartner ? 1 : 0);
        insert.setString(p++, s.provider);
        insert.setString(p++, s.state);
        insert.setString(p++, s.street);
        insert.setString(p++, s.website);
        insert.setString(p++, authenticationMethods(site));
        for (int count : counts) {
            insert.setInt(p++, count);
        }
        insert.setDouble(p++, maxPower);
        insert.setString(p, s.openingHours);
    }

    /** The methods any part of the site offers, e.g. "RFID,QRCODE"; "" for none. */
    private static String authenticationMethods(List<Station> site) {
        List<String> methods = new ArrayList<>();
        for (Station part : site) {
            for (String method : part.authenticationMethods) {
                if (!methods.contains(method)) {
                    methods.add(method);
                }
            }
        }
        return String.join(",", methods);
    }

    private static byte[] zip(byte[] database) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(ENTRY_NAME));
            zip.write(database);
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
