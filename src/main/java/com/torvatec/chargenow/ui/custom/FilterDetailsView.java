/*
 * Shows the charging-point filter panel, with plug-type checkboxes, access checkboxes and three
 * switches. On creation it restores their state from DataManager, and it writes the state back
 * after changes. Each change listener first keeps the "all" boxes consistent with the individual
 * choices. storeSelectedFilterOptions then packs the eleven values into a boolean array, saves it
 * as PoiFilterOptions and posts a FilterEvent on the EventBus. The reset button, the back key and
 * the close button all act on this same box state. Closing is handed to an enclosing
 * MapSlidingUpPanelLayout.
 */
package com.torvatec.chargenow.ui.custom;

import android.content.Context;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.torvatec.chargenow.ChargeNowApp;
import com.torvatec.chargenow.R;
import com.torvatec.chargenow.datalayer.eventbus.EventBus;
import com.torvatec.chargenow.datalayer.events.FilterEvent;
import com.torvatec.chargenow.datalayer.manager.DataManager;
import com.torvatec.chargenow.datalayer.rest.enums.PoiFilterType;
import com.torvatec.chargenow.datalayer.rest.model.poi.PoiFilterOptions;
import com.torvatec.chargenow.interfaces.OnScrollingListener;

import java.util.TreeSet;

public class FilterDetailsView extends RelativeLayout implements OnScrollingListener {

    /**
     * Child positions in mPlugTypeLayout where orderOptionsAlphabetically reinserts the sorted
     * options of each group: plugs, access and other.
     */
    private static final int ITEM_PLUG_STARTING_POSITION = 3;
    private static final int ITEM_ACCESS_STARTING_POSITION = 12;
    private static final int ITEM_OTHER_STARTING_POSITION = 16;

    private CustomCheckBox allPlug;
    private CustomCheckBox ccsPlug;
    private CustomCheckBox chademoPlug;
    private CustomCheckBox houseHoldPlug;
    private CustomCheckBox type1Plug;
    private CustomCheckBox type2Plug;
    private CustomCheckBox type3Plug;
    private CustomCheckBox allAccess;
    private CustomCheckBox rfid;
    private CustomCheckBox qr;
    private CustomSwitch indoor;
    private CustomSwitch open24h;
    private CustomSwitch freeOfCharge;

    private LinearLayout mPlugTypeLayout;

    private DataManager mDataManager;
    /**
     * True only while the reset button applies defaults. Any store triggered during the reset
     * returns without saving, so exactly one store runs after it.
     */
    private boolean mReset;

    /**
     * Created lazily on the first post and then reused, so every post sends the same FilterEvent
     * instance.
     */
    private FilterEvent mFilterEvent;

    public FilterDetailsView(Context context) {
        super(context);
        init();
    }

    public FilterDetailsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public FilterDetailsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Inflates with attachToRoot true, which adds a direct child and so triggers the EventBus
     * registration in onViewAdded.
     */
    private void init() {
        setBackgroundColor(ContextCompat.getColor(getContext(), R.color.charge_now_off_white));
        View rootView = LayoutInflater.from(getContext()).inflate(R.layout.fragment_filter_options, this, true);
        init(rootView);
    }

    /**
     * Order matters. setupViews looks up every box and attaches the "all" and switch listeners,
     * then setActiveSwitches applies the saved or default state. Only after that are the
     * individual plug and access listeners attached, so the restore does not run them.
     */
    private void init(View view) {
        setBackgroundColor(Color.TRANSPARENT);
        mDataManager = DataManager.getInstance(ChargeNowApp.getContext());
        mPlugTypeLayout = (LinearLayout) view.findViewById(R.id.filter_options_layout);
        setupViews();
        setActiveSwitches();
        setPlugCheckboxListener();
    }

