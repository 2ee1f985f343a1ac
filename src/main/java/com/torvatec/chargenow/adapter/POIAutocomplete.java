package com.torvatec.chargenow.adapter;

/**
 * A single place autocomplete prediction.
 */
public class POIAutocomplete {
    /**
     * The place ID to identify the place.
     */
    private final CharSequence placeId;

    /**
     * The primary description of the place.
     */
    private final CharSequence primaryDescription;

    /**
     * The secondary description of the place.
     */
    private final CharSequence secondaryDescription;

    /**
     * Constructor for the POIAutocomplete object.
     *
     * @param placeId               the place ID.
     * @param primaryDescription    the place primary description.
     * @param secondaryDescription  the place secondary description.
     */
    POIAutocomplete(CharSequence placeId, CharSequence primaryDescription, CharSequence secondaryDescription) {
        // Package-private, so only classes in this package can create predictions.
        this.placeId = placeId;
        this.primaryDescription = primaryDescription;
        this.secondaryDescription = secondaryDescription;
    }

    /**
     * Prints the POIAutocomplete address on a single line.
     *
     * @return the POIAutocomplete address as a String.
     */
    @Override
    public String toString() {
        // Joins both parts with one space, e.g. "Munich" and "Germany" give "Munich Germany"; a
        // null description throws NullPointerException here.
        return primaryDescription.toString() + " " + secondaryDescription.toString();
    }

    public CharSequence getPlaceId() {
        return placeId;
    }

    public CharSequence getPrimaryDescription() {
        return primaryDescription;
    }

    public CharSequence getSecondaryDescription() {
        return secondaryDescription;
    }
}
