/*
 * Keeps the signed-in charging account's evcoId, country code and current charging session in a
 * private SharedPreferences file. From these values it derives the locale, hotline, currency, map
 * defaults and URL pieces the app uses. processAndStoreChargingAccountData saves an evcoId,
 * classifies it with AccountType and saves the country code taken from its prefix. Later lookups
 * read these values back and map them through the CNMarket, CNLanguage and CNLocale enums, falling
 * back to German defaults. The logged-in flag lives only in memory, and logOut clears the token,
 * that flag, the stored country code and the station country filter.
 */
package com.torvatec.chargenow.data;

import android.content.Context;
import android.content.SharedPreferences;

import com.torvatec.chargenow.ChargeNowApp;
import com.torvatec.chargenow.R;
import com.torvatec.chargenow.datalayer.db.ChargeNowDataSource;
import com.torvatec.chargenow.datalayer.manager.DataManager;
import com.torvatec.chargenow.datalayer.rest.model.ChargingSession;
import com.torvatec.sma.data.objects.Token;
import com.torvatec.sma.manager.token.TokenManager;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;

import java.util.Currency;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

public final class ChargingAccountManager {
    private static final String PREFS = "Prefs";
    private static final String PREF_ACCOUNT_COUNTRY_CODE = "AccountCountryCode";
    /**
     * The stored key text differs from the constant's name, and renaming it would leave previously
     * saved sessions unreadable.
     */
    private static final String PREF_CURRENT_CHARGING_SESSION = "CurrentChargingStation";
    private static final String PREF_EVCOID = "PrefEvcoId";
    /**
     * Fallback for getAccountCountryCode and currentMarket; it must equal a CNMarket code so that
     * currentMarket can resolve it.
     */
    private static final String DEFAULT_MARKET = "DE";
    private static ChargingAccountManager sInstance;
    private final SharedPreferences mPrefs;
    /**
     * Not written to preferences, so it starts false whenever a new instance is created.
     */
    private boolean userLoggedIn;

