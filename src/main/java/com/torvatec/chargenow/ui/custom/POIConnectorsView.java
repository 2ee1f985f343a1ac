/*
 * Renders one connector group of a charging station, AC or DC: a label, a circle view of available
 * against total connectors, and up to three small plug-type icons. displayConnectorInformation is
 * the entry point. It resets the icon slot cursor and stores the station, then for the chosen type
 * sets the label and circle data, greys or blackens the text depending on the total, clears all
 * three icons and fills slots in order for each plug type with a nonzero total. mTotalConnectors
 * and mNextConnectorPosition are written by that pass and read by animateCircle and
 * showPlugComponents, so both act on the last displayed group.
 */
package com.torvatec.chargenow.ui.custom;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvatec.chargenow.ChargeNowApp;
import com.torvatec.chargenow.R;
import com.torvatec.chargenow.datalayer.rest.enums.PoiType;
import com.torvatec.chargenow.datalayer.rest.model.chargingstation.ChargingStation;

public class POIConnectorsView extends LinearLayout {
    /**
     * Slot numbers for the three small plug icons, filled in this order by showPlugComponents.
     */
    private static final int CONNECTOR_POSITION_ONE   = 1;
    private static final int CONNECTOR_POSITION_TWO   = 2;
    private static final int CONNECTOR_POSITION_THREE = 3;

    private TextView             mConnectorText;
    private LinearLayout         mTypeConnectorLayout;
    private ConnectorsCircleView mConnector;
    private ImageView            mPlugOneSmallIcon;
    private ImageView            mPlugTwoSmallIcon;
    private ImageView            mPlugThreeSmallIcon;

    /**
     * Total connectors of the last displayed group; zero or less greys the text and stops
     * animateCircle from running.
     */
    private int              mTotalConnectors;
    /**
     * Next free icon slot. It is reset to one on each display call and advanced once for each plug
     * type that gets an icon.
     */
    private int              mNextConnectorPosition;
    private ChargingStation  mStation;

    public POIConnectorsView(Context context) {
        super(context);
        init();
    }

