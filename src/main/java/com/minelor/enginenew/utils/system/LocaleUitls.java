/*
 * Maps language codes between the short Lua codes, iOS-style identifiers and Java locales, using
 * chained equality checks. Lua codes map to iOS identifiers with en as the fallback. iOS
 * identifiers map back to Java language codes by collapsing both Chinese variants to zh. iOS
 * identifiers also map to Locale objects, with Locale.US as the fallback.
 */
package com.minelor.enginenew.utils.system;

import java.util.Locale;

public class LocaleUitls {
    private static final String TAG = "LocaleUitls";
    private static final boolean DEBUG = false;
    
    // 把lua的语言代码转换成IOS的语言代码
    public static String getIOSLanguageCodeFromLua(String aLang) {
    	// Any unlisted code, including upper-case variants, becomes en, and a null argument throws
    	// NullPointerException. For example, ger gives de and cn gives zh_Hans.
    	aLang = aLang.equals("cn") ? "zh_Hans" : (
    		aLang.equals("zh") ? "zh_Hant" : ( 
    		aLang.equals("jp") ? "ja" : (
    		aLang.equals("ger") ? "de" : (
    		aLang.equals("fr") ? "fr" : (
    		aLang.equals("kr") ? "ko" : (
    		aLang.equals("it") ? "it" : (
    		aLang.equals("po") ? "pt" : (
    		aLang.equals("sp") ? "es" : (
    		aLang.equals("ru") ? "ru" : 
    		"en")))))))));
    	return aLang;
    }
    
    // 把java的语言代码转换成IOS的语言代码
    public static String getIOSLanguageCodeFromJava(String aLang) {
    	// Returns its input unchanged.
    	return aLang;
    }
    
    // 把IOS的语言代码转换成java的语言代码
    public static String getJavaLanguageCodeFromIOS(String aLang) {
    	// Only the two Chinese identifiers change; both become zh, so the script distinction is
    	// lost.
    	aLang = aLang.equals("zh_Hans") ? "zh" : (
        		aLang.equals("zh_Hant") ? "zh" : aLang);
    	return aLang;
    }

    // 语言代码转换成javad的locale对象
    public static Locale getLocaleByIOSLanguageCode(String aLang) {
    	// Unlisted codes fall back to Locale.US. pt, es and ru get language-only locales with no
    	// country.
    	return aLang.equals("zh_Hans") ? Locale.SIMPLIFIED_CHINESE : (
        		aLang.equals("zh_Hant") ? Locale.TRADITIONAL_CHINESE : ( 
        		aLang.equals("ja") ? Locale.JAPAN : (
        		aLang.equals("de") ? Locale.GERMANY : (
        		aLang.equals("fr") ? Locale.FRANCE : (
        		aLang.equals("ko") ? Locale.KOREA : (
        		aLang.equals("it") ? Locale.ITALY : (
        		aLang.equals("pt") ? new Locale("pt") : ( 
        		aLang.equals("es") ? new Locale("es") : (
        		aLang.equals("ru") ? new Locale("ru") : 
        		Locale.US)))))))));
    }
}
