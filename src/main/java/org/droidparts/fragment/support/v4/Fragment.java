/*
 * Support-library fragment base that has SupportDelegate process each view right after a subclass
 * builds it, then records that this happened. Resume, pause and state saving are forwarded to the
 * same delegate. Subclasses override the Bundle-first onCreateView, because the standard one is
 * final here.
 */
package org.droidparts.fragment.support.v4;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import org.droidparts.inner.delegate.SupportDelegate;

public class Fragment extends android.support.v4.app.Fragment {

	private boolean injected;

	/**
	 * Instantiates the {@link Fragment} with the given arguments.
	 */
	public static <T extends Fragment> T newInstance(Class<T> clazz,
			Bundle args) {
		// Needs a public no-argument constructor; any reflection failure, such as an abstract
		// class or a hidden constructor, is rethrown as IllegalArgumentException.
		try {
			T fragment = clazz.newInstance();
			fragment.setArguments(args);
			return fragment;
		} catch (Exception e) {
			throw new IllegalArgumentException(e);
		}
	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup parent,
			Bundle savedInstanceState) {
		View view = onCreateView(savedInstanceState, inflater, parent);
		SupportDelegate.onFragmentCreateView(this, view, null,
				savedInstanceState);
		// Set only after the delegate call returns, so a failure there leaves the flag false.
		injected = true;
		return view;
	}

	/**
	 * Use this instead of onCreateView().
	 */
	protected View onCreateView(Bundle savedInstanceState,
			LayoutInflater inflater, ViewGroup parent) {
		return super.onCreateView(inflater, parent, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		SupportDelegate.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		SupportDelegate.onPause(this);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Passes the flag so the delegate knows whether the view was ever processed before the
		// state is saved.
		SupportDelegate.onFragmentSaveInstanceState(this, injected, outState);
	}

	/**
	 * @return true if injection has already been done on this.
	 */
	public final boolean isInjected() {
		return injected;
	}

}
