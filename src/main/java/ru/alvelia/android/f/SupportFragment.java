/*
 * Makes the platform onCreateView final: it calls an overload with reordered parameters that
 * subclasses override, runs the droidparts Injector over the returned view and this fragment, and
 * sets the flag that isInjected reports.
 */
package ru.alvelia.android.f;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.droidparts.Injector;

@SuppressWarnings({"unused", "WeakerAccess"})
public class SupportFragment extends Fragment {

    private boolean injected;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        View v = onCreateView(savedInstanceState, inflater, container);
        Injector.inject(v, this);
        injected = true;
        return v;
    }

    // The default returns the base Fragment result.
    public View onCreateView(Bundle savedInstanceState, LayoutInflater inflater, ViewGroup container) {
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public final boolean isInjected() {
        return injected;
    }

}
