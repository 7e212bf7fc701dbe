/*
 * Stand-in for the consent SDK's listener that is told when the consent dialog shows (see
 * ConsentForm). The real form starts its page here; the stand-in has no page, so it does nothing.
 */
package com.google.ads.consent;

import android.content.DialogInterface;

public class ConsentForm$3 implements DialogInterface.OnShowListener {

    public ConsentForm$3(ConsentForm form) {
    }

    @Override
    public void onShow(DialogInterface dialog) {
    }
}
