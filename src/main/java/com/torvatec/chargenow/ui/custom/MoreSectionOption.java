/*
 * Composite row that inflates its layout into itself and fills the icon and label from the
 * optionIcon and optionText XML attributes.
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

public class MoreSectionOption extends RelativeLayout {

	public MoreSectionOption(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater.from(context).inflate(R.layout.more_section_option, this, true);
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.MoreSectionOption);
		ImageView leftIconView = (ImageView) findViewById(R.id.left_icon);
		TextView textView = (TextView) findViewById(R.id.label);
		
		// Without an icon the image is made INVISIBLE rather than GONE, so it still takes up its
		// space.
		Drawable drawable = typedArray.getDrawable(R.styleable.MoreSectionOption_optionIcon);
		if (drawable != null) {
			leftIconView.setImageDrawable(drawable);
		} else {
			leftIconView.setVisibility(View.INVISIBLE);
		}
		// If optionText is not given, the label keeps the text from its layout.
		if (typedArray .getString(R.styleable.MoreSectionOption_optionText) != null) {
			String text = typedArray.getString(R.styleable.MoreSectionOption_optionText);
			if (text != null) {
				textView.setText(text);
			}
		}
		// Returns the TypedArray for reuse; it must not be read after this.
		typedArray.recycle();
	}

}
