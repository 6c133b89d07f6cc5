package com.android.emailcommon.mail;

import android.text.TextUtils;
import android.text.util.Rfc822Token;
import android.text.util.Rfc822Tokenizer;
import android.util.Patterns;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * One e-mail address with an optional personal name. Address lists are stored in the
 * provider as RFC 822 header text ("Name <a@b.c>, d@e.f"), so pack is toHeader and unpack
 * reads that text back.
 */
public class Address implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Address[] EMPTY_ADDRESS_ARRAY = new Address[0];

    private String mAddress;
    private String mPersonal;

    public Address(String address, String personal) {
        mAddress = address == null ? null : address.trim();
        mPersonal = TextUtils.isEmpty(personal) ? null : personal.trim();
    }

    public String getAddress() {
        return mAddress;
    }

    public String getPersonal() {
        return mPersonal;
    }

    /** The personal name if there is one, else the address. */
    public String getDisplayName() {
        return TextUtils.isEmpty(mPersonal) ? mAddress : mPersonal;
    }

    public String toFriendly() {
        return getDisplayName();
    }

    /** "Personal <address>", with the name quoted where it holds RFC 822 specials. */
    public String toHeader() {
        if (TextUtils.isEmpty(mPersonal)) {
            return mAddress;
        }
        String personal = mPersonal;
        if (personal.matches(".*[()<>@,;:\\\\\".\\[\\]].*")) {
            personal = "\"" + personal.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        return personal + " <" + mAddress + ">";
    }

    @Override
    public String toString() {
        return toHeader();
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof Address) {
            String other = ((Address) o).mAddress;
            return mAddress == null ? other == null : mAddress.equalsIgnoreCase(other);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return mAddress == null ? 0 : mAddress.toLowerCase().hashCode();
    }

    public static boolean isValidAddress(String address) {
        return !TextUtils.isEmpty(address) && Patterns.EMAIL_ADDRESS.matcher(address.trim()).matches();
    }

    /** True when every address in the list is valid (an empty list is valid). */
    public static boolean isAllValid(String addressList) {
        if (addressList == null) {
            return true;
        }
        for (Rfc822Token token : Rfc822Tokenizer.tokenize(addressList)) {
            if (!isValidAddress(token.getAddress())) {
                return false;
            }
        }
        return true;
    }

    /** Parses typed text; addresses that are not valid are dropped. */
    public static Address[] parse(String addressList) {
        return fromTokens(addressList, true);
    }

    /** Reads a list stored by {@link #pack}. */
    public static Address[] unpack(String addressList) {
        return fromTokens(addressList, false);
    }

    public static Address unpackFirst(String addressList) {
        Address[] addresses = unpack(addressList);
        return addresses.length > 0 ? addresses[0] : null;
    }

    public static String pack(Address[] addresses) {
        return toHeader(addresses);
    }

    /** The header text of a list, or null for an empty one. */
    public static String toHeader(Address[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Address address : addresses) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(address.toHeader());
        }
        return sb.toString();
    }

    /** The display names of a list joined with commas, or null for an empty one. */
    public static String toFriendly(Address[] addresses) {
        if (addresses == null || addresses.length == 0) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (Address address : addresses) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(address.toFriendly());
        }
        return sb.toString();
    }

    private static Address[] fromTokens(String addressList, boolean validOnly) {
        if (TextUtils.isEmpty(addressList)) {
            return EMPTY_ADDRESS_ARRAY;
        }
        ArrayList<Address> addresses = new ArrayList<Address>();
        for (Rfc822Token token : Rfc822Tokenizer.tokenize(addressList)) {
            String address = token.getAddress();
            if (validOnly ? isValidAddress(address) : !TextUtils.isEmpty(address)) {
                addresses.add(new Address(address, token.getName()));
            }
        }
        return addresses.toArray(EMPTY_ADDRESS_ARRAY);
    }
}
