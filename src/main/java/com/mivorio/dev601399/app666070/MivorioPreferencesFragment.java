package com.mivorio.dev601399.app666070;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference screen that adds no preferences at all.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override public final void a() {
        // No preferences are set up here.
    }
}
