/*
 * Stand-in for Google Play services' analytics Tracker (not served here): it records nothing.
 */
package com.google.android.gms.analytics;

public class Tracker {
}
