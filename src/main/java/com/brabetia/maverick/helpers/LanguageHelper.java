/*
 * Maps between the app's integer language ids and Android locales. changeLocale copies the current
 * configuration, sets the locale for an id and installs the copy, while matchLocale reads the
 * current language and turns it back into an id. Unknown ids and unmatched languages both end at
 * English.
 */
package com.brabetia.maverick.helpers;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import java.util.Locale;

public class LanguageHelper {

    public static final int ENGLISH_ID = 0;
    public static final int JAPANESE_ID = 1;
    public static final int CHINESE_ID = 2;
    public static final int GERMAN_ID = 3;
    public static final int FRENCH_ID = 4;
    public static final int POLISH_ID = 5;

    /**
     * Working on a copy leaves the live Configuration alone until updateConfiguration installs the
     * new one. Polish has no Locale constant, so it is built from its language code; any id
     * outside 1 to 5, negative included, selects English.
     */
    public static void changeLocale(Resources res, int languageId) {
        Log.i(LanguageHelper.class.getSimpleName(), "changeLocale - " + languageId);
        Configuration conf = new Configuration(res.getConfiguration());
        switch (languageId) {
            case JAPANESE_ID: conf.locale = Locale.JAPANESE; break;
            case CHINESE_ID: conf.locale = Locale.CHINA; break;
            case GERMAN_ID: conf.locale = Locale.GERMAN; break;
            case FRENCH_ID: conf.locale = Locale.FRENCH; break;
            case POLISH_ID: conf.locale = new Locale("pl"); break;
            default: conf.locale = Locale.ENGLISH;
        }
        res.updateConfiguration(conf, res.getDisplayMetrics());
    }

    /**
     * From Android N the first entry of the locale list is read, before that the single locale
     * field. Only the language part is compared, so zh-TW matches CHINESE_ID just as zh-CN does;
     * the only ids returned are English, Japanese, Chinese, German or French.
     */
    public static int matchLocale(Context context){
        final String language =  Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ?  context.getResources().getConfiguration().getLocales().get(0).getLanguage(): context.getResources().getConfiguration().locale.getLanguage();
        Log.i("JP", Locale.JAPANESE.getLanguage()+"=="+language+"?");
        Log.i("zh-rCN", Locale.CHINA.getLanguage()+"=="+language+"?");
        if(language.equals(Locale.JAPANESE.getLanguage())){
            return JAPANESE_ID;
        } else if(language.equals(Locale.CHINA.getLanguage())){
            return CHINESE_ID;
        } else if(language.equals(Locale.GERMAN.getLanguage())){
            return GERMAN_ID;
        } else if(language.equals(Locale.FRENCH.getLanguage())){
            return FRENCH_ID;
        }
        return ENGLISH_ID;
    }
}
