/*
 * Stand-in for Google Play services (com.google.android.gms), which no registry here serves in the
 * form the app calls: the result handed to a failed connection.
 */
package com.google.android.gms.common;

/**
 * Empty here, unlike Play services, which carries an error code.
 */
public class ConnectionResult {
}
