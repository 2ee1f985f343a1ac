/*
 * Fills a charging-station detail card from a ChargingStation. setData shows the distance,
 * address, name, connector availability, plug counts, access methods, location and opening hours,
 * and prices. It then wires the navigate and charge buttons and the pager arrows. While attached
 * to a window the card listens on the event bus. A completed station fetch swaps in the cached
 * station and redraws availability, plugs and prices. A no-response event for this station's id or
 * an aggregated id stops the spinners, and a new user location refreshes the distance. Every
 * handler reads mStation, so setData must run before any click or bus event.
 */
package com.torvatec.chargenow.ui.custom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.StackingBehavior;
import com.torvatec.chargenow.BuildConfig;
import com.torvatec.chargenow.ChargeNowApp;
import com.torvatec.chargenow.R;
import com.torvatec.chargenow.datalayer.eventbus.EventBus;
import com.torvatec.chargenow.datalayer.events.ChargingStationNoResponseEvent;
import com.torvatec.chargenow.datalayer.events.ChargingStationsCompletedEvent;
import com.torvatec.chargenow.datalayer.events.UserLocationAcquiredEvent;
import com.torvatec.chargenow.datalayer.rest.enums.PoiAvailability;
import com.torvatec.chargenow.datalayer.rest.enums.PoiLocation;
import com.torvatec.chargenow.datalayer.rest.enums.PoiType;
import com.torvatec.chargenow.datalayer.rest.model.chargingstation.ChargingStation;
import com.torvatec.chargenow.datalayer.rest.model.chargingstation.Tariff;
import com.torvatec.chargenow.datalayer.rest.model.chargingstation.TariffDetails;
import com.torvatec.chargenow.datalayer.rest.model.poi.PoiDetails;
import com.torvatec.chargenow.ui.activity.AvailabilityActivity;
import com.torvatec.chargenow.ui.maps.MapUtils;
import com.torvatec.chargenow.util.Constants;
import com.torvatec.chargenow.validators.LocationServiceValidator;
import com.crashlytics.android.Crashlytics;
import com.squareup.otto.Subscribe;

import java.math.BigDecimal;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Currency;
import java.util.List;
import java.util.Locale;

public class PoiDetailView extends LinearLayout {

    /**
     * Key under which launchChargeNowChargingActivity stores one of QR_CODE, RFID or NONE in the
     * charging activity's extras.
     */
    public static final String AUTHENTICATION = "AUTH";

    /**
     * getNavigateIntent puts one of these two prefixes before "lat,lng": the first for the package
     * in GOOGLE_NAVIGATE_PACKAGE, the second for every other app.
     */
    private static final String PREFIX_DEFAULT_GOOGLE_NAVIGATE = "google.navigation:q=";
    private static final String PREFIX_DEFAULT_NAVIGATE_LINK_BY_COORDINATES = "geo:";
    private static final String GOOGLE_NAVIGATE_PACKAGE = "com.google.android.apps.maps";
    private static final String QR_CODE = "QRCODE";
    private static final String RFID = "RFID";
    private static final String NONE = "NONE";
    /**
     * configureCharging compares this case-insensitively with the station's operator to pick a
     * dedicated charging activity.
     */
    private static final String FASTNED = "fastned";

    private ImageView leftArrow;
    private ImageView rightArrow;

    private LinearLayout mPlugTypeLayout;

    private POIConnectorsView mPOIConnectorACView;
    private POIConnectorsView mPOIConnectorDCView;

    private PlugTypeView mTypeOneLayout;
    private PlugTypeView mTypeTwoLayout;
    private PlugTypeView mTypeThreeLayout;
    private PlugTypeView mHouseholdLayout;
    private PlugTypeView mChaDemoLayout;
    private PlugTypeView mCCSLayout;

    private LinearLayout mAccessLayout;
    private SectionItemView mQRCodeLayout;
    private SectionItemView mRFIDLayout;

    private SectionView mOperatingHoursLayout;
    private SectionView mAggregatedPois;
    private SectionView mOtherLayout;

    private OperatorSectionView mOperatorSection;
    private SectionView mAddress;

    private TextView mDistance;
    private TextView mStationName;

    private LinearLayout mPartialLayout;
    private LinearLayout mPreviewLayout;

