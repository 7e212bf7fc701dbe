/*
 * Fragment built on the support library's PreferenceFragmentCompat that adds no preference items
 * to its screen.
 */
package com.mivorio.dev601399.app666070;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
    @Override public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // No preferences are set up here.
    }
}
