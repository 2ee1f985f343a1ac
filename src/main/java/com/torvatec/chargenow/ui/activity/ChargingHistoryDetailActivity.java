/*
 * Shows the details of one charging session taken from the launching Intent: date, location, start
 * and stop times, duration, invoice, VAT and price. Money values use the default locale's currency
 * format, with the currency chosen from the station's country code. When the extra is missing,
 * only the toolbar is set up.
 */
package com.torvatec.chargenow.ui.activity;

import android.os.Bundle;
import android.widget.TextView;

import com.torvatec.chargenow.ChargeNowApp;
import com.torvatec.chargenow.R;
import com.torvatec.chargenow.data.ChargingAccountManager;
import com.torvatec.chargenow.datalayer.rest.model.cdr.ChargingDataRecord;
import com.torvatec.chargenow.datalayer.utils.DateUtils;
import com.torvatec.chargenow.ui.custom.ToolbarView;
import com.torvatec.chargenow.util.Constants;

import java.text.NumberFormat;
import java.util.Currency;
import java.util.Locale;

public class ChargingHistoryDetailActivity extends NoLeftMenuActivity {
	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_charging_history_detail);

		/*
		Remove the window background drawable.
		 */
		getWindow().setBackgroundDrawable(null);

		// The record is read from a Parcelable extra and may be null, in which case every field is
		// left as laid out.
		final ChargingDataRecord chargingDataRecord = getIntent().getParcelableExtra(Constants.CHARGING_HISTORY_DETAIL);

		if (chargingDataRecord != null) {
			((TextView) findViewById(R.id.date)).setText(DateUtils.getFormattedDate(chargingDataRecord.getSessionStart()));
			final TextView streetView = (TextView) findViewById(R.id.street);

			final TextView cityCountryView = (TextView) findViewById(R.id.city_country_value);
			final String streetText = chargingDataRecord.getStationPlace().getStreet();

			if (streetText != null && !"".equals(streetText)) {
				streetView.setText(streetText);
				// City and country are filled only when a street exists. Otherwise the EVSE id
				// takes the street line and the city line stays unchanged.
				cityCountryView.setText(chargingDataRecord.getStationPlace().getCity() + ", " + chargingDataRecord.getStationPlace().getCountryCode());
			} else { // no street registered, show the EVSE id instead
				streetView.setText(chargingDataRecord.getEvseId());
			}

			((TextView)findViewById(R.id.start_charging_date_text)).setText(DateUtils.getTime(chargingDataRecord.getSessionStart()));
			((TextView)findViewById(R.id.stop_charging_date_text)).setText(DateUtils.getTime(chargingDataRecord.getSessionEnd()));
			((TextView)findViewById(R.id.duration_text)).setText(DateUtils.getDuration(chargingDataRecord.getSessionStart(), chargingDataRecord.getSessionEnd()));
			((TextView)findViewById(R.id.invoice_value)).setText(chargingDataRecord.getInvoiceId());

			final NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
			// The currency comes from the station's country code, while number style follows the
			// device locale, so symbol placement can differ from the station's market.
			currencyFormatter.setCurrency(Currency.getInstance(ChargingAccountManager.getInstance(ChargeNowApp.getContext()).currencyCodeForMarket(chargingDataRecord.getStationPlace().getCountryCode())));

			final String vatAmountString = currencyFormatter.format(chargingDataRecord.getVatAmount());
			((TextView)findViewById(R.id.vat_value)).setText(vatAmountString);
			((TextView)findViewById(R.id.vat_label)).setText(getResources().getString(R.string.detail_vat_label, (int)chargingDataRecord.getVat()));

			// The same formatter and currency are used for both the VAT amount and the price.
			final String priceString = currencyFormatter.format(chargingDataRecord.getPrice());
			((TextView)findViewById(R.id.price_value)).setText(priceString);
		}

		final ToolbarView chargingHistoryToolbarView = findViewById(R.id.login_view_toolbar);
		// An empty title leaves the toolbar label blank.
		chargingHistoryToolbarView.setUpToolbar("", this, true);
	}
}