    private Button mGOButton;
    private Button mChargeButton;

    /**
     * The station on display. setData sets it and updateInformation replaces it. Click listeners
     * and bus handlers read it when they fire, so it must be set before any of them runs.
     */
    private ChargingStation mStation;
    private LocationServiceValidator locationServiceValidator;

    /**
     * Constructor used for XML inflation. It inflates poi_card into this layout and binds the
     * fields from that tree.
     */
    public PoiDetailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    /**
     * Binds the fields to a view tree the caller has already inflated. This constructor does not
     * add that view to this layout itself.
     */
    public PoiDetailView(Context context, View view) {
        super(context);
        init(view);
    }

    private void init() {
        View view = inflate(getContext(), R.layout.poi_card, this);
        init(view);
    }

    /**
     * Looks up every child view once into fields, so setData and the bus handlers reuse them. It
     * then creates the validator that configureNavigation consults.
     */
    private void init(View view) {
        setBackgroundColor(Color.TRANSPARENT);
        initPreviewSection(view);
        initPlugViews(view);
        initSectionViews(view);
        initAvailabilityButton(view);
        locationServiceValidator = new LocationServiceValidator();
    }

    private void initPreviewSection(View view) {
        mStationName = (TextView) view.findViewById(R.id.stationName);
        mDistance = (TextView) view.findViewById(R.id.distance);
        mAddress = (SectionView) view.findViewById(R.id.address_layout);
        mGOButton = (Button) view.findViewById(R.id.go_button);
        mChargeButton = (Button) view.findViewById(R.id.charge_button);
        leftArrow = (ImageView) view.findViewById(R.id.left);
        rightArrow = (ImageView) view.findViewById(R.id.right);

        mPreviewLayout = (LinearLayout) view.findViewById(R.id.preview_layout);
        mPartialLayout = (LinearLayout) view.findViewById(R.id.partial_layout);
    }

    private void initPlugViews(View view) {
        mPlugTypeLayout = (LinearLayout) view.findViewById(R.id.plug_type_layout);
        mPOIConnectorACView = (POIConnectorsView) view.findViewById(R.id.connector_ac_layout);
        mPOIConnectorDCView = (POIConnectorsView) view.findViewById(R.id.connector_dc_layout);
    }

    private void initSectionViews(View view) {
        mCCSLayout = (PlugTypeView) view.findViewById(R.id.ccs_layout);
        mChaDemoLayout = (PlugTypeView) view.findViewById(R.id.chademo_layout);
        mHouseholdLayout = (PlugTypeView) view.findViewById(R.id.household_layout);
        mTypeOneLayout = (PlugTypeView) view.findViewById(R.id.type_one_layout);
        mTypeTwoLayout = (PlugTypeView) view.findViewById(R.id.type_two_layout);
        mTypeThreeLayout = (PlugTypeView) view.findViewById(R.id.type_three_layout);
        mAccessLayout = (LinearLayout) view.findViewById(R.id.access_layout);
        mQRCodeLayout = (SectionItemView) view.findViewById(R.id.qr_code_layout);
        mRFIDLayout = (SectionItemView) view.findViewById(R.id.rfid_card_layout);
        mOtherLayout = (SectionView) view.findViewById(R.id.other_layout);
        mOperatingHoursLayout = (SectionView) view.findViewById(R.id.operating_hours_layout);
        mAggregatedPois = (SectionView) view.findViewById(R.id.aggregated_pois_layout);
        mOperatorSection = (OperatorSectionView) view.findViewById(R.id.operator_section);
    }

    private void initAvailabilityButton(View view) {
        Button availabilityButton = (Button) view.findViewById(R.id.show_availability_button);
        // mStation is read when the click happens, so the extras describe whichever station the
        // card shows at that moment, including one swapped in by updateInformation.
        availabilityButton.setOnClickListener(v -> {
            Crashlytics.logException(new Exception("'Show Availability Forecast' button was pressed"));

            Intent intent = new Intent(getContext(), AvailabilityActivity.class);
            // The primary id goes first at index 0, followed by the aggregated ones, if any.
            ArrayList<String> aggregatedPoiIds = new ArrayList<>();
            // With no aggregated list the extra holds only the primary id. With id A and
            // aggregated [B, C] it becomes [A, B, C].
            if (mStation.getAggregatedPoiIds() != null) {
                aggregatedPoiIds.addAll(mStation.getAggregatedPoiIds());
            }
            aggregatedPoiIds.add(0, mStation.getId());
            intent.putStringArrayListExtra("POIs", aggregatedPoiIds);
            intent.putExtra("PoiName", mStation.getName());
            intent.putExtra("PoiAddress", mStation.getFormattedAddress());
            getContext().startActivity(intent);
        });
    }

