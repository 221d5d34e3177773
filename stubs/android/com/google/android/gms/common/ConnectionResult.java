/* STAND-IN for Google Play services' ConnectionResult (Play services don't run here): the result codes used. */
package com.google.android.gms.common;

/**
 * Only these two codes are defined here; their values match those of Play services.
 */
public class ConnectionResult {
    public static final int SUCCESS = 0;
    public static final int SERVICE_MISSING = 1;
}
