/*
 * Sliding panel over the map. It sets its anchor point per ToolbarOption, computes a bottom margin
 * for controls placed above the panel, and can force itself closed. getCalculatedOffSet memoizes
 * its result per slide offset, rounded up to five decimals, in a map kept by the instance.
 * closePanel zeroes the panel height, runs a layout pass, collapses the panel and clears the
 * detail flag.
 */
package com.torvatec.chargenow.ui.custom;

import android.content.Context;
import android.util.AttributeSet;

import com.torvatec.chargenow.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

public class MapSlidingUpPanelLayout extends SlidingUpPanelLayout {

    private static final float MINIMUM_ANCHOR_POINT_TO_HIDE_PANEL = 0.0001f;
    public static final BigDecimal PARTIAL_ANCHOR_POINT = BigDecimal.valueOf(0.40f);
    public static final String TAG = MapSlidingUpPanelLayout.class.getName();
    private BigDecimal mScreenHeight;

    public enum ToolbarOption {
        SEARCH, LIST, FILTER, DETAIL, RESET
    }

    /**
     * Maps a slide offset, rounded up to five decimals and stored as a float, to its computed
     * bottom margin.
     */
    private final Map<Float, Integer> mSlideCalculatedValues = new HashMap<Float, Integer>();

    private boolean mDetailValueSet;

    public MapSlidingUpPanelLayout(Context context) {
        super(context);
    }

    public MapSlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapSlidingUpPanelLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * LIST and FILTER anchor at 0.40 of the height; every other option uses the near-zero anchor.
     */
    public void setPartialAnchorPoint(ToolbarOption option) {
        switch (option) {
            case LIST:
            case FILTER:
                setAnchorPoint(PARTIAL_ANCHOR_POINT.floatValue());
                break;

            default:
                setAnchorPoint(MINIMUM_ANCHOR_POINT_TO_HIDE_PANEL);
                break;
        }
    }

    /**
     * Returns 0 for offsets of 0 or less. Otherwise margin = panelHeight + measuredHeight·s −
     * panelHeight·s + the extra dimen, with each product truncated to int. With measured height
     * 1000, panel 100 and s 0.5: 100 + 500 − 50 = 550, plus the dimen. Because keys are rounded,
     * nearby offsets share one cached value.
     */
    public int getCalculatedOffSet(float slideOffSet) {
        int bottomMarginCalculated = 0;
        if (slideOffSet > 0) {
            BigDecimal offset = BigDecimal.valueOf(slideOffSet);
            offset = offset.setScale(5, BigDecimal.ROUND_UP);
            Integer offsetValue = mSlideCalculatedValues.get(offset.floatValue());

            if (offsetValue == null) {

                final BigDecimal fullPanelShift = BigDecimal.valueOf(getMeasuredHeight()).multiply(BigDecimal.valueOf(
                        slideOffSet));

                final BigDecimal visiblePanelRegionShift = BigDecimal.valueOf(getPanelHeight()).multiply(
                        BigDecimal.valueOf(slideOffSet));

                final int slidingMovement = getPanelHeight() + fullPanelShift.intValue()
                        - visiblePanelRegionShift.intValue();
                final int extraMargin = (int) getResources().getDimension(
                        R.dimen.map_controls_over_panel_margin_bottom);
                bottomMarginCalculated = slidingMovement + extraMargin;

                offset = BigDecimal.valueOf(slideOffSet);
                offset = offset.setScale(5, BigDecimal.ROUND_UP);

                mSlideCalculatedValues.put(offset.floatValue(), bottomMarginCalculated);

            } else {
                bottomMarginCalculated = offsetValue;
            }
        }
        return bottomMarginCalculated;
    }

    public void closePanel() {
        setPanelHeight(0);
        // Runs a layout pass right after the height change, before the state is set to COLLAPSED.
        onLayout(false, 0, 0, 0, 0);
        setPanelState(PanelState.COLLAPSED);
        setDetailValueSet(false);
    }

    public boolean isDetailValueSet() {
        return mDetailValueSet;
    }

    public void setDetailValueSet(boolean detailValueSet) {
        this.mDetailValueSet = detailValueSet;
    }

    public BigDecimal getScreenHeight() {
        return mScreenHeight;
    }

    public void setScreenHeight(BigDecimal screenHeight) {
        this.mScreenHeight = screenHeight;
    }

    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
}
