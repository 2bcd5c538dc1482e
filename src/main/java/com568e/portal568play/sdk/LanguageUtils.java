/*
 * Keeps the UI language and country for the process and restores them from the private
 * "sdk568play" preferences on first use, falling back to "vi"/"VN" when no language is saved.
 * updateLang applies a pair to the app resources' configuration and saves it, so the next start
 * restores it. The no-argument form reapplies the pair already held. isEqualLang compares only the
 * language, ignoring case.
 */
package com568e.portal568play.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.text.TextUtils;

import java.util.Locale;

class LanguageUtils {
	/**
	 * Created lazily by the first getInstance call, and the context passed then is kept for every
	 * later call.
	 */
	private static LanguageUtils instance = null;
	private String currentCountry;
	private String currentLang;
	private Context context;
	private SharedPreferences pref;
	
	public static LanguageUtils getInstance(Context context) {
		if(instance == null) {
			instance = new LanguageUtils(context);
		}
		
		return instance;
	}
	
	private LanguageUtils(Context context) {
		this.context = context;
		
		pref = context.getSharedPreferences("sdk568play", Context.MODE_PRIVATE);
		
		currentLang = pref.getString("gui_lang", null);
		currentCountry = pref.getString("gui_country", null);
		
		// Country is set to its default only together with an empty language, so a saved language
		// with no saved country keeps a null country.
		if(TextUtils.isEmpty(currentLang)) {
			currentLang = "vi";
			currentCountry = "VN";
		}
	}
	
	public boolean isEqualLang(String lang) {
		LogUtil.getInstance().log("[LanguageUtils] currentLang: " + currentLang);
		return currentLang.equalsIgnoreCase(lang);
	}
	
	public void updateLang() {
		updateLang(currentCountry, currentLang);
	}
	
	public void updateLang(String country, String lang) {
		this.currentCountry = country;
		this.currentLang = lang;
		
		Configuration config = context.getResources().getConfiguration();
		
		config.locale = new Locale(lang, country);
		context.getResources().updateConfiguration(config, context.getResources().getDisplayMetrics());
		
		SharedPreferences.Editor editor = pref.edit();
		editor.putString("gui_country", country);
		editor.putString("gui_lang", lang);
		editor.commit();
	}
}
