/*
 * Shows the vault dashboard as one padded text view holding its title; the fragment takes no
 * arguments and has no injected fields.
 */
package com.landerix.zerion.android.vault.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.landerix.zerion.android.activity.ActivityComponent;
import com.landerix.zerion.android.fragment.BaseFragment;

import p6.StringIds;

/** The vault's dashboard. */
public class VaultDashboardFragment extends BaseFragment {

    public static VaultDashboardFragment newInstance() {
        return new VaultDashboardFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView title = new TextView(requireContext());
        // Converts 16 dp to pixels, e.g. 32 px at density 2.0 and 24 px at 1.5; Math.round keeps
        // the result whole.
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        title.setPadding(pad, pad, pad, pad);
        title.setText(StringIds.vault_dashboard);
        return title;
    }

    @Override
    public void injectInto(ActivityComponent component) {
        // Nothing to inject.
    }

    @Override
    public String getFragmentTag() {
        // A fixed string, so every instance of this fragment reports the same tag.
        return "VaultDashboardFragment";
    }
}
