package com.raltevo.lib.android;

/**
 * The Bing translation service, reached through the app's translation endpoint.
 */
public class TranslatorBing extends TranslatorClient {

	public TranslatorBing(String clientId, String clientSecret) {
	}
}
