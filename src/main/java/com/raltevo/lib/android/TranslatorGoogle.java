package com.raltevo.lib.android;

/**
 * The Google translation service, reached through the app's translation endpoint.
 */
public class TranslatorGoogle extends TranslatorClient {

	public TranslatorGoogle(String apiKey) {
	}
}
