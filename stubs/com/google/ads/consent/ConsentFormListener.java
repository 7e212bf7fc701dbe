/*
 * Stand-in for the consent SDK's form listener (see ConsentForm): a() when the form has loaded,
 * a(ConsentStatus) when the user has chosen, b() on an error.
 */
package com.google.ads.consent;

public abstract class ConsentFormListener {

    public void a() {
    }

    public void a(ConsentStatus consentStatus) {
    }

    public void b() {
    }
}
