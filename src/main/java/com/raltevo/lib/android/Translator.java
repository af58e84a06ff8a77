/*
 * Routes a translation request to one of two engine wrappers, both built in the constructor. The
 * service argument, compared with BING or GOOGLE, picks the engine. The source code is first
 * passed through that engine's toLanguage, while the target code goes through unchanged.
 */
package com.raltevo.lib.android;

import android.app.Activity;

/**
 * An object that provides translations using either Google or Bing Translate
 *
 */
public class Translator {

	public static final String BING = "bing";
	public static final String GOOGLE = "google";

	public static final String DEFAULT_TARGET_LANGUAGE_CODE = "en";

	public static final String ERROR_TRANSLATION = "Translation not available";

	TranslatorBing bing;
	TranslatorGoogle google;

  public Translator(final String bingTranslatorApi, final String bingTranslatorSecret, final String googleTranslatorApi) {
      bing = new TranslatorBing(bingTranslatorApi, bingTranslatorSecret);
      google = new TranslatorGoogle(googleTranslatorApi);
  }

  public String translate(final Activity context, final String sourceLanguage,
                          String targetLanguage, final String message, final String service) {

		String result;

      // service must not be null, since equals is called on it. Any other value skips both engines
      // and returns ERROR_TRANSLATION instead of throwing.
      if (service.equals(BING)) {

          // convert the source language code
          String sourceLanguageName = bing.toLanguage(sourceLanguage);
          result = bing.translate(sourceLanguageName, targetLanguage, message);

        } else if (service.equals(GOOGLE)) {

          // convert the source language code
          String sourceLanguageName = google.toLanguage(sourceLanguage);
          result = google.translate(sourceLanguageName, targetLanguage, message);
        }
        else {
          result = ERROR_TRANSLATION;
        }

      return result;
	}

}