    /**
     * mStation is assigned first because every display helper below reads it. A null uLocation
     * hides the distance but keeps its space.
     */
    public void setData(ChargingStation station, PoiDetails uLocation) {
        this.mStation = station;
        setDistance(uLocation, station);
        mAddress.setSectionItemLabel(mStation.getFormattedAddress());
        mStationName.setText(mStation.getName());
        // Spinners appear only for stations that are neither cached nor flagged as having no
        // response data. They stay until hideProgress runs from updateInformation or
        // emptyBackendResponse.
        if (!mStation.isCache() && !mStation.isNoResponseData()) {
            showProgress();
        }
        displayConnectorCircles();
        mOperatorSection.displayOperatorLogo(mStation.getOperator());
        displayPlugSection();
        displayAccessSection();
        displayOtherSection();
        addPricingInformation();
        // This block runs only in the endTest, envInt and beta flavours. It then shows the
        // primary id and any aggregated ids in child 2 of the aggregated-POI section.
        if ("endTest".equals(BuildConfig.FLAVOR) || "envInt".equals(BuildConfig.FLAVOR) || "beta".equals(BuildConfig.FLAVOR)) {
            mAggregatedPois.setVisibility(View.VISIBLE);
            // Takes child 2 of the section as a SectionItemView and that view's child 1 as its
            // text, so it depends on the child order in the layout.
            TextView aggregatedPoisText = (TextView) ((SectionItemView) mAggregatedPois.getChildAt(2)).getChildAt(1);
            aggregatedPoisText.setSingleLine(false);
            aggregatedPoisText.setText("PrimaryId: " + mStation.getId());
            if (mStation.getAggregatedPoiIds() != null) {
                // Appends the list in List.toString form, for example "\nAggregated Ids: [B, C]"
                // under the primary id line.
                aggregatedPoisText.setText(aggregatedPoisText.getText() + "\nAggregated Ids: " + mStation.getAggregatedPoiIds().toString());
            }
        }
        setGoChargeButton();
        setArrows();
    }

    private void displayConnectorCircles() {
        int computedACAvailable = mStation.computeACAvailable();
        int computedDCAvailable = mStation.computeDCAvailable();
        // If either side has fewer than one available connector and the base availability is
        // UNKNOWN or NO_DATA, both sides get -1. AC 2, DC 0 with UNKNOWN passes -1 and -1. The
        // same counts with any other availability pass 2 and 0 unchanged.
        if ((computedACAvailable < 1 || computedDCAvailable < 1) && (mStation.getBaseAvailabilityValue() == PoiAvailability.UNKNOWN || mStation.getBaseAvailabilityValue() == PoiAvailability.NO_DATA)) {
            computedACAvailable = -1;
            computedDCAvailable = -1;
        }
        mPOIConnectorACView.displayConnectorInformation(mStation, PoiType.AC, computedACAvailable);
        mPOIConnectorDCView.displayConnectorInformation(mStation, PoiType.DC, computedDCAvailable);
    }

