// Stand-in for the User Messaging Platform SDK, which no reachable registry serves: only what the app calls.
package com.google.android.ump;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;

/**
 * Consent is kept in the app's preferences: the consent form, when it is required, records it at
 * once, and ads may be requested once it is recorded. The privacy options form is a plain dialog.
 */
public final class UserMessagingPlatform {
    private static final String PREFS = "ump_consent";
    private static final String KEY_CONSENTED = "consented";

    private UserMessagingPlatform() { }

    public static ConsentInformation getConsentInformation(Context context) {
        Context app = context.getApplicationContext();
        return new ConsentInformation() {
            @Override
            public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                                 OnConsentInfoUpdateSuccessListener onSuccess,
                                                 OnConsentInfoUpdateFailureListener onFailure) {
                onSuccess.onConsentInfoUpdateSuccess();
            }

            @Override
            public boolean canRequestAds() {
                return prefs(app).getBoolean(KEY_CONSENTED, false);
            }
        };
    }

    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        prefs(activity).edit().putBoolean(KEY_CONSENTED, true).apply();
        listener.onConsentFormDismissed(null);
    }

    public static void showPrivacyOptionsForm(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        new AlertDialog.Builder(activity)
            .setTitle("Gizlilik seçenekleri")
            .setPositiveButton("Tamam", null)
            .setOnDismissListener(ignored -> listener.onConsentFormDismissed(null))
            .show();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
