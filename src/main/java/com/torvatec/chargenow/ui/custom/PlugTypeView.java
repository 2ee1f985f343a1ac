/*
 * Compound view that shows one plug type as an icon, a count prefixed with "x ", a price and a
 * type label, inflated from plug_type_layout. Both constructors inflate first, and the attribute
 * constructor then applies the optional plugIcon and plugText attributes over what the layout
 * shows. Child views are taken by index, so this view's first four children must be icon, count,
 * price and label in that order. equals and hashCode compare views by the text of their
 * plug_type_label child, ignoring case.
 */
package com.torvatec.chargenow.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvatec.chargenow.R;

import java.util.Locale;

public class PlugTypeView extends RelativeLayout {

    private static final String PLUG_COUNT_PREFIX = "x ";
    private ImageView mIcon;
    private TextView mPlugTypeCount;
    private TextView mPlugTypePrice;
    private TextView mPlugTypeTextView;

    /**
     * This constructor we used to programmatically initialise the view
     *
     * @param context the current context
     */
    public PlugTypeView(Context context) {

        super(context);
        //Inflate our layout
        init(context);
    }

    /**
     * A count of zero or less hides the whole view instead of showing "x 0"; a count of 2 shows "x
     * 2" and makes the view visible again.
     */
    public void setCount(int count) {
        if (count > 0) {
            mPlugTypeCount.setText(PLUG_COUNT_PREFIX + count);
            setVisibility(View.VISIBLE);
        } else {
            setVisibility(View.GONE);
        }
    }

    public void setPrice(String amount) {
        mPlugTypePrice.setText(amount);
    }

    public PlugTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        //Inflate our layout
        init(context);


        // Recycle only after the last read.
        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.PlugType);

        Drawable iconDrawable = a.getDrawable(R.styleable.PlugType_plugIcon);
        // Null means the attribute was not set, so the layout's own icon stays; the same holds for
        // the text below.
        if (iconDrawable != null) {
            mIcon.setImageDrawable(iconDrawable);
        }

        String typeText = (String) a.getText(R.styleable.PlugType_plugText);
        if (typeText != null) {
            mPlugTypeTextView.setText(typeText);
        }

        a.recycle();
    }

    private void init(Context context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        init(inflater.inflate(R.layout.plug_type_layout,
                this,
                true));
    }

    private void init(View root) {
        // The inflate call attached the layout to this view and returned it, so root is this view
        // and the indexes count its direct children.
        RelativeLayout parent = (RelativeLayout) root;
        mIcon = (ImageView) parent.getChildAt(0);
        mPlugTypeCount = (TextView) parent.getChildAt(1);
        mPlugTypePrice = (TextView) parent.getChildAt(2);
        mPlugTypeTextView = (TextView) parent.getChildAt(3);
    }

    /**
     * Views are equal when their label texts match ignoring case, so "Type 2" equals "TYPE 2"; an
     * object of any other class, or null, is never equal.
     */
    @Override
    public boolean equals(Object o) {
        boolean same = false;

        if (o != null && o.getClass() == this.getClass()) {

            TextView label = (TextView) findViewById(R.id.plug_type_label);
            String labelText = label.getText().toString();

            TextView otherLabel = (TextView) (((PlugTypeView) o).findViewById(R.id.plug_type_label));
            String otherLabelText = otherLabel.getText().toString();

            same = labelText.equalsIgnoreCase(otherLabelText);
        }
        return same;
    }

    @Override
    public int hashCode() {

        TextView label = (TextView) findViewById(R.id.plug_type_label);

        // Lowercasing with Locale.ROOT gives labels that differ only in case the same hash,
        // matching equals; a view without the label hashes to zero.
        return label != null ? label.getText().toString().toLowerCase(Locale.ROOT).hashCode() : 0;
    }
}
