/*
 * Applies typefaces and text styling to Android text views. Each typeface getter loads a font file
 * from the app's assets through the stored Context. The result is applied to one TextView, or
 * recursively to every TextView in a view tree. Letter spacing is simulated by putting no-break
 * spaces between characters and shrinking those spaces horizontally.
 */
package com.torvatec.sma.utils;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ScaleXSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import java.util.Locale;

public class FontUtils {

	private static final String SYSALIO_SERIF_REGULAR = "fonts/sysalio_serif_regular.ttf";
	private static final String SYSALIO_SERIF_BOLD = "fonts/sysalio_serif_bold.ttf";
	
	private static final String SYSALIO_CONDENSED_REGULAR = "fonts/sysalio_cond_regular.ttf";
	private static final String SYSALIO_BOLD_CONDENSED = "fonts/sysalio_cond_bold.ttf";
	private static final String SYSALIO_REGULAR = "fonts/sysalio_regular.ttf";
	private static final String SYSALIO_BOLD = "fonts/sysalio_bold.ttf";
	private static final String SYSALIO_LIGHT_REGULAR = "fonts/sysalio_light_regular.ttf";
	
	private final Context context;	
	
	public FontUtils(Context iContext) {
		context = iContext;
		}	

	public void setTypeface (Typeface typeface, TextView tv) {

		tv.setTypeface(typeface);
		// Subpixel positioning is OR'd into the existing paint flags rather than replacing them.
		tv.setPaintFlags(tv.getPaintFlags() |  Paint.SUBPIXEL_TEXT_FLAG);
	}

	public void setTypeface (Typeface typeface, ViewGroup v) {

		// Recurses into nested groups, so every TextView in the tree, including subclasses such as
		// Button, gets the typeface. Other views are skipped.
		for ( int i = 0; i < v.getChildCount(); i ++ ) {

			View child = v.getChildAt(i);

			if ( child instanceof ViewGroup ) {
				setTypeface(typeface, (ViewGroup)child);
			}

			else if ( child instanceof TextView ) {
				TextView tv = (TextView)child;
				setTypeface(typeface, tv);
			}
		}
	}

	public void setLetterSpacing (TextView textView, float letterSpacing) {
		applyLetterSpacing(textView, letterSpacing);
	}

	/**
	 * Upper-cases with the device's default locale, so the result follows that locale's casing
	 * rules.
	 */
	public void setFontUpperCase (TextView textView, String label) {

		String uppercase = label.toUpperCase(Locale.getDefault());
		textView.setText(uppercase);
	}

	private void applyLetterSpacing (TextView textView, float letterSpacing) {

		String originalText = textView.getText().toString();
		StringBuilder builder = new StringBuilder();

		// For "abc" this builds a, space, b, space, c. Characters sit at even indexes and no-break
		// spaces at odd ones, with no trailing space.
		for ( int i = 0; i < originalText.length(); i ++ ) {

			String currentChar = "" + originalText.charAt(i);
			builder.append(currentChar);

			if (i + 1 < originalText.length()) {
				builder.append("\u00A0");
			}
		}

		originalText = builder.toString();
		SpannableString finalText = new SpannableString(originalText);

		if (originalText.length() > 1) {

			// Scales each odd-index space to (1 + letterSpacing) / 10 of its width. MEDIUM (5)
			// gives 0.6 and NORMAL (0) gives 0.1, so larger values widen the gap.
			for (int i = 1; i < originalText.length(); i += 2) {
				finalText.setSpan(new ScaleXSpan((1 + letterSpacing) / 10), i, i + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}

		textView.setText(finalText, BufferType.SPANNABLE);
	}

	/**
	 * Each getter creates a new Typeface from assets on every call.
	 */
	public Typeface getSysaLioBoldFont () {
		return Typeface.createFromAsset(context.getAssets(), SYSALIO_BOLD);
	}

	public Typeface getSysaLioBoldCondensedFont () {
		return Typeface.createFromAsset(context.getAssets(), SYSALIO_BOLD_CONDENSED);
	}

	public Typeface getSysaLioCondensedRegularFont () {
		return Typeface.createFromAsset(context.getAssets(), SYSALIO_CONDENSED_REGULAR);
	}

	public Typeface getSysaLioLightRegularFont () {
		return Typeface.createFromAsset(context.getAssets(), SYSALIO_LIGHT_REGULAR);
	}

	public Typeface getSysaLioRegularFont () {
		return Typeface.createFromAsset(context.getAssets(), SYSALIO_REGULAR);
	}

	public Typeface getSysaLioSerifBoldFont () {
		return Typeface.createFromAsset(context.getAssets(), SYSALIO_SERIF_BOLD);
	}

	public Typeface getSysaLioSerifRegularFont () {
		return Typeface.createFromAsset(context.getAssets(), SYSALIO_SERIF_REGULAR);
	}
	
	/**
	 * Values passed to setLetterSpacing as its letterSpacing argument.
	 */
	public class LetterSpacing {
		
		public static final float NORMAL = 0;
		public static final float SMALL = 4; 	
		public static final float MEDIUM = 5; 	
		public static final float LARGE = 6;
		public static final float XLARGE = 7;
	}
	
}