    private void displayPlugSection() {
        // Counts are written even when they are zero. The emptiness check below decides whether
        // the whole section is visible.
        mCCSLayout.setCount(mStation.getBaseComboType2Count().getTotal());
        mChaDemoLayout.setCount(mStation.getBaseCHAdeMOCount().getTotal());
        mHouseholdLayout.setCount(mStation.getBaseHouseholdCount().getTotal());
        mTypeOneLayout.setCount(mStation.getBaseType1Count().getTotal());
        mTypeTwoLayout.setCount(mStation.getBaseType2Count().getTotal());
        mTypeThreeLayout.setCount(mStation.getBaseType3Count().getTotal());

        // The AC group is Type 1, 2, 3 and household, and the DC group is CHAdeMO and Combo Type
        // 2. The same grouping decides which tariff each plug gets in
        // displayPricingInformationText.
        boolean emptyACPlugTotals = (mStation.getBaseType1Count().getTotal() == 0) &&
                (mStation.getBaseType2Count().getTotal() == 0) &&
                (mStation.getBaseType3Count().getTotal() == 0) &&
                (mStation.getBaseHouseholdCount().getTotal() == 0);

        boolean emptyDCPlugTotals = (mStation.getBaseCHAdeMOCount().getTotal() == 0) &&
                (mStation.getBaseComboType2Count().getTotal() == 0);

        // The plug section is hidden while all six totals are zero and shown again once a later
        // call from updateInformation brings plug counts.
        if (emptyACPlugTotals && emptyDCPlugTotals) {
            mPlugTypeLayout.setVisibility(View.GONE);
        } else {
            mPlugTypeLayout.setVisibility(View.VISIBLE);
        }
    }

    private void displayAccessSection() {
        // The section starts hidden, and each supported method turns it back on. With RFID only,
        // the section shows with its QR row gone. With neither method it stays hidden.
        mAccessLayout.setVisibility(GONE);

        if (mStation.isQrCode()) {
            mAccessLayout.setVisibility(VISIBLE);
            mQRCodeLayout.setVisibility(VISIBLE);
        } else {
            mQRCodeLayout.setVisibility(GONE);
        }

        if (mStation.isRfid()) {
            mAccessLayout.setVisibility(VISIBLE);
            mRFIDLayout.setVisibility(VISIBLE);
        } else {
            mRFIDLayout.setVisibility(GONE);
        }
    }

    private void displayOtherSection() {
        // The section shows only when the location type matches PoiLocation.INDOOR's string,
        // ignoring case. Otherwise the section stays GONE and its location row, child 2, is hidden
        // as well.
        mOtherLayout.setVisibility(GONE);
        if (mStation.getLocationType() != null &&
                mStation.getLocationType().equalsIgnoreCase(PoiLocation.INDOOR.toString())) {
            mOtherLayout.setVisibility(VISIBLE);
        } else {
            SectionItemView locationLayout = (SectionItemView) mOtherLayout.getChildAt(2);
            locationLayout.setVisibility(GONE);
        }
        // The hours section is reset to GONE on every call, so a station without hours does not
        // keep the section from an earlier call. setHoursOfOperation reopens it when there is
        // text.
        mOperatingHoursLayout.setVisibility(GONE);
        if (mStation.isOpenAllDay()) {
            setHoursOfOperation(getResources().getString(R.string.open_24_hours));
        } else {
            setHoursOfOperation(mStation.getOpeningHours());
        }
    }

    private void setHoursOfOperation(String textHours) {
        // Null, "" and "0" all count as no hours. The section stays hidden and the row label is
        // left as it was.
        if (textHours != null && !"".equals(textHours) && !"0".equals(textHours)) {
            mOperatingHoursLayout.setVisibility(VISIBLE);
            SectionItemView open24hLayout = (SectionItemView) mOperatingHoursLayout.getChildAt(2);
            open24hLayout.setSectionLabel(textHours);
        }
    }

    /**
     * distanceTo returns metres as a float between the two Location objects. The value is widened
     * into a BigDecimal for MapUtils to format. A null user location makes the text INVISIBLE.
     */
    private void setDistance(PoiDetails uLocation, ChargingStation station) {
        if (uLocation != null) {
            Location user = new Location("user");
            user.setLongitude(uLocation.getLongitude());
            user.setLatitude(uLocation.getLatitude());

            Location stationLocation = new Location("station");
            stationLocation.setLongitude(station.getLongitude());
            stationLocation.setLatitude(station.getLatitude());

            BigDecimal distance = BigDecimal.valueOf(user.distanceTo(stationLocation));

            mDistance.setVisibility(VISIBLE);
            mDistance.setText(MapUtils.getFormattedDistance(distance));
        } else {
            mDistance.setVisibility(INVISIBLE);
        }
    }

