package org.melrano.tor;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import java.util.Locale;

/**
 * The device's country: that of the mobile network it is on, else of its SIM card, else of its
 * locale.
 */
class AndroidLocationUtils implements LocationUtils {

    private final Context appContext;

    AndroidLocationUtils(Application app) {
        // The application context is kept rather than the Application passed in.
        appContext = app.getApplicationContext();
    }

    /** The country as an upper-case ISO 3166 code, or an empty string if none is known. */
    @Override
    public String getCurrentCountry() {
        TelephonyManager tm =
                (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        // tm is null on devices with no telephony service.
        String country = tm == null ? null : tm.getNetworkCountryIso();
        if (TextUtils.isEmpty(country) && tm != null) country = tm.getSimCountryIso();
        // The locale may have no country either, and then the empty string is returned.
        if (TextUtils.isEmpty(country)) country = Locale.getDefault().getCountry();
        // Locale.US keeps the upper-casing the same whatever the device's language.
        return country.toUpperCase(Locale.US);
    }
}
