/*
 * Holds an address and a display name as two public mutable fields, with no behaviour.
 */
package com.android.email.service;

public class AirMessageItem {
    public String address;
    public String mDisplayName;
}
