/*
 * Converts language codes between three forms: the game's Lua codes, iOS-style codes such as
 * "zh_Hans", and Java codes and Locale objects. Every mapping compares exact strings, apart from
 * the case-insensitive "zh" check. When nothing matches, each method either falls back to a
 * default or passes the input through.
 */
package com.brivitor.piratesjourney.utils.common;

import com.brivitor.piratesjourney.GameActivity;
import com.brivitor.piratesjourney.R;

import java.util.Locale;

public class LocaleUitls {
    private static final String TAG = "LocaleUitls";
    private static final boolean DEBUG = false;

    /**
     * Only "zh", in any letter case, is changed, into the sp_language string resource. Other codes
     * come back as given.
     */
    public static String getIOSLanguageCodeFromJava(String lang) {
        String iosLangCode = lang;
        if (lang.compareToIgnoreCase("zh") == 0) {
            iosLangCode = GameActivity.gameActivity.getString(R.string.sp_language);
        }
        
        return iosLangCode;
    }

    /**
     * Both Chinese scripts collapse to "zh", so a later conversion back to iOS codes cannot tell
     * them apart. Other codes pass through.
     */
    public static String getJavaLanguageCodeFromIOS(String iOSLanguageCode) {
        String langCode = iOSLanguageCode;
        if (langCode.equals("zh_Hans")) {
            langCode = "zh";
        }else if (langCode.equals("zh_Hant")) {
            langCode = "zh";
        }
        
        return langCode;
    }

    /**
     * Unknown codes give "en". Lua "cn" means simplified Chinese, while Lua "zh" means traditional
     * Chinese.
     */
    public static String getIOSLanguageCodeFromLua(String gameLanguageCode) {
        String iosLangCode = "en";
        if (gameLanguageCode.equals("cn")) {
            iosLangCode = "zh_Hans";
        } else if (gameLanguageCode.equals("zh")){
            iosLangCode = "zh_Hant";
        } else if (gameLanguageCode.equals("jp")){
            iosLangCode = "ja";
        } else if (gameLanguageCode.equals("de")){
            iosLangCode = "de";
        } else if (gameLanguageCode.equals("fr")){
            iosLangCode = "fr";
        } else if (gameLanguageCode.equals("kr")){
            iosLangCode = "ko";
        } else if (gameLanguageCode.equals("it")){
            iosLangCode = "it";
        } else if (gameLanguageCode.equals("po")){
            iosLangCode = "pt";
        } else if (gameLanguageCode.equals("sp")){
            iosLangCode = "es";
        } else if (gameLanguageCode.equals("ru")){
            iosLangCode = "ru";
        }
        
        return iosLangCode;
    }

    /**
     * pt, es and ru get language-only locales with no country, while the other matches carry one.
     * Anything unmatched becomes Locale.US.
     */
    public static Locale getLocaleByIOSLanguageCode(String iosLangCode) {
        if (iosLangCode.equals("zh_Hans")) {
            return Locale.SIMPLIFIED_CHINESE;
        } else if (iosLangCode.equals("zh_Hant")){
            return Locale.TRADITIONAL_CHINESE;
        } else if (iosLangCode.equals("ja")){
            return Locale.JAPAN;
        } else if (iosLangCode.equals("de")){
            return Locale.GERMANY;
        } else if (iosLangCode.equals("fr")){
            return Locale.FRANCE;
        } else if (iosLangCode.equals("ko")){
            return Locale.KOREA;
        } else if (iosLangCode.equals("it")){
            return Locale.ITALY;
        } else if (iosLangCode.equals("pt")){
            return new Locale("pt");
        } else if (iosLangCode.equals("es")){
            return new Locale("es");
        } else if (iosLangCode.equals("ru")){
            return new Locale("ru");
        }
        return Locale.US;
    }
}
