package com.raltevo.lib.android;

import com.utils.ConnectionClass;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

/**
 * The part both translation services share: the service's language names and the request to the
 * translation endpoint, ConnectionClass.BASE_URL + "translate.php" (params text, to, from; answers
 * {"status":1,"translated":"..."}). Nothing here throws; a failed request gives
 * Translator.ERROR_TRANSLATION.
 */
abstract class TranslatorClient {

	/** A three-letter code becomes the two-letter one the service expects; any other code is kept. */
	public String toLanguage(String code) {
		try {
			String mapped = LanguageCodeHelper.mapLanguageCode(code);
			if (!mapped.equals("")) {
				return mapped;
			}
		} catch (Exception e) {
		}
		return code;
	}

	public String translate(String sourceLanguageName, String targetCode, String text) {
		try {
			List<NameValuePair> param = new ArrayList<NameValuePair>();
			param.add(new BasicNameValuePair("text", text));
			param.add(new BasicNameValuePair("to", targetCode));
			param.add(new BasicNameValuePair("from", sourceLanguageName));
			String result = ConnectionClass.getJSONResponseFromPOSTURL("translate.php", param);
			JSONObject jobj = new JSONObject(result.trim());
			if (jobj.getInt("status") == 1) {
				return jobj.getString("translated");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return Translator.ERROR_TRANSLATION;
	}
}