    public POIConnectorsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public POIConnectorsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }


    private void init() {
        setOrientation(LinearLayout.HORIZONTAL);
        setBackgroundColor(Color.TRANSPARENT);

        // Inflating with this view as parent attaches the layout, so the returned root is this
        // view and the lookups in init(View) search the inflated children.
        final View root = inflate(getContext(), R.layout.connectors_information_layout, this);
        init(root);
    }

    private void init(View root) {

        mTypeConnectorLayout = (LinearLayout) root.findViewById(R.id.type_connector_layout);

        mConnectorText = (TextView) root.findViewById(R.id.type_connector_text);

        mConnector = (ConnectorsCircleView) root.findViewById(R.id.available_connector_progress);

        mPlugOneSmallIcon = (ImageView) root.findViewById(R.id.plug_one);
        mPlugTwoSmallIcon = (ImageView) root.findViewById(R.id.plug_two);
        mPlugThreeSmallIcon = (ImageView) root.findViewById(R.id.plug_three);

    }


    /**
     * Any type other than AC, DC included, takes the DC path, and a null type throws in the
     * switch. The available count goes to the circle view unchanged; the list adapter passes -1
     * when availability is unknown.
     */
    public void displayConnectorInformation(final ChargingStation station, final PoiType type, int numberConnectorAvailable) {
        // Resetting the cursor here lets a recycled row start filling icons from the first slot
        // again.
        mNextConnectorPosition = CONNECTOR_POSITION_ONE;
        mStation = station;
        switch (type) {

            case AC:

                displayACInformation(numberConnectorAvailable, station);

                break;
            default:

                displayDefaultConnectorInformation(numberConnectorAvailable, station);

        }
    }

    private void displayACInformation(int availableConnectors,
                                      final ChargingStation station) {
        mConnectorText.setText(getResources().getString(R.string.ac));
        mConnector.setData(availableConnectors, station.computeACTotal());

        mTotalConnectors = station.computeACTotal();

        // Colour follows the total, not the available count: a group with 4 AC connectors and 0
        // available stays black, while one with 0 total turns grey.
        processConnectors();

        // Clearing all slots before filling stops a row reused from a station with three plug
        // types from keeping an icon when the new station has fewer.
        refreshPlugConnectors();

        displayACPlugSmallIcons();

    }

    private void displayDefaultConnectorInformation(int availableConnectors,
                                                    ChargingStation station) {
        mConnectorText.setText(getResources().getString(R.string.dc));
        mConnector.setData(availableConnectors, station.computeDCTotal());

        mTotalConnectors = station.computeDCTotal();
        processConnectors();

        refreshPlugConnectors();

        displayDCPlugSmallIcons();
    }

    private void processConnectors() {
        if (mTotalConnectors < 1) {
            disableConnectors();
        } else {
            enableConnectors();
        }
    }

    private void enableConnectors() {

        mConnectorText.setTextColor(ContextCompat.getColor(ChargeNowApp.getContext(), R.color.charge_now_black));

        TextView txtAvailableConnector = ((TextView) mTypeConnectorLayout.findViewById(R.id.available_type_connector_text));

        txtAvailableConnector.setTextColor(ContextCompat.getColor(ChargeNowApp.getContext(), R.color.charge_now_black));

    }

    private void disableConnectors() {

        mConnectorText.setTextColor(ContextCompat.getColor(ChargeNowApp.getContext(), R.color.charge_now_light_gray));

        TextView txtAvailableConnector = ((TextView) mTypeConnectorLayout.findViewById(R.id.available_type_connector_text));

        txtAvailableConnector.setTextColor(ContextCompat.getColor(ChargeNowApp.getContext(), R.color.charge_now_light_gray));

    }

    private void refreshPlugConnectors() {

        mPlugOneSmallIcon.setImageDrawable(null);
        mPlugTwoSmallIcon.setImageDrawable(null);
        mPlugThreeSmallIcon.setImageDrawable(null);

    }

    private void displayACPlugSmallIcons() {

        // Call order sets slot order. A station with household and Type 2 plugs shows household in
        // slot one and Type 2 in slot two, leaving slot three empty.
        showPlugComponents(mStation.getBaseHouseholdCount().getTotal(), R.drawable.household_small);
        showPlugComponents(mStation.getBaseType1Count().getTotal(), R.drawable.type_one_small);
        showPlugComponents(mStation.getBaseType2Count().getTotal(), R.drawable.type_two_small);
        showPlugComponents(mStation.getBaseType3Count().getTotal(), R.drawable.type_three_small);

    }


    private void displayDCPlugSmallIcons() {

        showPlugComponents(mStation.getBaseComboType2Count().getTotal(),R.drawable.ccs_small);
        showPlugComponents(mStation.getBaseCHAdeMOCount().getTotal(),R.drawable.chademo_small);

    }


    /**
     * Positions 2 and 3 map to their own icons, and position 1 to the first icon. Each shown plug
     * advances the position by one; a plug beyond the three slots gets no icon.
     */
    private void showPlugComponents(int total, int plugSmallIconDrawable) {

        // A zero or negative total uses no slot. Example: AC totals household 0, Type 1 2, Type 2
        // 3, Type 3 1 put Type 1, Type 2 and Type 3 into slots one to three.
        if (total > 0 && mNextConnectorPosition <= CONNECTOR_POSITION_THREE) {

            ImageView plugSmallIcon;
            switch (mNextConnectorPosition) {

                case CONNECTOR_POSITION_TWO:
                    plugSmallIcon = mPlugTwoSmallIcon;
                    break;
                case CONNECTOR_POSITION_THREE:
                    plugSmallIcon = mPlugThreeSmallIcon;
                    break;
                default:
                    plugSmallIcon = mPlugOneSmallIcon;

            }

            plugSmallIcon.setImageDrawable(ContextCompat.getDrawable(ChargeNowApp.getContext(), plugSmallIconDrawable));
            // The colour filter tints every icon black whatever the drawable's own colour.
            plugSmallIcon.setColorFilter(ContextCompat.getColor(ChargeNowApp.getContext(), android.R.color.black));

            ++mNextConnectorPosition;

        }


    }


    public void animateCircle() {

        // A group whose last total was zero or less keeps its circle still.
        if (mTotalConnectors > 0) {
            mConnector.animateCircle();
        }
    }
}
