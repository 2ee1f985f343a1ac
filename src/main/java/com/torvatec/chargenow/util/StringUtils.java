package com.torvatec.chargenow.util;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.view.View;

import com.torvatec.chargenow.R;

/**
 * This class represents a collection of utility methods which are
 * used throughout the whole app for string operations.
 */
public final class StringUtils {

    /**
     * Private constructor, because this class only contains static members
     */
    private StringUtils() {}

    /**
     * This method is meant to be used in combination with a TextView. It converts
     * the passed string source (e.g. "bli bla blubb") into a clickable
     * string and assigns it with the matching click listener.
     *
     * @param context       Context in which the click span should be used
     * @param fullString    SourceString which is that whole string in which the span should appear
     * @param subString     String which should be the new clickspan in the large string
     * @param click         Runnable which should call on onClick()
     * @return spannable string
     */
    public static SpannableString addClickSpan(final Context context, final String fullString, final String subString, final Runnable click) {
        // The click runs the Runnable on a new background thread. It must not touch views
        // directly, and its timing against other UI work is not fixed.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(final View textView) {
                new Thread(click).start();
            }

            @Override
            public void updateDrawState(final TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
                ds.setColor(ContextCompat.getColor(context, R.color.charge_now_light_blue));
            }
        };

        // fullString must contain subString, or indexOf gives -1 and setSpan throws for the
        // negative start. Only the first occurrence becomes clickable.
        int positionStart = fullString.indexOf(subString);
        // the span must not reach past the end of the text
        int positionEnd = Math.min(subString.length() + positionStart, fullString.length());
        SpannableString ss = new SpannableString(fullString);
        ss.setSpan(clickableSpan, positionStart, positionEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        return ss;
    }

    /**
     * Bolds the first endHeader characters, with endHeader clamped to [0, length]. For "Error: x"
     * (8 chars), 20 bolds all 8 and -3 bolds nothing.
     */
    public static SpannableStringBuilder addBoldSpan(final String errorText, final int endHeader) {
        SpannableStringBuilder str = new SpannableStringBuilder(errorText);
        int endSpan = endHeader;
        if (endHeader > errorText.length()) {
            endSpan = errorText.length();
        } else if (endHeader < 0) {
            endSpan = 0;
        }

        str.setSpan(new StyleSpan(Typeface.BOLD), 0, endSpan, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return str;
    }
}
