/*
 * Current-country lookup interface plus a static helper naming a country code.
 */
package org.melrano.tor;

import java.util.Locale;

public interface LocationUtils {
    String getCurrentCountry();

    static String getCountryDisplayName(String isoCountryCode) {
        // The first available locale whose country matches case-insensitively wins; with no match
        // the code comes back unchanged.
        for (Locale locale : Locale.getAvailableLocales()) {
            if (locale.getCountry().equalsIgnoreCase(isoCountryCode))
                return locale.getDisplayCountry();
        }
        return isoCountryCode;
    }
}
