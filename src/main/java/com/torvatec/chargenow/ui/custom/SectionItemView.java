/*
 * Displays one section row with an icon and a text label, taken by position from the children of
 * an inflated layout: index 0 is the icon and index 1 is the label. When built from XML, the
 * SectionItem attributes can set both. The equals and hashCode overrides compare rows by label,
 * ignoring case, so rows with the same label count as equal in sets and maps.
 */
package com.torvatec.chargenow.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torvatec.chargenow.R;

import java.util.Locale;

public class SectionItemView extends LinearLayout {

    private ImageView mIcon;
    private TextView mSectionItemText;

    public SectionItemView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Needs the children from init, so it works only on views made by the first two constructors.
     */
    public void setSectionLabel(String addressLabel){
        mSectionItemText.setText(addressLabel);
    }

    public SectionItemView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);

        // The typed array is read for the icon and text and then recycled at the end; missing
        // attributes leave the layout's defaults.
        TypedArray typedArray =
                getContext().obtainStyledAttributes(attrs, R.styleable.SectionItem);

        Drawable icon = typedArray.getDrawable(R.styleable.SectionItem_itemIcon);
        if (icon != null) {
            mIcon.setImageDrawable(icon);
        }

        String text = (String) typedArray.getText(R.styleable.SectionItem_itemText);
        if (text != null) {
            mSectionItemText.setText(text);
        }

        typedArray.recycle();
    }

    public SectionItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    private void init(Context context) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.single_section_option, this, true);
        init(view);
    }

    /**
     * Because inflate attaches to this view, the view passed in is this one, and its children are
     * read by index.
     */
    private void init(View view) {
        setBackgroundColor(Color.TRANSPARENT);
        LinearLayout singleSectionOption = (LinearLayout) view;

        mIcon = (ImageView) singleSectionOption.getChildAt(0);
        mSectionItemText = (TextView) singleSectionOption.getChildAt(1);
    }


    /**
     * Two rows are equal when both are of exactly this class and the texts of their
     * single_section_text views match ignoring case. Null or a different class gives false.
     */
    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (o != null && o.getClass() == this.getClass()) {
            String thisText = ((TextView) this.findViewById(R.id.single_section_text)).getText().toString();
            String oText = ((TextView) ((SectionItemView) o).findViewById(R.id.single_section_text)).getText().toString();
            equals = thisText.equalsIgnoreCase(oText);
        }
        return equals;
    }

    @Override
    public int hashCode() {
        TextView view = (TextView) this.findViewById(R.id.single_section_text);
        int hashCode = 0;
        if (view != null) {
            hashCode = view.getText().toString().toLowerCase(Locale.ROOT).hashCode();
        }
        return hashCode;
    }


}
