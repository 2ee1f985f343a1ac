/*
 * Shows one operator logo in a vertical section inflated from operator_section, and hides the
 * whole section when no logo applies. Each constructor runs init, which binds the logo ImageView
 * that displayOperatorLogo later fills. The drawable is chosen by a case-insensitive match on the
 * operator name.
 */
package com.torvatec.chargenow.ui.custom;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torvatec.chargenow.R;

import java.util.Locale;

public class OperatorSectionView extends LinearLayout {

    private ImageView mOperatorLogo;

    public OperatorSectionView(Context context) {
        super(context);
        init();
    }

    public OperatorSectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public OperatorSectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);

        final View root = inflate(getContext(), R.layout.operator_section, this);
        mOperatorLogo = (ImageView) root.findViewById(R.id.operator_logo);
    }

    /**
     * A null operator, or any name other than the three matched ones, sets the section to GONE so
     * it takes no space. A match sets VISIBLE, which undoes an earlier GONE when the view is
     * reused for another station.
     */
    public void displayOperatorLogo(String operator) {
        if (operator == null) {
            setVisibility(GONE);
        } else {
            // Lowercasing with Locale.US keeps the match independent of the device locale; under a
            // Turkish locale "CPS GENIE" would lowercase with a dotless i and miss its case.
            switch (operator.toLowerCase(Locale.US)) {
                case "chargemaster":
                    mOperatorLogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.polar_logo));
                    setVisibility(VISIBLE);
                    break;
                case "chargepoint":
                    mOperatorLogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.chargepoint_logo));
                    setVisibility(VISIBLE);
                    break;
                case "cps genie":
                    mOperatorLogo.setImageDrawable(ContextCompat.getDrawable(getContext(), R.drawable.geniepoint_logo));
                    setVisibility(VISIBLE);
                    break;
                default:
                    setVisibility(GONE);
                    break;
            }
        }
    }
}
