/*
 * Shows one filter row, an icon, a label and a SwitchCompat toggle, inflated from a layout and set
 * up from XML attributes. A click anywhere on the row is passed to the switch. The public setter,
 * getter and listener methods all act on the inner switch. Ordering, equality and hashing use the
 * label text without regard to case, so rows sort alphabetically and rows whose labels differ only
 * in case count as equal.
 */
package com.torvatec.chargenow.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.SwitchCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvatec.chargenow.R;

import java.util.Locale;

public class CustomSwitch extends RelativeLayout implements Comparable {

    /**
     * The inner switch holds all on/off state; the row keeps none of its own.
     */
    private final SwitchCompat mSwitch;

    public CustomSwitch(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.custom_switch, this, true);

        // Attributes are read between obtain and recycle; the TypedArray must not be used after
        // recycle.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomSwitch);
        ImageView imageView = (ImageView) findViewById(R.id.filter_ic);
        TextView textView = (TextView) findViewById(R.id.filter_text);
        mSwitch = (SwitchCompat) findViewById(R.id.filter_switch);

        // If no icon attribute is given, the image from the layout stays as it is.
        Drawable image = typedArray.getDrawable(R.styleable.CustomSwitch_filterIcon);
        if (image != null) {
            imageView.setImageDrawable(image);
        }

        String text = "";
        if (typedArray.getString(R.styleable.CustomSwitch_filterLabel) == null) {
            text = typedArray.getString(R.styleable.CustomSwitch_filterLabel);
        }
        if (text != null) {
            textView.setText(typedArray.getString(R.styleable.CustomSwitch_filterLabel));
        }

        // The switch starts off when the attribute is absent.
        mSwitch.setChecked(typedArray.getBoolean(R.styleable.CustomSwitch_filterSelected, false));

        typedArray.recycle();

        setBackground(ContextCompat.getDrawable(context, R.drawable.charge_now_white_rectangle));
        // performClick toggles the switch and fires its change listener, so a listener registered
        // here also sees clicks on the row.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                mSwitch.performClick();
            }
        });
    }

    /**
     * Sets the state of the inner switch.
     */
    public void setCheckBoxChecked(final boolean isChecked) {
        if (mSwitch != null) {
            mSwitch.setChecked(isChecked);
        }
    }

    /**
     * Returns false when the switch lookup found nothing.
     */
    public boolean getCheckBoxChecked() {
        return ((mSwitch != null) && mSwitch.isChecked());
    }

    public void setOnCheckedChangeListener(final CompoundButton.OnCheckedChangeListener listener) {
        mSwitch.setOnCheckedChangeListener(listener);
    }

    /**
     * Casts the argument, so comparing with any other type throws ClassCastException. Labels are
     * ordered ignoring case, so "apple" comes before "Banana".
     */
    @Override
    public int compareTo(@NonNull final Object object) {
        TextView textView = (TextView) findViewById(R.id.filter_text);
        String ownText = textView.getText().toString();
        TextView objectTextView = (TextView) ((CustomSwitch) object).findViewById(R.id.filter_text);
        String objectText = objectTextView.getText().toString();

        return ownText.compareToIgnoreCase(objectText);
    }

    /**
     * The exact class must match, so a subclass is never equal to this class. Labels differing
     * only in case are equal.
     */
    @Override
    public boolean equals(final Object object) {
        boolean equal = false;
        if (object != null && object.getClass() == getClass()) {
            TextView textView = (TextView) findViewById(R.id.filter_text);
            String ownText = textView.getText().toString();
            TextView objectTextView = (TextView) ((CustomSwitch) object).findViewById(R.id.filter_text);
            String objectText = objectTextView.getText().toString();
            equal = ownText.equalsIgnoreCase(objectText);
        }
        return equal;
    }

    /**
     * The label is lower-cased with Locale.ROOT so that labels differing only in case hash alike,
     * in step with equals.
     */
    @Override
    public int hashCode() {
        TextView textView = (TextView) findViewById(R.id.filter_text);
        return (textView != null) ? textView.getText().toString().toLowerCase(Locale.ROOT).hashCode() : 0;
    }

}