    private ChargingAccountManager(final Context context) {
        this.mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Lazily creates the one shared instance; only the first caller's context opens the
     * preferences, and later contexts are ignored.
     */
    public static ChargingAccountManager getInstance(final Context context) {
        synchronized (context) {
            if (sInstance == null)
                sInstance = new ChargingAccountManager(context);
            return sInstance;
        }
    }

    /**
     * Null or empty ids change nothing. Any other id is stored, and an id matching the PSA pattern
     * also adds the FR filter to the station data source.
     */
    public void processAndStoreChargingAccountData(final String evcoId) {
        if (evcoId != null && !evcoId.isEmpty()) {
            setEvcoId(evcoId);
            final AccountType accountType = AccountType.fromEvcoId(evcoId);
            switch (accountType) {
                case PSA:
                    ChargeNowDataSource.getInstance(ChargeNowApp.getContext())
                            .addCountryFilter("FR");
                    break;
                default:
                    break;
            }
            // The evcoId starts with the account's country code, followed by '*'
            final int index = evcoId.indexOf("*");
            // index > 0 needs a non-empty prefix, so an id without '*' or starting with it leaves
            // the stored country code unchanged. Example: "UK*ABC*123" gives "UK", which is stored
            // as "GB" so that it matches CNMarket.UNITEDKINGDOM.
            if (index > 0) {
                String countryCode = evcoId.substring(0, index);
                if ("UK".equalsIgnoreCase(countryCode))
                    countryCode = "GB";
                setAccountCountryCode(countryCode);
            }
        }
    }

    /**
     * Builds a language_COUNTRY string. When logged in, the device language is joined to the
     * account country. For example, "en" and "AT" give "en_AT", which is not a CNLocale, so
     * AUSTRIA's default language turns it into "de_AT". An unknown country gives "de_DE". When
     * logged out, the device locale is used if it is supported, else "de_DE".
     */
    public String getAccountLocale() {
        String locale;
        // The flag is read through the app-wide manager, not through this instance's field.
        if (ChargeNowApp.getChargingAccountManager().isUserLoggedIn()) {
            final String accountCountryCode = getAccountCountryCode();
            locale = Locale.getDefault().getLanguage() + "_" + accountCountryCode;
            if (!isChargeNowLocale(locale)) {
                final CNMarket market = CNMarket.fromString(accountCountryCode);
                if (market == null)
                    locale = Locale.GERMANY.toString();
                else
                    locale = defaultLocaleForMarket(market);
            }
        } else {
            locale = Locale.getDefault().toString();
            if (!isChargeNowLocale(locale))
                locale = Locale.GERMANY.toString();
        }
        return locale;
    }

    /**
     * Matching ignores case, so "de_ch" and "de_CH" are both accepted.
     */
    public boolean isChargeNowLocale(final String locale) {
        return CNLocale.fromString(locale) != null;
    }

    private String defaultLocaleForMarket(final CNMarket market) {
        // Example: UNITEDKINGDOM gives "en" + "_" + "GB" = "en_GB".
        return market.defaultLanguage().toString() + "_" + market.toString();
    }

    /**
     * PSA accounts get one fixed number whatever the locale. Otherwise the locale is the account
     * locale when a token exists, else the raw device locale. A locale missing from the table,
     * such as "de_DE", gets the default number.
     */
    public String currentMarketCustomerHotline(final Context context) {
        final Token token = TokenManager.getInstance(context).getToken();
        final String evcoId = getEvcoId();
        final AccountType accountType = AccountType.fromEvcoId(evcoId);
        switch (accountType) {
            case PSA:
                return "+33100000001";
            default:
                final String defaultHotlineNumber = "+4930000000001";
                String locale;
                if (token != null)
                    locale = getAccountLocale();
                else
                    locale = Locale.getDefault().toString();
                final Map<String, String> hotLineNumberMap = new HashMap<>();
                hotLineNumberMap.put("de_AT", "+43800000001");
                hotLineNumberMap.put("fr_BE", "+3220000001");
                hotLineNumberMap.put("nl_BE", "+3220000001");
                hotLineNumberMap.put("fr_FR", "+33100000002");
                hotLineNumberMap.put("ja_JP", "0120000001");
                hotLineNumberMap.put("nl_NL", "+31200000001");
                hotLineNumberMap.put("de_CH", "+41800000001");
                hotLineNumberMap.put("fr_CH", "+41800000001");
                hotLineNumberMap.put("it_CH", "+41800000001");
                hotLineNumberMap.put("en_GB", "+443000000001");
                if (hotLineNumberMap.containsKey(locale)) {
                    return hotLineNumberMap.get(locale);
                }
                else {
                    return defaultHotlineNumber;
                }
        }
    }

    /**
     * Mirrors currentMarketCustomerHotline with formatted strings. Both tables and both decision
     * paths must stay in step, or the shown number and the dialled number will differ.
     */
    public String currentMarketCustomerHotlineDisplayValue(final Context context) {
        final Token token = TokenManager.getInstance(context).getToken();
        final String evcoId = getEvcoId();
        final AccountType accountType = AccountType.fromEvcoId(evcoId);
        switch (accountType) {
            case PSA:
                return "+33 1 00 00 00 01";
            default:
                final String defaultHotlineDisplayValue = "+49 30 000000001";
                String locale;
                if (token != null)
                    locale = getAccountLocale();
                else
                    locale = Locale.getDefault().toString();
                final Map<String, String> hotlineDisplayValueMap = new HashMap<>();
                hotlineDisplayValueMap.put("de_AT", "+43 800 000001");
                hotlineDisplayValueMap.put("fr_BE", "+32 2 000 00 01");
                hotlineDisplayValueMap.put("nl_BE", "+32 2 000 00 01");
                hotlineDisplayValueMap.put("fr_FR", "+33 1 00 00 00 02");
                hotlineDisplayValueMap.put("ja_JP", "0120 00 0001");
                hotlineDisplayValueMap.put("nl_NL", "+31 20 00 00 001");
                hotlineDisplayValueMap.put("de_CH", "+41 800 000 001");
                hotlineDisplayValueMap.put("fr_CH", "+41 800 000 001");
                hotlineDisplayValueMap.put("it_CH", "+41 800 000 001");
                hotlineDisplayValueMap.put("en_GB", "+44 30 0000 0001");
                if (hotlineDisplayValueMap.containsKey(locale))
                    return hotlineDisplayValueMap.get(locale);
                else
                    return defaultHotlineDisplayValue;
        }
    }

    /**
     * Only the device locale is used, never the account country, and an unsupported one becomes
     * de_DE. For fr_BE, the URL resource is formatted with "fr_BE" and "be".
     */
    public String getRegistrationURL(final Context context) {
        Locale locale = Locale.getDefault();
        if (!isChargeNowLocale(locale.toString())) {
            locale = new Locale("de", "DE");
        }
        // Lowercasing with Locale.US keeps the result independent of the device's case rules, for
        // example Turkish dotted and dotless i.
        final String country = locale.getCountry().toLowerCase(Locale.US);
        return context.getResources().getString(R.string.charge_now_registration_url,
                locale.toString(), country);
    }

    private void setAccountCountryCode(final String accountCountryCode) {
        // commit() writes synchronously, so the next getter call sees the new value.
        this.getEditor().putString(PREF_ACCOUNT_COUNTRY_CODE, accountCountryCode).commit();
    }

    public String getAccountCountryCode() {
        // Returns "DE" when no code has been stored, including after clearAccountData.
        return this.mPrefs.getString(PREF_ACCOUNT_COUNTRY_CODE, DEFAULT_MARKET);
    }

    /**
     * Only the country code is removed; the evcoId and the stored charging session stay.
     */
    public void clearAccountData() {
        this.clearAccountCountryCode();
    }

    private void clearAccountCountryCode() {
        this.getEditor().remove(PREF_ACCOUNT_COUNTRY_CODE).commit();
    }

    /**
     * Serializes the session to JSON under a single key, replacing any previously stored session.
     */
    public void setCurrentChargingSession(final ChargingSession chargingSession) {
        final Gson gson = new Gson();
        final String json = gson.toJson(chargingSession);
        this.getEditor().putString(PREF_CURRENT_CHARGING_SESSION, json).commit();
    }

    public ChargingSession getCurrentChargingSession() {
        final Gson gson = new Gson();
        final String json = this.mPrefs.getString(PREF_CURRENT_CHARGING_SESSION, "");
        // Gson builds a new object from the stored JSON, so changes to the returned session are
        // not saved until it is passed back to setCurrentChargingSession.
        return gson.fromJson(json, ChargingSession.class);
    }

    public void setEvcoId(final String evcoId) {
        this.getEditor().putString(PREF_EVCOID, evcoId).commit();
    }

    public String getEvcoId() {
        // Returns "" when unset, which AccountType.fromEvcoId maps to None.
        return this.mPrefs.getString(PREF_EVCOID, "");
    }

    public void clearEvcoId() {
        this.getEditor().remove(PREF_EVCOID).commit();
    }

    /**
     * Each call creates a new editor, so every setter above commits its own single change.
     */
    private SharedPreferences.Editor getEditor() {
        return this.mPrefs.edit();
    }

    /**
     * Clears the token first, then the in-memory flag, the stored country code and the station
     * country filter; the evcoId is kept.
     */
    public void logOut(final Context context) {
        DataManager.getInstance(context).clearToken();
        this.setUserLoggedIn(false);
        this.clearAccountData();
        ChargeNowDataSource.getInstance(context).resetCountryFilter();
    }

    public boolean isUserLoggedIn() {
        return this.userLoggedIn;
    }

    public void setUserLoggedIn(final boolean loggedIn) {
        this.userLoggedIn = loggedIn;
    }

    public CNMarket currentMarket() {
        // A stored code with no matching market falls back to GERMANY through DEFAULT_MARKET.
        CNMarket currentMarket = CNMarket.fromString(this.getAccountCountryCode());
        if (currentMarket == null) {
            currentMarket = CNMarket.fromString(DEFAULT_MARKET);
        }
        return currentMarket;
    }

    /**
     * Null or unknown codes use the current account market's currency. A known code is passed
     * through Currency.getInstance, which throws for codes it does not know. Example: "ch" matches
     * SWITZERLAND and returns "CHF".
     */
    public String currencyCodeForMarket(final String marketCountryCode) {
        if (marketCountryCode == null) {
            return this.currentMarket().currencyCode();
        }
        else {
            final CNMarket market = CNMarket.fromString(marketCountryCode);
            if (market != null) {
                return Currency.getInstance(market.currencyCode()).getCurrencyCode();
            }
        }
        return this.currentMarket().currencyCode();
    }

    /**
     * Returns the path suffix "/PSA" for PSA accounts and an empty string for all others,
     * including None.
     */
    public String accountTypeURIString() {
        final String evcoId = getEvcoId();
        final AccountType accountType = AccountType.fromEvcoId(evcoId);
        switch (accountType) {
            case PSA:
                return "/PSA";
            default:
                return "";

        }
    }

    /**
     * Classifies by evcoId format only: an empty id is None, a PSA-pattern match is PSA, and
     * anything else is BMW.
     */
    public enum AccountType {
        BMW,
        PSA,
        None;

        /**
         * Must match the whole string: "FR*DCS*000", then three uppercase letters or digits, then
         * '*' and one more, for example "FR*DCS*000AB1*X"; lowercase letters do not match.
         */
        private static final Pattern PSA_ACCOUNT_PATTERN = Pattern.compile("FR(\\*)DCS(\\*)000[A-Z0-9]{3}(\\*)[A-Z0-9]{1}");

        public static AccountType fromEvcoId(final String evcoIdString) {
            if (evcoIdString.isEmpty())
                return None;
            if (PSA_ACCOUNT_PATTERN.matcher(evcoIdString).matches())
                return PSA;
            else
                return BMW;
        }
    }

    /**
     * Each constant carries the two-letter country code that toString returns and fromString
     * matches against stored account countries.
     */
    public enum CNMarket {
        GERMANY("DE"),
        AUSTRIA("AT"),
        BELGIUM("BE"),
        NETHERLANDS("NL"),
        JAPAN("JP"),
        UNITEDKINGDOM("GB"),
        FRANCE("FR"),
        SWITZERLAND("CH");

        private final String market;

        CNMarket(final String market) {
            this.market = market;
        }

        @Override
        public String toString() {
            return this.market;
        }

        /**
         * A case-insensitive linear scan that returns null when nothing matches; the argument must
         * be non-null because it is dereferenced.
         */
        public static CNMarket fromString(final String marketString) {
            for (final CNMarket market : values()) {
                if (marketString.equalsIgnoreCase(market.toString()))
                    return market;
            }
            return null;
        }

        /**
         * GERMANY and AUSTRIA have no entry and get German, and SWITZERLAND maps to German
         * explicitly. The map is rebuilt on every call.
         */
        public CNLanguage defaultLanguage() {
            final CNLanguage defaultLanguage = CNLanguage.German;
            final Map<CNMarket, CNLanguage> languageMap = new HashMap<>();
            languageMap.put(BELGIUM, CNLanguage.French);
            languageMap.put(FRANCE, CNLanguage.French);
            languageMap.put(JAPAN, CNLanguage.Japanese);
            languageMap.put(NETHERLANDS, CNLanguage.Dutch);
            languageMap.put(SWITZERLAND, CNLanguage.German);
            languageMap.put(UNITEDKINGDOM, CNLanguage.English);
            if (languageMap.containsKey(this))
                return languageMap.get(this);
            else
                return defaultLanguage;

        }

        /**
         * Returns a fixed map position per market; GERMANY has no entry and gets the default
         * coordinate.
         */
        public LatLng defaultCoordinate() {
            final LatLng defaultCoordinate = new LatLng(51.006435, 10.037553);
            final Map<CNMarket, LatLng> coordinatesMap = new HashMap<>();
            coordinatesMap.put(AUSTRIA, new LatLng(47.529255, 14.101366));
            coordinatesMap.put(BELGIUM, new LatLng(50.746397, 4.490960));
            coordinatesMap.put(FRANCE, new LatLng(48.8566, 2.3522));
            coordinatesMap.put(NETHERLANDS, new LatLng(52.374585, 4.898535));
            coordinatesMap.put(JAPAN, new LatLng(35.685593, 139.752272));
            coordinatesMap.put(UNITEDKINGDOM, new LatLng(51.507360, -0.127759));
            coordinatesMap.put(SWITZERLAND, new LatLng(46.94809, 7.44744));
            if (coordinatesMap.containsKey(this))
                return coordinatesMap.get(this);
            else
                return defaultCoordinate;
        }

        /**
         * GERMANY, AUSTRIA and UNITEDKINGDOM keep 5.65; the other five markets use 6.9.
         */
        public float defaultZoomLevel() {
            float zoomlevel = 5.65f;
            switch (this) {
                case BELGIUM:
                    zoomlevel = 6.9f;
                    break;
                case FRANCE:
                    zoomlevel = 6.9f;
                    break;
                case NETHERLANDS:
                    zoomlevel = 6.9f;
                    break;
                case JAPAN:
                    zoomlevel = 6.9f;
                    break;
                case SWITZERLAND:
                    zoomlevel = 6.9f;
                    break;
            }
            return zoomlevel;
        }

        /**
         * EUR for every market except JAPAN, SWITZERLAND and UNITEDKINGDOM.
         */
        public String currencyCode() {
            String currencyCode = "EUR";
            switch (this) {
                case JAPAN:
                    currencyCode = "JPY";
                    break;
                case SWITZERLAND:
                    currencyCode = "CHF";
                    break;
                case UNITEDKINGDOM:
                    currencyCode = "GBP";
                    break;
                default:
                    break;
            }
            return currencyCode;
        }

        /**
         * All eight resource strings are loaded on every call; GERMANY has no map entry and
         * returns imprint_de.
         */
        public String currentMarketImprint(final Context context) {
            final String defaultImprint = context.getResources().getString(R.string.imprint_de);
            final Map<CNMarket, String> imprintMap = new HashMap<>();
            imprintMap.put(AUSTRIA, context.getResources().getString(R.string.imprint_at));
            imprintMap.put(BELGIUM, context.getResources().getString(R.string.imprint_be));
            imprintMap.put(NETHERLANDS, context.getResources().getString(R.string.imprint_nl));
            imprintMap.put(JAPAN, context.getResources().getString(R.string.imprint_jp));
            imprintMap.put(UNITEDKINGDOM, context.getResources().getString(R.string.imprint_uk));
            imprintMap.put(FRANCE, context.getResources().getString(R.string.imprint_fr));
            imprintMap.put(SWITZERLAND, context.getResources().getString(R.string.imprint_ch));
            if (imprintMap.containsKey(this))
                return imprintMap.get(this);
            else
                return defaultImprint;
        }
    }

    /**
     * Its codes form the language half of the locale strings built by defaultLocaleForMarket.
     */
    private enum CNLanguage {
        German("de"),
        French("fr"),
        Dutch("nl"),
        Japanese("ja"),
        English("en"),
        Italian("it");

        private final String language;

        CNLanguage(final String language) {
            this.language = language;
        }

        @Override
        public String toString() {
            return this.language;
        }

        public static CNLanguage fromString(final String languageString) {
            for (final CNLanguage language : values())
                if (languageString.equalsIgnoreCase(language.toString()))
                    return language;
            return null;
        }
    }

    /**
     * The closed set of language_COUNTRY strings the app treats as supported. Some constant names
     * differ in case from their values, and matching uses the values, ignoring case.
     */
    private enum CNLocale {
        de_DE("de_DE"),
        de_AT("de_AT"),
        fr_BE("fr_BE"),
        nl_BE("nl_BE"),
        fr_FR("fr_FR"),
        ja_JP("ja_JP"),
        nl_NL("nl_NL"),
        de_ch("de_CH"),
        fr_ch("fr_CH"),
        it_ch("it_CH"),
        en_gb("en_GB");

        private final String locale;

        CNLocale(final String locale) {
            this.locale = locale;
        }

        @Override
        public String toString() {
            return this.locale;
        }

        /**
         * A case-insensitive scan that returns null when nothing matches; the argument must be
         * non-null.
         */
        public static CNLocale fromString(final String localeString) {
            for (final CNLocale locale : values())
                if (localeString.equalsIgnoreCase(locale.toString()))
                    return locale;
            return null;
        }
    }
}
