/*
 * Switches the app's UI locale at runtime and maps language choices between stored names, enum
 * values and display labels. switchLanguage turns a ScopeLanguageType into a Locale and hands it
 * to setLanguage, which writes it into the current resource configuration. getLanguageTypeByName
 * parses a stored name back into the enum, and getLanguageNameByType returns a localized label for
 * showing the choice.
 */
package com.jalnotix.android.object;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.jalnotix.android.R;

import java.util.Locale;

public class ScopeLanguage {

    public static void setLanguage (Context context, Locale locale) {
        Resources resources = context.getResources();
        Configuration config = resources.getConfiguration();
        DisplayMetrics dm = resources.getDisplayMetrics();
        // Mutates the configuration held by these resources and reapplies it; only resources
        // reached through this context change, and views already inflated keep their text.
        config.locale = locale;
        resources.updateConfiguration(config, dm);
    }
    
    public static void switchLanguage (Context context, ScopeLanguageType languageType) {
        
        // System resources hold the device locale rather than the app's overridden one, so
        // AUTOMATIC restores the device language even after a manual switch.
        Locale locale = Resources.getSystem().getConfiguration().locale;
        
        switch (languageType) {
            case AUTOMATIC :
                break;
            case ENGLISH:
                locale = Locale.ENGLISH;
                break;
            case SIMPLIFIED_CHINESE:
                locale = Locale.SIMPLIFIED_CHINESE;
                break;
            case TRADITIONAL_CHINESE:
                locale = Locale.TRADITIONAL_CHINESE;
                break;
        }
        
        setLanguage(context, locale);
    }
    
    public static ScopeLanguageType getLanguageTypeByName (String typeStringName) {
        
        // Matches the enum names exactly, case included: ENGLISH yields ENGLISH while english
        // falls through to AUTOMATIC. A null name throws here.
        if(typeStringName.equals(ScopeLanguageType.AUTOMATIC.toString())) {
            return ScopeLanguageType.AUTOMATIC;
        } else if(typeStringName.equals(ScopeLanguageType.ENGLISH.toString())) {
            return ScopeLanguageType.ENGLISH;
        } else if(typeStringName.equals(ScopeLanguageType.SIMPLIFIED_CHINESE.toString())) {
            return ScopeLanguageType.SIMPLIFIED_CHINESE;
        } else if(typeStringName.equals(ScopeLanguageType.TRADITIONAL_CHINESE.toString())) {
            return ScopeLanguageType.TRADITIONAL_CHINESE;
        }
        
        // return AUTOMATIC as default
        return ScopeLanguageType.AUTOMATIC;
    }
    
    public static String getLanguageNameByType (Context context, ScopeLanguageType languageType) {
        
        // Stays empty only for a constant with no case below.
        String languageName = "";
        
        switch (languageType) {
            case AUTOMATIC :
                languageName = context.getString(R.string.scope_user_edit_profile_change_language_activity_automatic);
                break;
            case ENGLISH:
                languageName = context.getString(R.string.scope_user_edit_profile_change_language_activity_english);
                break;
            case SIMPLIFIED_CHINESE:
                languageName = context.getString(R.string.scope_user_edit_profile_change_language_activity_simplified_chinese);
                break;
            case TRADITIONAL_CHINESE:
                languageName = context.getString(R.string.scope_user_edit_profile_change_language_activity_traditional_chinese);
                break;
        }
        
        return languageName;
    }
}