    /**
     * Both listeners call the same method. That method picks the action from the button's label
     * text, not from which button was clicked.
     */
    private void setGoChargeButton() {
        mGOButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                configureNavigationButton(mGOButton, mStation);
            }
        });

        mChargeButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                configureNavigationButton(mChargeButton, mStation);
            }
        });
    }

    /**
     * A navigate label starts navigation and a charge label goes to the login check. Any other
     * label does nothing.
     */
    private void configureNavigationButton(Button button, ChargingStation station) {

        if (isNavigate(button)) {
            configureNavigation(station);
        } else if (isChargeNow(button)) {
            // A user who is not logged in gets the contract dialog instead of the charging screen.
            if (ChargeNowApp.getChargingAccountManager().isUserLoggedIn()) {
                configureCharging(station);
            } else {
                createDialog();
            }
        }
    }

    private void createDialog() {
        // The card's context must be the AppCompatActivity itself. The dialog needs an activity,
        // and the login result has to come back to it.
        final Activity activity = (AppCompatActivity) getContext();
        // The registration URL is resolved once, when the dialog is built, and later used by the
        // negative button.
        final String registrationURL = ChargeNowApp.getChargingAccountManager().getRegistrationURL(ChargeNowApp.getContext());

        Resources resources = activity.getResources();
        // All three buttons are always stacked. Positive only dismisses. Neutral opens login to
        // link a contract. Negative opens the registration URL in the in-app web view.
        new MaterialDialog.Builder(activity)
                .title(resources.getString(R.string.dialog_title_no_contract_linked))
                .content(resources.getString(R.string.prevent_charging_message))
                .stackingBehavior(StackingBehavior.ALWAYS)
                .positiveText(resources.getString(R.string.dialog_okay))
                .negativeText(resources.getString(R.string.dialog_register))
                .neutralText(resources.getString(R.string.dialog_link_contract))
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        dialog.dismiss();
                    }
                }).onNeutral(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                Intent intent = new Intent(activity, Constants.LOGIN_ACTIVITY);
                intent.putExtra(Constants.TITLE, activity.getResources().getString(R.string.dialog_link_contract));
                intent.putExtra(Constants.SHOW_LEFT_ARROW, true);
                // LOGIN_REQUEST routes the login result back to the hosting activity's
                // onActivityResult.
                activity.startActivityForResult(intent, Constants.LOGIN_REQUEST);
            }
        }).onNegative(new MaterialDialog.SingleButtonCallback() {
            @Override
            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                Intent intent = new Intent(activity, Constants.WEB_VIEW_ACTIVITY);
                intent.putExtra(Constants.URL, registrationURL);
                intent.putExtra(Constants.AVOID_APPEND_DOCS_URL, true);
                intent.putExtra(Constants.TITLE, activity.getResources().getString(R.string.dialog_register));
                intent.putExtra(Constants.SHOW_LEFT_ARROW, true);
                activity.startActivity(intent);
            }
        }).show();
    }

    /**
     * Prices show only for logged-in users or free stations. The branches run in order: a station
     * in France gets the price-list button even if it is free, then free stations get a zero
     * price, then the first tariff is used.
     */
    private void addPricingInformation() {
        if (ChargeNowApp.getChargingAccountManager().isUserLoggedIn() || mStation.isFreeCharge()) {
            NumberFormat currencyFormatter = NumberFormat.getCurrencyInstance(Locale.getDefault());
            if ("FR".equals(mStation.getCountry())) {
                setupShowPricelistButton();
            } else if (mStation.isFreeCharge()) {
                // The currency comes from the default locale. One TariffDetails priced 0 serves
                // all three tariff slots with an empty unit, so every plug present shows the
                // formatted zero.
                currencyFormatter.setCurrency(Currency.getInstance(Locale.getDefault()));
                TariffDetails details = new TariffDetails();
                details.setPrice(0.00f);
                displayPricingInformationText("", currencyFormatter, details, details, details);
            } else if (mStation.getTariffList() != null) {
                Log.d("ChargeNow", "TariffList not null");
                // Only the first tariff is read. "ac" prices household plugs, "ac3" prices Type 1,
                // 2 and 3, and "dc" prices CHAdeMO and Combo. The currency comes from the tariff's
                // own code.
                Tariff pricing = mStation.getTariffList().get(0);
                TariffDetails householdTariff = pricing.getTariffDetailFor("ac");
                TariffDetails acTariff = pricing.getTariffDetailFor("ac3");
                TariffDetails dcTariff = pricing.getTariffDetailFor("dc");
                currencyFormatter.setCurrency(Currency.getInstance(pricing.getCurrency()));
                String unitForCharging = "";
                if (pricing.getUnitForCharging() != null) {
                    // A unit such as kWh makes the suffix " / kWh", so a formatted price P reads
                    // "P / kWh". Without a unit, the bare formatted price is shown.
                    unitForCharging = " / " + pricing.getUnitForCharging();
                }
                displayPricingInformationText(unitForCharging, currencyFormatter, householdTariff, acTariff, dcTariff);
            } else {
                Log.e("ChargeNow", "station.getTariffList returned null");
            }
        }
    }

    /**
     * A price is written only where the tariff is non-null and that plug type's count is above
     * zero. Other plugs keep the text they already had.
     */
    private void displayPricingInformationText(String unitForCharging, NumberFormat currencyFormatter, TariffDetails householdTariff, TariffDetails acTariff, TariffDetails dcTariff) {
        if (householdTariff != null && mStation.getBaseHouseholdCount().getTotal() > 0) {
            mHouseholdLayout.setPrice(currencyFormatter.format(householdTariff.getPrice()) + unitForCharging);
        } else {
            Log.d("ChargeNow", "householdTariff is null");
        }
        if (acTariff != null) {
            // One formatted string is shared by the three AC plug types, so they always show the
            // same price.
            String priceFormatted = currencyFormatter.format(acTariff.getPrice()) + unitForCharging;
            if (mStation.getBaseType1Count().getTotal() > 0) {
                mTypeOneLayout.setPrice(priceFormatted);
            }
            if (mStation.getBaseType2Count().getTotal() > 0) {
                mTypeTwoLayout.setPrice(priceFormatted);
            }
            if (mStation.getBaseType3Count().getTotal() > 0) {
                mTypeThreeLayout.setPrice(priceFormatted);
            }
        }
        if (dcTariff != null) {
            if (mStation.getBaseCHAdeMOCount().getTotal() > 0) {
                mChaDemoLayout.setPrice(currencyFormatter.format(dcTariff.getPrice()) + unitForCharging);
            }
            if (mStation.getBaseComboType2Count().getTotal() > 0) {
                mCCSLayout.setPrice(currencyFormatter.format(dcTariff.getPrice()) + unitForCharging);
            }
        }
    }

    private void setupShowPricelistButton() {
        // Looks the button up in this view's tree rather than a stored field. A repeat call only
        // replaces the listener and sets VISIBLE again.
        Button showPricelist = (Button) findViewById(R.id.show_pricelist_button);
        showPricelist.setOnClickListener(v -> showPricelistPdf());
        showPricelist.setVisibility(VISIBLE);
    }

    private void showPricelistPdf() {
        // The URL is the website string, then "fr_FR", then the account-type path, then the PDF
        // path. ACTION_VIEW hands it to whatever app handles that URI.
        String pdfUrl = ChargeNowApp.getResourceString(R.string.charge_now_website) + "fr_FR" +
                ChargeNowApp.getChargingAccountManager().accountTypeURIString() +
                ChargeNowApp.getResourceString(R.string.pricelist_pdf);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(pdfUrl));
        getContext().startActivity(browserIntent);
    }

    /**
     * Each arrow moves the parent pager one page back or forward. They act only when the direct
     * parent is a ChargingStationsViewPager, and the pager's setCurrentItem handles the bounds.
     */
    private void setArrows() {
        leftArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getParent() != null && getParent() instanceof ChargingStationsViewPager) {
                    ((ChargingStationsViewPager) getParent()).setCurrentItem(((ChargingStationsViewPager) getParent()).getCurrentItem() - 1);
                }
            }
        });
        rightArrow.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getParent() != null && getParent() instanceof ChargingStationsViewPager) {
                    ((ChargingStationsViewPager) getParent()).setCurrentItem(((ChargingStationsViewPager) getParent()).getCurrentItem() + 1);
                }
            }
        });
    }

    /**
     * Does nothing while location services are off. Otherwise it finds every activity that handles
     * a geo URI for the station and builds one intent per package with that app's URI. The first
     * intent becomes the chooser target and the rest go in EXTRA_INITIAL_INTENTS.
     */
    private void configureNavigation(ChargingStation station) {

        if (locationServiceValidator.isLocationOn(getContext())) {

            String link = PREFIX_DEFAULT_NAVIGATE_LINK_BY_COORDINATES + station.getLatitude() + "," + station.getLongitude();
            Intent intentGeo = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
            PackageManager packageManager = getContext().getPackageManager();

            // List of navigation apps available on device
            List<ResolveInfo> appInfoList = packageManager.queryIntentActivities(intentGeo, 0);

            List<Intent> targetedOpenIntents = new ArrayList<Intent>();

            for (ResolveInfo resolveInfo : appInfoList) {

                String packageName = resolveInfo.activityInfo.packageName;

                Intent targetedOpenIntent = new Intent(Intent.ACTION_VIEW).setPackage(packageName);

                targetedOpenIntent = getNavigateIntent(resolveInfo, targetedOpenIntent, station);
                targetedOpenIntents.add(targetedOpenIntent);
            }

            if (!targetedOpenIntents.isEmpty()) {
                // remove(0) takes the target out of the list so it is not offered a second time as
                // an initial intent.
                Intent chooserIntent = Intent.createChooser(targetedOpenIntents.remove(0), getContext().getString(R.string.navigation_apps));
                chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedOpenIntents.toArray(new Parcelable[]{}));
                getContext().startActivity(chooserIntent);
            } else {
                Log.e("PoiDetailView", "No Navigation Apps found");
            }
        }
    }

    private void configureCharging(ChargingStation station) {
        // The operator must be non-null here, because equalsIgnoreCase is called on it.
        if (station.getOperator().equalsIgnoreCase(FASTNED)) {
            launchFastNedActivity();
        } else {
            launchChargeNowChargingActivity(station);
        }
    }

    private void launchFastNedActivity() {
        Intent intent = new Intent(getContext(), Constants.FASTNED_ACTIVITY);
        intent.putExtra(Constants.TITLE, ChargeNowApp.getResourceString(R.string.fastned_label));
        intent.putExtra(Constants.SHOW_LEFT_ARROW, true);
        getContext().startActivity(intent);
    }

    /**
     * The auth mode follows the priority QR code, then RFID, then none, with a matching title. A
     * station with both QR and RFID is sent as QR_CODE.
     */
    private void launchChargeNowChargingActivity(ChargingStation station) {
        Bundle bundle = new Bundle();
        if (station.isQrCode()) {
            bundle.putString(AUTHENTICATION, QR_CODE);
            bundle.putString(Constants.TITLE, ChargeNowApp.getResourceString(R.string.qr_code));
        } else if (station.isRfid()) {
            bundle.putString(AUTHENTICATION, RFID);
            bundle.putString(Constants.TITLE, ChargeNowApp.getResourceString(R.string.rfid_card));
        } else {
            bundle.putString(AUTHENTICATION, NONE);
            bundle.putString(Constants.TITLE, ChargeNowApp.getResourceString(R.string.charge_label));
        }
        Intent intent = new Intent(getContext(), Constants.START_CHARGING_ACTIVITY);
        intent.putExtra(Constants.SHOW_LEFT_ARROW, true);
        intent.putExtras(bundle);
        getContext().startActivity(intent);
    }

    /**
     * Compares the label with the string resource in the current locale. Changing the button text
     * changes which action a click triggers.
     */
    private boolean isNavigate(Button button) {
        return button.getText().equals(getContext().getString(R.string.navigate_button));
    }

    private boolean isChargeNow(Button button) {
        return button.getText().equals(getContext().getString(R.string.charge_label));
    }

    /**
     * ChargingStation is passed here as a PoiDetails. A station at 52.5, 13.4 gives
     * "google.navigation:q=52.5,13.4" for the GOOGLE_NAVIGATE_PACKAGE app and "geo:52.5,13.4" for
     * others. The intent passed in comes back with its data set.
     */
    private Intent getNavigateIntent(ResolveInfo resolveInfo, Intent chooserIntent, PoiDetails location) {
        StringBuilder link;
        String suffixCoordinatesLink = location.getLatitude() + "," + location.getLongitude();
        boolean isGoogleMaps = GOOGLE_NAVIGATE_PACKAGE.equals(resolveInfo.activityInfo.packageName);

        link = new StringBuilder()
                .append(isGoogleMaps ? PREFIX_DEFAULT_GOOGLE_NAVIGATE : PREFIX_DEFAULT_NAVIGATE_LINK_BY_COORDINATES)
                .append(suffixCoordinatesLink);

        Log.d("PoiDetailView", "Link = " + link);
        return chooserIntent.setData(Uri.parse(link.toString()));
    }

    /**
     * Besides animating both circles, this reruns addPricingInformation, so prices follow the
     * login state at the time of the call.
     */
    public void animateCircle() {
        mPOIConnectorACView.animateCircle();
        mPOIConnectorDCView.animateCircle();
        addPricingInformation();
    }

    /**
     * Hidden arrows become INVISIBLE rather than GONE, so the header keeps its layout. The arrow
     * is looked up by id rather than through the leftArrow field.
     */
    public void enableLeftArrow(boolean shouldEnable) {
        if (!shouldEnable) {
            findViewById(R.id.left).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.left).setVisibility(View.VISIBLE);
        }
    }

    public void enableRightArrow(boolean shouldEnable) {
        if (!shouldEnable) {
            findViewById(R.id.right).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.right).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Measures with UNSPECIFIED specs on every call and returns the height the preview wants with
     * no parent limit.
     */
    public int getPreviewHeight() {
        mPreviewLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        return mPreviewLayout.getMeasuredHeight();
    }

    /**
     * The margin is cast to int before being multiplied, so fractions drop first. A 200 px layout
     * with a 16.5 px margin gives 200 + 16 * 3 = 248.
     */
    public int getPartialHeight() {
        mPartialLayout.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);

        return mPartialLayout.getMeasuredHeight() +
                (int) getResources().getDimension(R.dimen.map_controls_over_panel_margin_bottom) * 3;
    }

    @Subscribe
    public void updateInformation(ChargingStationsCompletedEvent event) {
        // Re-reads the station by id from the data manager's cache. If it is not there, nothing
        // changes and the spinners keep running.
        ChargingStation station = ChargeNowApp.getDataManager().verifyStationInCache(mStation.getId());
        if (station != null) {
            this.mStation = station;
            // Only availability, plugs and prices are redrawn. Name, address, distance, access and
            // hours stay as setData left them.
            displayConnectorCircles();
            mPOIConnectorACView.animateCircle();
            mPOIConnectorDCView.animateCircle();
            displayPlugSection();
            addPricingInformation();
            hideProgress();
        }
    }

    @Subscribe
    public void emptyBackendResponse(ChargingStationNoResponseEvent event) {
        // Matches the event ids against the primary id and any aggregated id. The loop stops at
        // the first match, since one hideProgress call is enough.
        for (String stationId : event.getStationsIds()) {
            if (mStation.getId().equals(stationId)
                    || (mStation.getAggregatedPoiIds() != null
                    && mStation.getAggregatedPoiIds().contains(stationId))) {
                hideProgress();
                break;
            }
        }
    }

    @Subscribe
    public void userLocationAcquired(UserLocationAcquiredEvent event) {
        // The event's location is passed straight through, so a null location hides the distance.
        setDistance(event.getUserLocation(), mStation);
    }

    /**
     * Swaps the spinner for the availability figure on both sides. INVISIBLE keeps each view's
     * space, so the card does not change height. showProgress is the exact reverse.
     */
    private void hideProgress() {
        mPOIConnectorACView.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
        mPOIConnectorACView.findViewById(R.id.available_connector_progress).setVisibility(VISIBLE);
        mPOIConnectorDCView.findViewById(R.id.progress).setVisibility(View.INVISIBLE);
        mPOIConnectorDCView.findViewById(R.id.available_connector_progress).setVisibility(VISIBLE);
    }

    private void showProgress() {
        mPOIConnectorACView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        mPOIConnectorACView.findViewById(R.id.available_connector_progress).setVisibility(View.INVISIBLE);
        mPOIConnectorDCView.findViewById(R.id.progress).setVisibility(View.VISIBLE);
        mPOIConnectorDCView.findViewById(R.id.available_connector_progress).setVisibility(View.INVISIBLE);
    }

    /**
     * Bus registration follows attach and detach, so a card taken off the screen is let go by the
     * bus and listens again once it is back.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        EventBus.getInstance().register(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        EventBus.getInstance().unregister(this);
    }
}
