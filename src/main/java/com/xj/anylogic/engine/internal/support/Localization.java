/*
 * Picks the locale for the engine. On its first call, resolveLocale reads a language code from a
 * resource bundle and cuts it at the first '0'. It then matches the code against the supported
 * languages, then against every locale the JVM offers, and caches the result. If the chosen
 * language differs from the default, it sets that locale as the JVM default, falling back to the
 * Swing component default if that fails. getLocale uses the current default when nothing is
 * forced, and getBundleNames builds resource file names from that locale.
 */
package com.xj.anylogic.engine.internal.support;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.swing.JComponent;

@SuppressWarnings("nls")
public class Localization {
	
	public static final String BUNDLE_BASE = 
			new PackedString(new long[] {
				7031826835264645599L,
				7899570024561735058L,
				4254524092091217666L }).toString();
		
	public static final String bundleName = 
			new StringBuilder(18)
			.append(BUNDLE_BASE)
			.append(ResourceLookup.bundleSuffix)
			.toString();
	
	public static final String DEFAULT_LANGUAGE_CODE = 
			new PackedString(new long[] {
					8884944559574345050L,
					-8979721482915811906L,
					1545222820086496209L,
					7640861143215838350L }).toString();

	private static final String[] SUPPORTED_LANGUAGES = 
			new String[] {
				new PackedString(new long[] {
						6370453706437947423L,
						-6574424396292450939L }).toString(),
				new PackedString(new long[] {
						-5797799414157483684L,
						-417254333815176470L }).toString(),
				new PackedString(new long[] {
						24135028299187483L,
						4814853505623583665L }).toString(),
				new PackedString(new long[] {
						-8982925409960831558L,
						5608094012810572575L }).toString(),
		};
	
	/**
	 * Set once resolveLocale has chosen forcedLocale; from then on the stored result, possibly
	 * null, is returned without reading the bundle again.
	 */
	private static boolean overridden = false;
	private static Locale forcedLocale = null;
	
	/**
	 * Jvm platform locale
	 */
	public static final Locale DEFAULT_LOCALE = Locale.getDefault();

	/**
	 * Returns the forced locale, or the current default locale if none is forced
	 * @return locale
	 */
	public static Locale getLocale() {
		// Null means the bundle gave the default language code or matched nothing, so the JVM
		// default at the time of the call is used.
		Locale resolvedLocale = resolveLocale();
        if (resolvedLocale == null) {
            resolvedLocale = Locale.getDefault();
        }		
		return resolvedLocale;
	}

	/**
	 * Trying to localize engine and swing components
	 * with Locale.setDefault() and JComponent.setDefaultLocale() 
	 * @return currently forced locale
	 */
	public static Locale resolveLocale() {
		if ( !overridden ) {
			synchronized (Localization.class) {
				if ( !overridden ) {
					String code = ResourceLookup.getString( BUNDLE_BASE, DEFAULT_LANGUAGE_CODE );
					// Everything from the first '0' on is dropped; for example, "xx0yy" becomes
					// "xx".
					int ndx = code.indexOf( '0' );
					if (ndx >= 0) {
						code = code.substring( 0, ndx );
					}
					Locale locale = null;
					// The empty body is intended: the condition runs only for its assignments. If
					// the code equals DEFAULT_LANGUAGE_CODE, locale stays null and nothing is
					// forced. Otherwise the first match from the supported locales, then from all
					// available locales, is kept, or null if there is none.
					if (DEFAULT_LANGUAGE_CODE.equals( code ) 
							|| (locale = matchLocale(code, getSupportedLocales())) != null 
							|| (locale = matchLocale(code, Locale.getAvailableLocales())) != null)
					{
						
					}
					// Recorded before any setDefault attempt, so a failure below does not make
					// resolution run again.
					forcedLocale = locale;
					overridden = true;
					// Only languages are compared; a forced locale whose language matches the
					// default is cached but not installed.
					if ( forcedLocale != null 
							&& !forcedLocale.getLanguage().equals(Locale.getDefault().getLanguage()) ) {
						try {
							Locale.setDefault( forcedLocale );
						} catch ( Throwable t ) {
							// If Locale.setDefault throws, the locale is applied only as the
							// default for Swing components.
							try {
								JComponent.setDefaultLocale( forcedLocale );				
							} catch ( Throwable t2 ) {
								EngineHelpers.rethrowIfThreadDeath( t2 );
							}
							EngineHelpers.rethrowIfThreadDeath( t );
						}
					}
				}
			}
		}
		return forcedLocale;
	}
	
