package com.renririx.athleticsmaniagames;

import android.content.Context;

import com.renririx.athleticsmaniagames.server.LoginResponse;
import com.renririx.athleticsmaniagames.tools.Helper;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class Languages {
    /**
     * LANGUAGES, LANGUAGES_STR and LANGUAGES_FOR_SERVER are parallel lists. The same index must
     * describe the same entry in all three, so add or remove entries in all three at once.
     */
    public static final List<String> LANGUAGES = Arrays.asList("bs", "cs", "da", "de", "et",
            "en", "es_AR", "es_CL", "es", "fr", "hr", "it", "lv", "lt", "hu", "mk", "nl", "nb",
            "pl", "pt", "pt_BR", "ro", "sk", "sl", "fi", "sv", "tr", "be", "bg", "ru", "sr", "uk",
            "ka", "zh");
    public static final List<String> LANGUAGES_STR = Arrays.asList("Bosanski", "Čeština",
            "Dansk", "Deutsch", "Eesti", "English", "Español, Argentina", "Español, Chile",
            "Español, España", "Français", "Hrvatski", "Italiano", "Latviešu", "Lietuvių",
            "Magyar", "M\u0430\u043a\u0435\u0434\u043e\u043d\u0441\u043a\u0438", "Nederlands", "Norsk", "Polski", "Português", "Português, Brasil",
            "Română", "Slovenčina", "Slovenščina", "Suomi", "Svenska", "Türkçe",
            "Беларуская", "Български", "Русский", "Српски", "Українська", "ქართული ენა", "中文");
    /**
     * Several entries share a server code: "es" appears three times, "pt" twice, and "nb" maps to
     * "no". indexOf on this list returns the first match, so "es" gives index 6, "es_AR".
     */
    public static final List<String> LANGUAGES_FOR_SERVER = Arrays.asList("bs", "cs", "da", "de",
            "et", "en", "es", "es", "es", "fr", "hr", "it", "lv", "lt", "hu", "mk", "nl", "no", "pl",
            "pt", "pt", "ro", "sk", "sl", "fi", "sv", "tr", "be", "bg", "ru", "sr", "uk", "ka", "zh");

    private static final String DEFAULT_LANGUAGE = "en";

    // Returns the default language (language code) if there is any,
    // otherwise returns 'en', which is English, the default language of the app
    public static String getDefaultLanguageForServer(Context context) {
        Locale systemLocale = context.getResources().getConfiguration().locale;
        String systemLang = systemLocale.getLanguage();
        String systemCountry = systemLocale.getCountry();

        // First check if the exact match is present, 'language_country'
        int pos = LANGUAGES.indexOf(systemLang + "_" + systemCountry);
        // For example, "de_AT" is absent, so the check below finds "de"; "nb_NO" ends up as "no".
        if (pos != -1) {
            return LANGUAGES_FOR_SERVER.get(pos);
        }

        // Check if we have 'language', without country
        pos = LANGUAGES.indexOf(systemLang);
        if (pos != -1) {
            return LANGUAGES_FOR_SERVER.get(pos);
        }

        // Default is English
        return DEFAULT_LANGUAGE;
    }

    public static Locale getAppLocale() {
        // Before login the device locale is used. After login, a missing or unmatched lang gives
        // English, not the device locale.
        if (AthleticsApplication.currentLogin == null) {
            return Locale.getDefault();
        } else {
            String lang = AthleticsApplication.currentLogin.lang;
            if (!Helper.nullOrEmpty(lang)) {
                // Lang, if set, will be a code for the server, 'de', 'es', etc.
                // Convert it to, 'de', 'es_AR', etc.
                int pos = Languages.LANGUAGES_FOR_SERVER.indexOf(lang);
                if (pos != -1) {
                    String localeStr = LANGUAGES.get(pos);
                    String split[] = localeStr.split("_");
                    if (split.length == 1) {
                        return new Locale(split[0]);
                    } else {
                        return new Locale(split[0], split[1]);
                    }
                }
            }
        }

        // If we couldn't find language in the server language format,
        // return the default language which is English
        return new Locale(DEFAULT_LANGUAGE);
    }

    public static int getCurrentSelection() {
        // Falls back to index 0, the first LANGUAGES entry, when there is no login or the code is
        // unknown.
        int selection = 0;
        if (AthleticsApplication.currentLogin != null && !Helper.nullOrEmpty(AthleticsApplication.currentLogin.lang)) {
            // The language set on the server, maybe the default language, or if the player changed language
            // in the game, this is the one having the changed language.
            int pos = LANGUAGES_FOR_SERVER.indexOf(AthleticsApplication.currentLogin.lang);

            if (pos != -1)
                selection = pos;
        }

        return selection;
    }
}
