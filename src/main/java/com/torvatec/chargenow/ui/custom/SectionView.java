/*
 * Shows a section with a header text above an embedded SectionItemView, all inflated from one
 * layout. The header is child 0 and the item is child 2. The item's icon and label are reached
 * through its own children 0 and 1. When built from XML, the Section attributes can set the
 * header, the item's icon and the item's label. The equals and hashCode overrides compare sections
 * by header text, ignoring case.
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

public class SectionView extends LinearLayout {

    private TextView mSectionText;
    private SectionItemView mSectionItemView;

    /**
     * This constructor and the three-argument one do not inflate, so the header and item fields
     * stay unset.
     */
    public SectionView(Context context) {
        super(context);
    }

    /**
     * Writes into child 1 of the embedded item, the same slot SectionItemView uses for its label.
     */
    public void setSectionItemLabel(String textLabel){
        TextView textView = (TextView) mSectionItemView.getChildAt(1);
        textView.setText(textLabel);
    }

    public SectionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        //init view
        init(context);
        // Attributes missing from the XML leave the inflated layout's text and icon as they are;
        // the typed array is recycled once all three have been read.
        TypedArray typedArray =
                getContext().obtainStyledAttributes(attrs, R.styleable.Section);
        String sectionText = (String) typedArray.getText(R.styleable.Section_sectionHeader);
        if (sectionText != null) {
            mSectionText.setText(sectionText);
        }

        Drawable icon = typedArray.getDrawable(R.styleable.Section_sectionIcon);
        if (icon != null) {
            ImageView imageView = (ImageView) mSectionItemView.getChildAt(0);
            imageView.setImageDrawable(icon);
        }

        String text = (String) typedArray.getText(R.styleable.Section_sectionLabel);
        if (text != null) {
            TextView textView = (TextView) mSectionItemView.getChildAt(1);
            textView.setText(text);
        }
        typedArray.recycle();
    }

    public SectionView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }


    private void init(Context context) {
        View view;
        LayoutInflater inflater = LayoutInflater.from(context);
        view = inflater.inflate(R.layout.single_section, this, true);
        init(view);
    }

    private void init(View view) {
        setBackgroundColor(Color.TRANSPARENT);
        LinearLayout singleSectionOption = (LinearLayout) view;

        mSectionText = (TextView) singleSectionOption.getChildAt(0);
        // Child 1 is skipped; only the header at index 0 and the item at index 2 are kept.
        mSectionItemView = (SectionItemView) singleSectionOption.getChildAt(2);
    }


    @Override
    public boolean equals(Object o) {
        boolean equals = false;
        if (o != null && o.getClass() == this.getClass()) {
            String thisText = ((TextView) this.findViewById(R.id.section_main_label)).getText().toString();
            String oText = ((TextView) ((SectionView) o).findViewById(R.id.section_main_label)).getText().toString();
            equals = thisText.equalsIgnoreCase(oText);
        }
        return equals;
    }

    @Override
    public int hashCode() {
        TextView view = (TextView) this.findViewById(R.id.section_main_label);
        int hashCode = 0;
        if (view != null) {
            hashCode = view.getText().toString().toLowerCase(Locale.ROOT).hashCode();
        }
        return hashCode;
    }


}