	public static Locale[] getSupportedLocales() {
		// New Locale objects are built on each call, in SUPPORTED_LANGUAGES order, and that order
		// sets the match priority in matchLocale.
		Locale[] locales = new Locale[SUPPORTED_LANGUAGES.length];
		for (int i = 0; i < SUPPORTED_LANGUAGES.length; i++) {
			locales[i] = new Locale(SUPPORTED_LANGUAGES[i]);
		}
		return locales;
	}

	private static boolean isSupportedLanguage(String languageCode) {
		for ( String code : SUPPORTED_LANGUAGES ) {
			if ( code.equals(languageCode) ) {
				return true;
			}
		}
		return false;
	}

	private static Locale findLocale() {
		String code = ResourceLookup.getString( BUNDLE_BASE, DEFAULT_LANGUAGE_CODE );
		int ndx = code.indexOf( '0' );
		if (ndx >= 0) {
			code = code.substring( 0, ndx );
		}
		Locale locale = null;
		if (DEFAULT_LANGUAGE_CODE.equals( code ) 
				|| (locale = matchLocale(code, getSupportedLocales())) != null 
				|| (locale = matchLocale(code, Locale.getAvailableLocales())) != null)
		{
			
		}
		return locale;
	}

	/**
	 * Two passes: an exact toString match first, then a match on the language part only. For
	 * example, "pt_BR" returns pt_BR if it is listed, else the first listed locale whose language
	 * is "pt".
	 */
	private static Locale matchLocale(String languageCode, Locale[] locales) {
		for ( Locale locale : locales ) {
			if ( locale.toString().equals(languageCode) ) {
				return locale;
			}
		}	    
		final String language;
		final int underscore = languageCode.indexOf('_');
		if ( underscore >= 0 ) {
			language = languageCode.substring(0, underscore);
		} else {
			language = languageCode;
		}
		// Passing the language through Locale normalizes it the same way getLanguage does for the
		// candidates.
		final String simpleLanguageCode = new Locale(language,"","").getLanguage();
		for ( Locale locale : locales ) {
			if ( locale.getLanguage().equals(simpleLanguageCode) ) {
				return locale;
			}
		}
		return null;
	}

	public static String[] getBundleNames( String bundleBase, String extension ) {
		String bundleName = bundleBase.replace('.', '/');
		final Locale locale = getLocale();
		String language = locale.toString();
		List<String> candidateNames = new ArrayList<String>(4);
		while (true) {
			// For locale de_CH, extension ".properties" and base "a.b.msg", the loop yields
			// "a/b/msg_de_CH.properties", then "a/b/msg_de.properties", and the line after it adds
			// "a/b/msg.properties".
			candidateNames.add(new StringBuilder(bundleName.length() + 2 + language.length() + extension.length()). append(bundleName).append('_').append(language).append(extension).toString());
			int ndx = language.lastIndexOf('_');
			if (ndx == -1) {
				break;
			}
			language = language.substring(0, ndx);
		}
		candidateNames.add(new StringBuilder(bundleName.length() + extension.length()).append(bundleName).append(extension).toString());
		return candidateNames.toArray(new String[candidateNames.size()]);
	}

	public static boolean differsFromReferenceLanguage() {
		Locale locale = getLocale();
		// Compares only the language, against a Locale built from the same packed value as the
		// second SUPPORTED_LANGUAGES entry.
		return !locale.getLanguage().equals(new Locale( new PackedString(new long[] {
				-5797799414157483684L,
				-417254333815176470L }).toString() ).getLanguage());
	}

}
