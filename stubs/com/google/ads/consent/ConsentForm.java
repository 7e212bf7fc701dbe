/*
 * Stand-in for the consent form of Google's consent SDK, an ad service that is not served here.
 * It loads no form from a server: a load reports the form as not loaded, unless a test has set
 * formAvailable, in which case the form counts as loaded and shows a plain dialog.
 */
package com.google.ads.consent;

import android.app.Dialog;
import android.content.Context;

public class ConsentForm {

    public enum LoadState { NOT_READY, LOADING, LOADED }

    /** Whether a load succeeds; only a test sets it. */
    public static boolean formAvailable = false;

    public LoadState loadState = LoadState.NOT_READY;
    public final ConsentFormListener listener;
    public final Context context;
    public final Dialog dialog;

    public ConsentForm(Context context, ConsentFormListener listener) {
        this.context = context;
        this.listener = listener;
        this.dialog = new Dialog(context);
    }

    public void load() {
        if (formAvailable) {
            loadState = LoadState.LOADED;
            listener.onConsentFormLoaded();
        } else {
            loadState = LoadState.NOT_READY;
            listener.onConsentFormError();
        }
    }
}
