package com.torvatec.chargenow.datalayer.utils;

import com.torvatec.chargenow.datalayer.rest.model.cdr.ChargingDataRecord;
import com.torvatec.chargenow.datalayer.rest.model.cdr.StickyHeader;

import org.threeten.bp.OffsetDateTime;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Groups the charging records by month for the history list: newest first, with a header row
 * (type TYPE_HEADER) before each month's records.
 */
public final class ChargingDataRecordUtils {

    private ChargingDataRecordUtils() {
    }

    /**
     * A sorted copy, newest session start first, by the station's own clock (the one months are
     * grouped by, so each month stays in one piece). Records without a readable start come last.
     */
    public static List<ChargingDataRecord> orderBySessionStart(List<ChargingDataRecord> records) {
        List<ChargingDataRecord> ordered = new ArrayList<>(records);
        Collections.sort(ordered, new Comparator<ChargingDataRecord>() {
            @Override
            public int compare(ChargingDataRecord first, ChargingDataRecord second) {
                OffsetDateTime firstStart = DateUtils.parse(first.getSessionStart());
                OffsetDateTime secondStart = DateUtils.parse(second.getSessionStart());
                if (firstStart == null || secondStart == null) {
                    return (firstStart == null ? 1 : 0) - (secondStart == null ? 1 : 0);
                }
                return secondStart.toLocalDateTime().compareTo(firstStart.toLocalDateTime());
            }
        });
        return ordered;
    }

    /**
     * One header per month of the ordered records, with the month's label and the position its
     * header row takes in the list generateDataSet builds.
     */
    public static List<StickyHeader> getStickyHeaders(List<ChargingDataRecord> orderedRecords) {
        List<StickyHeader> headers = new ArrayList<>();
        String currentMonth = null;
        for (int i = 0; i < orderedRecords.size(); i++) {
            String month = DateUtils.getMonth(orderedRecords.get(i).getSessionStart());
            if (!month.equals(currentMonth)) {
                headers.add(new StickyHeader(month, i + headers.size()));
                currentMonth = month;
            }
        }
        return headers;
    }

    /**
     * The ordered records with a header row at each header's position. A header row holds the
     * session start of its month's first record, so its month label is DateUtils.getMonth of it.
     */
    public static List<ChargingDataRecord> generateDataSet(List<ChargingDataRecord> orderedRecords,
                                                           List<StickyHeader> headers) {
        ArrayList<ChargingDataRecord> dataSet = new ArrayList<>(orderedRecords);
        for (StickyHeader header : headers) {
            ChargingDataRecord headerRow = new ChargingDataRecord();
            headerRow.setType(ChargingDataRecord.TYPE_HEADER);
            headerRow.setSessionStart(dataSet.get(header.getPosition()).getSessionStart());
            dataSet.add(header.getPosition(), headerRow);
        }
        return dataSet;
    }

    /**
     * The first month of a generated list: its header row and records, up to the next header.
     */
    public static List<ChargingDataRecord> getMostRecentMonthCDRs(List<ChargingDataRecord> dataSet) {
        ArrayList<ChargingDataRecord> recentMonth = new ArrayList<>();
        for (ChargingDataRecord record : dataSet) {
            if (record.getType() == ChargingDataRecord.TYPE_HEADER && !recentMonth.isEmpty()) {
                break;
            }
            recentMonth.add(record);
        }
        return recentMonth;
    }
}