    private void setPlugCheckboxListener() {
        // Shared by all six plug boxes: a change first syncs the "all plugs" box, then saves.
        final OnCheckedChangeListener plugTypeCheckListener = new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                resetAllPlug(isChecked);
                storeSelectedFilterOptions();
            }
        };

        ccsPlug.setOnCheckedChangeListener(plugTypeCheckListener);
        chademoPlug.setOnCheckedChangeListener(plugTypeCheckListener);
        houseHoldPlug.setOnCheckedChangeListener(plugTypeCheckListener);
        type1Plug.setOnCheckedChangeListener(plugTypeCheckListener);
        type2Plug.setOnCheckedChangeListener(plugTypeCheckListener);
        type3Plug.setOnCheckedChangeListener(plugTypeCheckListener);
        // RFID and QR exclude each other. With QR checked, checking RFID unchecks QR and leaves
        // only RFID set. Unchecking RFID leaves QR untouched.
        rfid.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                resetAllAccess(isChecked);
                if (isChecked) {
                    qr.setCheckBoxChecked(false);
                }
                storeSelectedFilterOptions();
            }
        });
        // Mirror of the RFID listener with the two boxes swapped.
        qr.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                resetAllAccess(isChecked);
                if (isChecked) {
                    rfid.setCheckBoxChecked(false);
                }
                storeSelectedFilterOptions();
            }
        });
    }

    /**
     * Checking any plug clears "all plugs". Unchecking one restores "all plugs" only when none of
     * the six remain; unchecking Type 2 while CCS is still set leaves it off.
     */
    private void resetAllPlug(boolean isChecked) {
        if (isChecked) {
            allPlug.setCheckBoxChecked(false);
        } else {

            if (noPlugChecked()) {
                allPlug.setCheckBoxChecked(true);
            }
        }
    }

    /**
     * Same rule for access: "all access" is re-checked only when neither RFID nor QR is checked.
     */
    private void resetAllAccess(boolean isChecked) {
        if (isChecked) {
            allAccess.setCheckBoxChecked(false);
        } else {
            if (noAccessChecked()) {

                allAccess.setCheckBoxChecked(true);
            }
        }
    }

    /**
     * True only when all six plug boxes, across both the DC pair and the AC group, are unchecked.
     */
    private boolean noPlugChecked() {
        boolean noDCPlugChecked = (!ccsPlug.getCheckBoxChecked() && !chademoPlug.getCheckBoxChecked());

        boolean noACPlugChecked = (!houseHoldPlug.getCheckBoxChecked() && !type1Plug.getCheckBoxChecked() &&
                !type2Plug.getCheckBoxChecked() && !type3Plug.getCheckBoxChecked());
        return noACPlugChecked && noDCPlugChecked;
    }

    private boolean noAccessChecked() {
        return !(rfid.getCheckBoxChecked() || qr.getCheckBoxChecked());
    }

    private void setupViews() {
        ImageView close = (ImageView) findViewById(R.id.close_button);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                closePanel();

            }
        });

        ImageView resetButton = (ImageView) findViewById(R.id.reset_button);
        resetButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag brackets setDefaultFilterOptions so its box changes are not stored one
                // by one. The store after clearing it saves the defaults and posts one
                // FilterEvent.
                mReset = true;
                setDefaultFilterOptions();
                mReset = false;
                storeSelectedFilterOptions();
            }
        });
        initPlugs();
        initAccess();
        initOther();
    }

    private void initOther() {
        freeOfCharge = (CustomSwitch) findViewById(R.id.filter_free);
        indoor = (CustomSwitch) findViewById(R.id.filter_indoor);
        open24h = (CustomSwitch) findViewById(R.id.filter_open_24h);
        orderOptionsAlphabetically(ITEM_OTHER_STARTING_POSITION, freeOfCharge, indoor, open24h);
        OnCheckedChangeListener listener = new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                storeSelectedFilterOptions();

            }
        };
        freeOfCharge.setOnCheckedChangeListener(listener);
        indoor.setOnCheckedChangeListener(listener);
        open24h.setOnCheckedChangeListener(listener);
    }

    private void initPlugs() {
        allPlug = (CustomCheckBox) findViewById(R.id.all_plug_type);
        ccsPlug = (CustomCheckBox) findViewById(R.id.filter_ccs_only);
        chademoPlug = (CustomCheckBox) findViewById(R.id.filter_chademo_only);
        houseHoldPlug = (CustomCheckBox) findViewById(R.id.filter_household_only);
        type1Plug = (CustomCheckBox) findViewById(R.id.filter_type1_only);
        type2Plug = (CustomCheckBox) findViewById(R.id.filter_type2_only);
        type3Plug = (CustomCheckBox) findViewById(R.id.filter_type3_only);
        orderOptionsAlphabetically(ITEM_PLUG_STARTING_POSITION, ccsPlug, chademoPlug, houseHoldPlug, type1Plug, type2Plug, type3Plug);
        // Checking "all plugs" clears each specific plug and disables the box, so it cannot be
        // unchecked by tapping it. The else branch runs when something else unchecks it, such as
        // resetAllPlug after a plug is checked; it saves and re-enables the box.
        allPlug.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    ccsPlug.setCheckBoxChecked(false);
                    chademoPlug.setCheckBoxChecked(false);
                    houseHoldPlug.setCheckBoxChecked(false);
                    type1Plug.setCheckBoxChecked(false);
                    type2Plug.setCheckBoxChecked(false);
                    type3Plug.setCheckBoxChecked(false);
                    allPlug.setEnabled(false);
                } else {
                    storeSelectedFilterOptions();
                    allPlug.setEnabled(true);
                }
            }
        });
    }

    private void initAccess() {
        allAccess = (CustomCheckBox) findViewById(R.id.all_access_type);
        rfid = (CustomCheckBox) findViewById(R.id.filter_rfid_card);
        qr = (CustomCheckBox) findViewById(R.id.filter_qr_code);
        orderOptionsAlphabetically(ITEM_ACCESS_STARTING_POSITION, rfid, qr);
        // Same pattern as "all plugs", applied to RFID and QR.
        allAccess.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                if (isChecked) {
                    rfid.setCheckBoxChecked(false);
                    qr.setCheckBoxChecked(false);
                    allAccess.setEnabled(false);
                } else {
                    storeSelectedFilterOptions();
                    allAccess.setEnabled(true);
                }
            }
        });
    }
    /**
     * Removes every given view from mPlugTypeLayout, then reinserts them at startIndex,
     * startIndex+1 and onward in TreeSet order. Removing all of them first keeps the insertion
     * indices independent of where the views sat before. A TreeSet without a comparator uses
     * natural ordering, so each view must implement Comparable or add throws ClassCastException.
     * Views that compare as equal are kept only once.
     */
    private void orderOptionsAlphabetically(int startIndex, View... customViews) {
        TreeSet<View> sortedItems = new TreeSet<View>();
        int index;
        for (View customView : customViews) {
            sortedItems.add(customView);
            mPlugTypeLayout.removeView(customView);
        }
        index = startIndex;
        for (View item : sortedItems) {
            mPlugTypeLayout.addView(item, index);
            index++;
        }
    }

    private void setActiveSwitches() {
        // With no saved options the defaults are only applied to the boxes; nothing is stored
        // here.
        if (mDataManager.getFilterOptions() != null) {

            PoiFilterOptions filterOptions = mDataManager.getFilterOptions();
            setChecked(filterOptions.getActiveFilterSwitches());

        } else {
            setDefaultFilterOptions();
        }
    }

    private void storeSelectedFilterOptions() {
        if (!mReset) {
            // The array length follows PoiFilterType, but indices 0 to 10 are hard-coded. They
            // must match the ordinals that setChecked reads, so index 6 must be the RFID ordinal,
            // and the enum needs at least eleven constants.
            boolean[] activeFilterSwitches = new boolean[PoiFilterType.values().length];
            activeFilterSwitches[0] = ccsPlug.getCheckBoxChecked();
            activeFilterSwitches[1] = chademoPlug.getCheckBoxChecked();
            activeFilterSwitches[2] = houseHoldPlug.getCheckBoxChecked();
            activeFilterSwitches[3] = type1Plug.getCheckBoxChecked();
            activeFilterSwitches[4] = type2Plug.getCheckBoxChecked();
            activeFilterSwitches[5] = type3Plug.getCheckBoxChecked();
            activeFilterSwitches[6] = rfid.getCheckBoxChecked();
            activeFilterSwitches[7] = qr.getCheckBoxChecked();
            activeFilterSwitches[8] = freeOfCharge.getCheckBoxChecked();
            activeFilterSwitches[9] = indoor.getCheckBoxChecked();
            activeFilterSwitches[10] = open24h.getCheckBoxChecked();
            PoiFilterOptions poiFilterOptions = new PoiFilterOptions(activeFilterSwitches);
            mDataManager.setFilterOptions(poiFilterOptions);
            Log.e("PoiFilterOptionType", "PoiFilterOptionType saved: " + poiFilterOptions.toString());
            // Posted after saving, so DataManager already holds the new options when the event
            // goes out.
            sendFilterEvent();
        }
    }

    /**
     * Clears every individual option and checks both "all" boxes; it stores nothing itself.
     */
    private void setDefaultFilterOptions() {
        ccsPlug.setCheckBoxChecked(false);
        chademoPlug.setCheckBoxChecked(false);
        houseHoldPlug.setCheckBoxChecked(false);
        type1Plug.setCheckBoxChecked(false);
        type2Plug.setCheckBoxChecked(false);
        type3Plug.setCheckBoxChecked(false);
        allPlug.setCheckBoxChecked(true);
        rfid.setCheckBoxChecked(false);
        qr.setCheckBoxChecked(false);
        allAccess.setCheckBoxChecked(true);
        freeOfCharge.setCheckBoxChecked(false);
        open24h.setCheckBoxChecked(false);
        indoor.setCheckBoxChecked(false);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = false;
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                storeSelectedFilterOptions();
                closePanel();
                handled = true;
                break;
            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }
        return handled;
    }

    /**
     * Reads each option by PoiFilterType ordinal. Each "all" box is derived after its group is
     * set: if only CCS is true, "all plugs" ends off, and with RFID and QR false "all access" ends
     * on.
     */
    private void setChecked(boolean[] options) {

        ccsPlug.setCheckBoxChecked(options[PoiFilterType.CCS.ordinal()]);
        chademoPlug.setCheckBoxChecked(options[PoiFilterType.CHADEMO.ordinal()]);
        houseHoldPlug.setCheckBoxChecked(options[PoiFilterType.HOUSEHOLD.ordinal()]);
        type1Plug.setCheckBoxChecked(options[PoiFilterType.TYPE_1.ordinal()]);
        type2Plug.setCheckBoxChecked(options[PoiFilterType.TYPE_2.ordinal()]);
        type3Plug.setCheckBoxChecked(options[PoiFilterType.TYPE_3.ordinal()]);
        allPlug.setCheckBoxChecked(noPlugChecked());
        rfid.setCheckBoxChecked(options[PoiFilterType.RFID.ordinal()]);
        qr.setCheckBoxChecked(options[PoiFilterType.QR.ordinal()]);
        allAccess.setCheckBoxChecked(noAccessChecked());
        freeOfCharge.setCheckBoxChecked(options[PoiFilterType.FREE_OF_CHARGE.ordinal()]);
        indoor.setCheckBoxChecked(options[PoiFilterType.INDOOR.ordinal()]);
        open24h.setCheckBoxChecked(options[PoiFilterType.OPEN_24_HOURS.ordinal()]);
    }

    private void sendFilterEvent() {
        if (mFilterEvent == null) {
            mFilterEvent = new FilterEvent();
        }
        EventBus.getInstance().post(mFilterEvent);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        EventBus.getInstance().register(this);
    }

    @Override
    public void onViewRemoved(View child) {
        super.onViewRemoved(child);
        EventBus.getInstance().unregister(this);
    }

    /**
     * Closes only when the parent of this view's accessibility parent is a
     * MapSlidingUpPanelLayout; in any other hierarchy nothing happens.
     */
    private void closePanel() {
        if (getParentForAccessibility() != null) {
            View rootParent = (View) getParentForAccessibility();
            if (rootParent != null && rootParent.getParent() != null) {
                View slidingUpPanel = (View) rootParent.getParent();
                if (slidingUpPanel instanceof MapSlidingUpPanelLayout)
                    ((MapSlidingUpPanelLayout) slidingUpPanel).closePanel();
            }
        }
    }

    @Override
    public void smoothScrollToTop() {
        // Posted to run on the UI thread after pending work. scrollTo jumps to the top without
        // animating.
        post(new Runnable() {
            @Override
            public void run() {
                findViewById(R.id.filter_options_scrollview).scrollTo(0, 0);
            }
        });
    }
}
