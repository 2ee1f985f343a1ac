package com.torvatec.sma.utils;

import android.content.Context;

import com.sysalio.sma.R;

import java.util.Locale;

public class SMAUtils {
	
	private final Context context;
	
	public SMAUtils(Context newContext){
		context = newContext;
	}
	
	/**
	 * Builds the password reset URL with brand, country and language query parameters.
	 * 
	 * @param brand
	 *            - brand code, e.g. BMW
	 * @return 
	 *    the password reset URL
	 */
	
	public final String getPasswordResetUrl(String brand) {
		
		// brand is inserted without encoding, so it must be URL-safe: "MINI" gives
		// ...resetPassword?b=MINI&c=...&l=...
		String url = context.getString(R.string.settings_password_reset_url) +"?b="+brand+"&c="+getCountry()+"&l="+getLanguage();

		return url;
	}
	
	/**
	 * Returns the language code for the current Language.
	 * 
	 * @return the German language code if the current language on the system is Deutsch, otherwise the British English one.
	 */
	
	public final String getLanguage() {

		// The display name is localized in the default locale, so a German device reports
		// "Deutsch". Any language that does not match falls back to the language_enGB string.
		String language = Locale.getDefault().getDisplayLanguage();
		
		if (language.equalsIgnoreCase(context.getString(R.string.deutsch)) || language.equalsIgnoreCase(context.getString(R.string.country_de))) {
			
			language = context.getString(R.string.language_deDE);
		} 
		else {
			
			language = context.getString(R.string.language_enGB);
		}

		return language;
	}
	
	/**
	 * Returns the country code for the current Country.
	 * 
	 * @return the German country code if the current country on the system is Germany, 
	 * 				otherwise the British one.
	 */
		
	public final String getCountry() {
				
		// Likewise a German device reports "Deutschland", and any other country gets the
		// country_gb string.
		String country = Locale.getDefault().getDisplayCountry();
		
		if (country.equalsIgnoreCase(context.getString(R.string.country_de)) 
				|| country.equalsIgnoreCase(context.getString(R.string.deutschland))) {
			
			country = context.getString(R.string.country_de);
		} 
		else {
			
			country = context.getString(R.string.country_gb);
		}
		
		return country;
	}

}
