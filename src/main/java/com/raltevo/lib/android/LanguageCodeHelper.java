/*
 * Converts language codes between two conventions and looks up English display names for them.
 * Everything is static data and static methods. mapLanguageCode turns three-letter codes, plus the
 * chi_sim and chi_tra forms, into short codes. getTranslationLanguageName turns a short code into
 * a name by searching two pairs of parallel arrays: the general list first, then the Bing list.
 * The two calls can be chained, e.g. "deu" maps to "de", which the first list names "German".
 * Lookups only read the public arrays, and any caller could change those arrays in place.
 */
package com.raltevo.lib.android;

import android.util.Log;

public class LanguageCodeHelper
{

    /**
     * Always throws, so the class cannot be instantiated even through reflection; every member is
     * used statically.
     */
    private LanguageCodeHelper()
    {
        throw new AssertionError();
    }

    /**
     * Log tag for every message written by getTranslationLanguageName, so those lines appear under
     * AndroidRuntime in logcat.
     */
    public static final String TAG="AndroidRuntime";

    /**
     * A null argument throws NullPointerException because equals is invoked on languageCode.
     * Matching is exact and case-sensitive, so "DEU" yields the empty string.
     */
    public static String mapLanguageCode(String languageCode)
    {

        // Keys are tested top to bottom and the first match wins; an unlisted code falls through
        // to the empty string, e.g. "xyz" returns "". The results feed getTranslationLanguageName:
        // "chi_sim" gives "zh-CN", which language6391 names "Chinese (Simplified)". "heb" gives
        // "he", which language6391 lacks, so the name "Hebrew" comes from languages6391_bing.
        return languageCode.equals("afr") ? "af" :
                languageCode.equals("sqi") ? "sq" :
                languageCode.equals("ara") ? "ar" :
                languageCode.equals("aze") ? "az" :
                languageCode.equals("eus") ? "eu" :
                languageCode.equals("bel") ? "be" :
                languageCode.equals("ben") ? "bn" :
                languageCode.equals("bul") ? "bg" :
                languageCode.equals("cat") ? "ca" :
                languageCode.equals("chi_sim") ? "zh-CN" :
                languageCode.equals("chi_tra") ? "zh-TW" :
                languageCode.equals("hrv") ? "hr" :
                languageCode.equals("ces") ? "cs" :
                languageCode.equals("dan") ? "da" :
                languageCode.equals("nld") ? "nl" :
                languageCode.equals("eng") ? "en" :
                languageCode.equals("est") ? "et" :
                languageCode.equals("fin") ? "fi" :
                languageCode.equals("fra") ? "fr" :
                languageCode.equals("glg") ? "gl" :
                languageCode.equals("deu") ? "de" :
                languageCode.equals("ell") ? "el" :
                languageCode.equals("heb") ? "he" :
                languageCode.equals("hin") ? "hi" :
                languageCode.equals("hun") ? "hu" :
                languageCode.equals("isl") ? "is" :
                languageCode.equals("ind") ? "id" :
                languageCode.equals("ita") ? "it" :
                languageCode.equals("jpn") ? "ja" :
                languageCode.equals("kan") ? "kn" :
                languageCode.equals("kor") ? "ko" :
                languageCode.equals("lav") ? "lv" :
                languageCode.equals("lit") ? "lt" :
                languageCode.equals("mkd") ? "mk" :
                languageCode.equals("msa") ? "ms" :
                languageCode.equals("mal") ? "ml" :
                languageCode.equals("mlt") ? "mt" :
                languageCode.equals("nor") ? "no" :
                languageCode.equals("pol") ? "pl" :
                languageCode.equals("por") ? "pt" :
                languageCode.equals("ron") ? "ro" :
                languageCode.equals("rus") ? "ru" :
                languageCode.equals("srp") ? "sr" :
                languageCode.equals("slk") ? "sk" :
                languageCode.equals("slv") ? "sl" :
                languageCode.equals("spa") ? "es" :
                languageCode.equals("swa") ? "sw" :
                languageCode.equals("swe") ? "sv" :
                languageCode.equals("tgl") ? "tl" :
                languageCode.equals("tam") ? "ta" :
                languageCode.equals("tel") ? "te" :
                languageCode.equals("tha") ? "th" :
                languageCode.equals("tur") ? "tr" :
                languageCode.equals("ukr") ? "uk" :
                languageCode.equals("vie") ? "vi" : "";
    }

    /**
     * Parallel to languageNames: the code at index i is named by languageNames[i], e.g. index 0
     * "yi" pairs with "Yiddish". Both arrays must keep the same length and order, or
     * getTranslationLanguageName returns the wrong name or indexes past the end of languageNames.
     * Entries include region forms such as "zh-TW" and three-letter ones such as "hmn". The list
     * runs in reverse alphabetical order of the names.
     */
    public static final String[] language6391 = {
                                                "yi",
                                                "cy",
                                                "vi",
                                                "ur",
                                                "uk",
                                                "tr",
                                                "th",
                                                "te",
                                                "ta",
                                                "tl",
                                                "sv",
                                                "sw",
                                                "es",
                                                "sl",
                                                "sk",
                                                "sr",
                                                "ru",
                                                "ro",
                                                "pt",
                                                "pl",
                                                "fa",
                                                "no",
                                                "mr",
                                                "mt",
                                                "ms",
                                                "mk",
                                                "lt",
                                                "lv",
                                                "lo",
                                                "ko",
                                                "kn",
                                                "jw",
                                                "ja",
                                                "it",
                                                "ga",
                                                "id",
                                                "is",
                                                "hu",
                                                "hmn",
                                                "hi",
                                                "iw",
                                                "ht",
                                                "gu",
                                                "el",
                                                "de",
                                                "ka",
                                                "gl",
                                                "fr",
                                                "fi",
                                                "et",
                                                "en",
                                                "nl",
                                                "da",
                                                "cs",
                                                "hr",
                                                "zh-TW",
                                                "zh-CN",
                                                "zh",
                                                "ceb",
                                                "ca",
                                                "bg",
                                                "bs",
                                                "bn",
                                                "be",
                                                "eu",
                                                "az",
                                                "ar",
                                                "sq",
                                                "af"
                                            };


