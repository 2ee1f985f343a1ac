// Stand-in for com.google.android.gms.location.places.AutocompleteFilter (Google Play services
// places client): restrictions for autocomplete suggestions. Android's Geocoder, which the
// stand-in GeoDataApi hands on to, knows no place types, so the type filter is only kept.
package com.google.android.gms.location.places;

public final class AutocompleteFilter {

    private final int mTypeFilter;

    private AutocompleteFilter(int typeFilter) {
        mTypeFilter = typeFilter;
    }

    @Override
    public String toString() {
        return "AutocompleteFilter{typeFilter=" + mTypeFilter + "}";
    }

    public static final class Builder {

        private int mTypeFilter;

        public Builder setTypeFilter(int typeFilter) {
            mTypeFilter = typeFilter;
            return this;
        }

        public AutocompleteFilter build() {
            return new AutocompleteFilter(mTypeFilter);
        }
    }
}
