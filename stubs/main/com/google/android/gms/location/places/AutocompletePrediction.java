// Stand-in for com.google.android.gms.location.places.AutocompletePrediction (Google Play
// services places client): one suggestion, its place id and its two lines of text.
package com.google.android.gms.location.places;

import android.text.style.CharacterStyle;

public final class AutocompletePrediction {

    private final String mPlaceId;
    private final String mPrimaryText;
    private final String mSecondaryText;

    AutocompletePrediction(String placeId, String primaryText, String secondaryText) {
        mPlaceId = placeId;
        mPrimaryText = primaryText;
        mSecondaryText = secondaryText;
    }

    public String getPlaceId() {
        return mPlaceId;
    }

    /**
     * The geocoder reports no matched ranges, so there is nothing to apply the style to.
     */
    public CharSequence getPrimaryText(CharacterStyle matchStyle) {
        return mPrimaryText;
    }

    public CharSequence getSecondaryText(CharacterStyle matchStyle) {
        return mSecondaryText;
    }
}