    /**
     * English names indexed exactly like language6391; inserting here without a matching insertion
     * there shifts every later pairing.
     */
    public static final String[] languageNames = {
                                                         "Yiddish",
                                                         "Welsh",
                                                         "Vietnamese",
                                                         "Urdu",
                                                         "Ukrainian",
                                                         "Turkish",
                                                         "Thai",
                                                         "Telugu",
                                                         "Tamil",
                                                         "Tagalog",
                                                         "Swedish",
                                                         "Swahili",
                                                         "Spanish",
                                                         "Slovenian",
                                                         "Slovak",
                                                         "Serbian",
                                                         "Russian",
                                                         "Romanian",
                                                         "Portuguese",
                                                         "Polish",
                                                         "Persian",
                                                         "Norwegian",
                                                         "Marathi",
                                                         "Maltese",
                                                         "Malay",
                                                         "Macedonian",
                                                         "Lithuanian",
                                                         "Latvian",
                                                         "Lao",
                                                         "Korean",
                                                         "Kannada",
                                                         "Javanese",
                                                         "Japanese",
                                                         "Italian",
                                                         "Irish",
                                                         "Indonesian",
                                                         "Icelandic",
                                                         "Hungarian",
                                                         "Hmong",
                                                         "Hindi",
                                                         "Hebrew",
                                                         "Haitian",
                                                         "Gujarati",
                                                         "Greek",
                                                         "German",
                                                         "Georgian",
                                                         "Galician",
                                                         "French",
                                                         "Finnish",
                                                         "Estonian",
                                                         "English",
                                                         "Dutch",
                                                         "Danish",
                                                         "Czech",
                                                         "Croatian",
                                                         "Chinese (Traditional)",
                                                         "Chinese (Simplified)",
                                                         "Chinese",
                                                         "Cebuano",
                                                         "Catalan",
                                                         "Bulgarian",
                                                         "Bosnian",
                                                         "Bengali",
                                                         "Belarusian",
                                                         "Basque",
                                                         "Azeri",
                                                         "Arabic",
                                                         "Albanian",
                                                         "Afrikaans"
                                                     };

    /**
     * Bing code list, searched only after language6391 finds no match. Index 0 holds the empty
     * string, paired with "Auto-detect". Codes such as "zh-CHS" and "mww" appear only here.
     */
    public static final String[]languages6391_bing={ "","ar","bg","ca","zh-CHS","zh-CHT","cs","da","nl","en","et","fi","fr","de","el","ht","he","hi","mww","hu","id","it","ja","ko","lv","lt","ms","mt","no","fa","pl","pt","ro","ru","sk","sl","es","sv","th","tr","uk","ur","vi"};
    /**
     * Names parallel to languages6391_bing by index, with the same number of entries, e.g. index 1
     * "ar" pairs with "Arabic".
     */
    public static final String[]languageNames_bing={"Auto-detect","Arabic","Bulgarian","Catalan","Chinese (Simplified)","Chinese (Traditional)","Czech","Danish","Dutch","English","Estonian","Finnish","French","German","Greek","Haitian Creole","Hebrew","Hindi","Hmong","Hungarian","Indonesian","Italian","Japanese","Korean","Latvian","Lithuanian","Malay","Maltese","Norwegian","Persian","Polish","Portuguese","Romanian","Russian","Slovak","Slovenian","Spanish","Swedish","Thai","Turkish","Ukrainian","Urdu","Vietnamese"};

    /**
     * Returns the English name for a code, or the empty string if neither list has it. A null code
     * matches nothing, because equals on each array element returns false, so it is logged and
     * yields "". A code found in both lists takes its name from the first, e.g. "ht" gives
     * "Haitian" rather than "Haitian Creole".
     */
    public static String getTranslationLanguageName(String languageCode)
    {

        // Linear scan; the first equal entry wins, so a code repeated later in the array would
        // never be reached.
        for(int i = 0; i < language6391.length; i++)
        {
            // Comparison is exact and case-sensitive, so "EN" is not found in either list.
            if(language6391[i].equals(languageCode))
            {
                // Logs the pair found, e.g. "getTranslationLanguageName: de->German".
                Log.d(TAG, "getTranslationLanguageName: "+languageCode+"->"+languageNames[i]);
                return languageNames[i];
            }
        }
        // Reached only when language6391 has no match. An empty code matches index 0 here and
        // returns "Auto-detect". An unknown code passed through mapLanguageCode ends the same way,
        // since that method returns "".
        for(int i=0;i<languages6391_bing.length;i++)
        {
            if(languages6391_bing[i].equals(languageCode))
            {
                // Uses a different prefix from the first loop, so hits in the two lists can be
                // told apart in logcat.
                Log.d(TAG, "languageCode: "+languageCode+"->"+languageNames_bing[i]);
                return languageNames_bing[i];
            }}

        // Logged at debug level before falling back, so misses show up in logcat under TAG.
        Log.d(TAG, "getTranslationLanguageName: Could not find language name for ISO 693-1: " + languageCode);
        // Empty string marks not found; no entry in either name array is empty, so callers can
        // test the result with isEmpty.
        return "";
    }

}
