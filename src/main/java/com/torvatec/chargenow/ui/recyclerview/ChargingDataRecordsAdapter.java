/*
 * Fills a RecyclerView from one list of ChargingDataRecord entries in which the header entries are
 * already placed, each entry naming its own row type. Header rows show the month of the entry's
 * session start. Record rows show the session date, the street or EVSE id, and the price in the
 * currency of the station country's market. The same list drives view types, binding and taps, and
 * a tap puts the tapped record into the intent of the detail screen.
 */
package com.torvatec.chargenow.ui.recyclerview;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvatec.chargenow.R;
import com.torvatec.chargenow.data.ChargingAccountManager;
import com.torvatec.chargenow.datalayer.rest.model.cdr.ChargingDataRecord;
import com.torvatec.chargenow.datalayer.rest.model.cdr.StationPlace;
import com.torvatec.chargenow.datalayer.utils.DateUtils;
import com.torvatec.chargenow.util.Constants;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

/**
 * Charging history list: month header rows (TYPE_HEADER) followed by that month's records
 * (TYPE_DATA). A tap on a record opens its detail screen.
 */
public class ChargingDataRecordsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context mContext;
    /**
     * Kept as given, not copied: every position used by getItemViewType, onBindViewHolder and the
     * click handler indexes straight into it.
     */
    private final List<ChargingDataRecord> mRecords;

    public ChargingDataRecordsAdapter(Context context, List<ChargingDataRecord> records) {
        mContext = context;
        mRecords = records;
    }

    @Override
    public int getItemViewType(int position) {
        // The entry decides its own row type, so the caller must interleave the header entries;
        // none is added here.
        return mRecords.get(position).getType();
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return mRecords == null ? 0 : mRecords.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Any type other than TYPE_HEADER gets a record row, which matches the instanceof split in
        // onBindViewHolder.
        if (viewType == ChargingDataRecord.TYPE_HEADER) {
            return new HeaderViewHolder(inflater.inflate(R.layout.ui_charging_data_record_header, parent, false));
        }
        return new RecordViewHolder(inflater.inflate(R.layout.ui_charging_data_record_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof HeaderViewHolder) {
            // A header row holds the session start of its month's first record.
            ((HeaderViewHolder) holder).mMonth.setText(DateUtils.getMonth(mRecords.get(position).getSessionStart()));
        } else {
            ((RecordViewHolder) holder).setData(mRecords.get(position));
        }
    }

    private void openDetail(ChargingDataRecord record) {
        Intent intent = new Intent(mContext, Constants.CHARGING_HISTORY_DETAIL_ACTIVITY);
        // The whole record goes into the intent, so it must be Parcelable or Serializable for
        // putExtra to accept it.
        intent.putExtra(Constants.CHARGING_HISTORY_DETAIL, record);
        mContext.startActivity(intent);
    }

    /**
     * Static and holding only the month text; PinnedHeaderItemDecoration also creates one through
     * createViewHolder with TYPE_HEADER and binds it to draw the pinned header.
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {
        private final TextView mMonth;

        HeaderViewHolder(View itemView) {
            super(itemView);
            mMonth = (TextView) itemView.findViewById(R.id.month_header);
        }
    }

    /**
     * Not static, so its click listener can reach mRecords and openDetail.
     */
    class RecordViewHolder extends RecyclerView.ViewHolder {
        private final TextView mDate;
        private final TextView mStreet;
        private final TextView mPrice;

        RecordViewHolder(View itemView) {
            super(itemView);
            mDate = (TextView) itemView.findViewById(R.id.date);
            mStreet = (TextView) itemView.findViewById(R.id.street);
            mPrice = (TextView) itemView.findViewById(R.id.price_value);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Read at tap time rather than at bind time, so a row that moved since binding
                    // opens the record now at its place; NO_POSITION, as while the row is being
                    // removed, is ignored.
                    int position = getAdapterPosition();
                    if (position != RecyclerView.NO_POSITION) {
                        openDetail(mRecords.get(position));
                    }
                }
            });
        }

        void setData(ChargingDataRecord record) {
            mDate.setText(DateUtils.getFormattedDate(record.getSessionStart()));

            // Like the detail screen: the street, or the EVSE id when no street is registered.
            StationPlace place = record.getStationPlace();
            String street = place == null ? null : place.getStreet();
            // A null street and an empty street both fall back to the EVSE id.
            mStreet.setText(street != null && !"".equals(street) ? street : record.getEvseId());

            // Device-locale numbers in the currency of the station country's market.
            NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
            // currencyCodeForMarket gets null when the record has no place, and
            // Currency.getInstance needs an ISO 4217 code; e.g. "EUR" with a German device locale
            // gives text like "12,50 €".
            currencyFormatter.setCurrency(Currency.getInstance(ChargingAccountManager.getInstance(mContext)
                    .currencyCodeForMarket(place == null ? null : place.getCountryCode())));
            mPrice.setText(currencyFormatter.format(record.getPrice()));
        }
    }
}
