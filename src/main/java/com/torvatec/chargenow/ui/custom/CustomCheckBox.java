/*
 * Shows one filter row, an icon, a label and a checkbox, inflated from a layout and set up from
 * XML attributes. A click anywhere on the row is passed to the checkbox. The checked state and the
 * checked-change listener live on the inner checkbox, reached through the public methods.
 * Ordering, equality and hashing all use the label text without regard to case, so rows sort
 * alphabetically and rows whose labels differ only in case count as equal.
 */
package com.torvatec.chargenow.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvatec.chargenow.R;

import java.util.Locale;

public class CustomCheckBox extends RelativeLayout implements Comparable {

    /**
     * The inner checkbox holds all checked state; the row keeps none of its own.
     */
    private final CheckBox checkBox;

    public CustomCheckBox(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater.from(context).inflate(R.layout.custom_check_box, this, true);

        // Attributes are read between obtain and recycle; the TypedArray must not be used after
        // recycle.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.CustomCheckBox);
        ImageView imageView = (ImageView) findViewById(R.id.filter_ic);
        TextView textView = (TextView) findViewById(R.id.filter_text);
        checkBox = (CheckBox) findViewById(R.id.filter_checkbox);

        // If no icon attribute is given, the image from the layout stays as it is.
        Drawable image = typedArray.getDrawable(R.styleable.CustomCheckBox_filterIcon);
        if (image != null) {
            imageView.setImageDrawable(image);
        }

        String text = "";
        if (typedArray.getString(R.styleable.CustomCheckBox_filterLabel) == null) {
            text = typedArray.getString(R.styleable.CustomCheckBox_filterLabel);
        }
        if (text != null) {
            textView.setText(typedArray.getString(R.styleable.CustomCheckBox_filterLabel));
        }

        // The box starts unchecked when the attribute is absent.
        checkBox.setChecked(typedArray.getBoolean(R.styleable.CustomCheckBox_filterSelected, false));

        typedArray.recycle();

        setBackground(ContextCompat.getDrawable(context, R.drawable.charge_now_white_rectangle));
        // performClick toggles the checkbox and fires its change listener, so a listener set
        // through setOnCheckedChangeListener also sees clicks on the row.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(final View view) {
                checkBox.performClick();
            }
        });
    }

    public void setCheckBoxChecked(final boolean isChecked) {
        if (checkBox != null) {
            checkBox.setChecked(isChecked);
        }
    }

    /**
     * Returns false when the checkbox lookup found nothing.
     */
    public boolean getCheckBoxChecked() {
        return ((checkBox != null) && checkBox.isChecked());
    }

    public void setOnCheckedChangeListener(final CompoundButton.OnCheckedChangeListener listener) {
        if (checkBox != null) {
            checkBox.setOnCheckedChangeListener(listener);
        }
    }

    /**
     * Casts the argument, so comparing with any other type throws ClassCastException. Example:
     * "apple" sorts before "Banana", because case is ignored.
     */
    @Override
    public int compareTo(@NonNull final Object object) {
        TextView textView = (TextView) findViewById(R.id.filter_text);
        String ownText = textView.getText().toString();
        TextView objectTextView = (TextView) ((CustomCheckBox) object).findViewById(R.id.filter_text);
        String objectText = objectTextView.getText().toString();

        return ownText.compareToIgnoreCase(objectText);
    }

    /**
     * The exact class must match, so a subclass is never equal to this class. Example: labels
     * "Fast" and "fast" are equal.
     */
    @Override
    public boolean equals(final Object object) {
        boolean equal = false;
        if (object != null && object.getClass() == getClass()) {
            TextView textView = (TextView) findViewById(R.id.filter_text);
            String ownText = textView.getText().toString();
            TextView objectTextView = (TextView) ((CustomCheckBox) object).findViewById(R.id.filter_text);
            String objectText = objectTextView.getText().toString();
            equal = ownText.equalsIgnoreCase(objectText);
        }
        return equal;
    }

    /**
     * The label is lower-cased with Locale.ROOT so that labels differing only in case hash alike,
     * in step with equals, whatever the device locale.
     */
    @Override
    public int hashCode() {
        TextView textView = (TextView) findViewById(R.id.filter_text);
        return (textView != null) ? textView.getText().toString().toLowerCase(Locale.ROOT).hashCode() : 0;
    }

    /**
     * Passing the flag on makes the inner checkbox refuse input too, not just the container.
     */
    @Override
    public void setEnabled(final boolean enabled) {
        super.setEnabled(enabled);
        checkBox.setEnabled(enabled);
    }
}
