/*
 * Builds in code a vertical column of three text views for one wallet: the label passed in its
 * arguments, then the block height and the balance held by the XmrViewModel shared with the
 * hosting activity. The view model factory must be injected through injectInto before onCreateView
 * runs, and the fragment should be made with newInstance so its arguments hold the label. The
 * height and balance views stay empty until the view model publishes values.
 */
package com.landerix.zerion.android.vault.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.lifecycle.ViewModelProvider;

import com.landerix.zerion.android.activity.ActivityComponent;
import com.landerix.zerion.android.fragment.BaseFragment;

import java.math.BigDecimal;

import javax.inject.Inject;

import p6.StringIds;

/** Shows the wallet it was opened for: its label, and the height and balance the view model holds. */
public class XmrWalletDetailFragment extends BaseFragment {

    @Inject ViewModelProvider.Factory viewModelFactory;

    /**
     * Stores the id and label under the keys "walletId" and "label"; onCreateView reads the label
     * back under the same key.
     */
    public static XmrWalletDetailFragment newInstance(String walletId, String label) {
        XmrWalletDetailFragment fragment = new XmrWalletDetailFragment();
        Bundle args = new Bundle();
        args.putString("walletId", walletId);
        args.putString("label", label);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Scoped to the activity, so this fragment gets the same XmrViewModel instance as any
        // other fragment of that activity asking for it.
        XmrViewModel viewModel = new ViewModelProvider(requireActivity(), viewModelFactory).get(XmrViewModel.class);
        LinearLayout layout = new LinearLayout(requireContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(16 * getResources().getDisplayMetrics().density);
        layout.setPadding(pad, pad, pad, pad);
        TextView label = new TextView(requireContext());
        label.setTextSize(20f);
        // requireArguments throws when the fragment was built without arguments, which is why
        // newInstance sets them.
        label.setText(requireArguments().getString("label"));
        TextView height = new TextView(requireContext());
        TextView balance = new TextView(requireContext());
        layout.addView(label);
        layout.addView(height);
        layout.addView(balance);
        // Observed with the view's lifecycle owner, so these updates stop once the view is
        // destroyed even if the fragment lives on.
        viewModel.getHeight().observe(getViewLifecycleOwner(), h -> height.setText(getString(StringIds.wallet_height, h)));
        // Piconero to XMR: 12 decimal places.
        viewModel.getBalance().observe(getViewLifecycleOwner(), b -> balance.setText(
                getString(StringIds.wallet_balance, BigDecimal.valueOf(b, 12).toPlainString())));
        return layout;
    }

    @Override
    public void injectInto(ActivityComponent component) {
        component.inject(this);
    }

    @Override
    public String getFragmentTag() {
        return "XmrWalletDetailFragment";
    }
}
