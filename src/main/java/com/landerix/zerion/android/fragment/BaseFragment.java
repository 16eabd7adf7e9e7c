package com.landerix.zerion.android.fragment;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.landerix.zerion.android.ZerionApplication;
import com.landerix.zerion.android.activity.ActivityComponent;

/**
 * A screen shown in its activity's fragment container. It is injected when attached and moves on
 * to other screens in the same container.
 */
public abstract class BaseFragment extends Fragment {

    /** Hands this fragment to the component's matching inject method. */
    public abstract void injectInto(ActivityComponent component);

    /** The tag this fragment is added and put on the back stack under. */
    public abstract String getFragmentTag();

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Runs in onAttach, before onCreate, so injected fields are set before the fragment builds
        // its views.
        injectInto(((ZerionApplication) context.getApplicationContext())
                .getApplicationComponent().activityComponent());
    }

    /** Shows the fragment in place of this one; back returns here. */
    public void setFragmentOrNavigate(BaseFragment fragment) {
        // getId() is the container this fragment sits in, so the new fragment takes its place
        // there. The tag doubles as the back stack entry's name.
        getParentFragmentManager().beginTransaction()
                .replace(getId(), fragment, fragment.getFragmentTag())
                .addToBackStack(fragment.getFragmentTag())
                .commit();
    }

    /** Shows the fragment in place of this one, without a way back. */
    public void navigateTo(BaseFragment fragment) {
        // With no back stack entry, back does not return to this fragment.
        getParentFragmentManager().beginTransaction()
                .replace(getId(), fragment, fragment.getFragmentTag())
                .commit();
    }
}
