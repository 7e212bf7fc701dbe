/*
 * Stand-in for the consent SDK's status values (see ConsentForm).
 */
package com.google.ads.consent;

public enum ConsentStatus { UNKNOWN, NON_PERSONALIZED, PERSONALIZED }
