/*
 * Shows a dialog that cannot be cancelled, asking whether to use helper transports for a country,
 * and reports the answer to the hosting NavDrawerActivity. The country is kept in the fragment
 * arguments, so it survives recreation. Each button lambda captures the country and passes it to
 * notifyChoice with true or false.
 */
package com.landerix.zerion.android.navdrawer;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import res.StringIds;

public class HelperTransportsDialogFragment extends DialogFragment {

    public static final String CLASS_NAME = HelperTransportsDialogFragment.class.getName();

    private void notifyChoice(String country, boolean agreed) {
        // If the host is any other activity, or getActivity returns null because the fragment is
        // detached, the choice is dropped.
        if (getActivity() instanceof NavDrawerActivity) {
            ((NavDrawerActivity) getActivity()).onHelperTransportsChoice(country, agreed);
        }
    }

    private void onPositiveClick(String country, DialogInterface dialogInterface, int which) {
        notifyChoice(country, true);
    }

    private void onNegativeClick(String country, DialogInterface dialogInterface, int which) {
        notifyChoice(country, false);
    }

    public static HelperTransportsDialogFragment newInstance(String country) {
        HelperTransportsDialogFragment f = new HelperTransportsDialogFragment();
        Bundle args = new Bundle();
        args.putString("country", country);
        f.setArguments(args);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both the fragment and the dialog are non-cancelable, so neither the back button nor a
        // touch outside can dismiss it without an answer.
        setCancelable(false);
        String country = getCountry();
        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(StringIds.helperTransportsTitle)
                .setMessage(StringIds.helperTransportsMessage)
                .setCancelable(false)
                .setPositiveButton(StringIds.helperTransportsAccept,
                        (dialog, which) -> onPositiveClick(country, dialog, which))
                .setNegativeButton(StringIds.helperTransportsDecline,
                        (dialog, which) -> onNegativeClick(country, dialog, which))
                .create();
    }

    String getCountry() {
        Bundle args = getArguments();
        String country = args == null ? null : args.getString("country");
        // Missing arguments or a missing country give an empty string, never null.
        return country == null ? "" : country;
    }
}
