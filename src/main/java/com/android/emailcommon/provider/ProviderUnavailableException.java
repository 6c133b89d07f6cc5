package com.android.emailcommon.provider;

/**
 * Thrown when EmailProvider cannot be reached (a query gave no cursor or an insert no row).
 */
public class ProviderUnavailableException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ProviderUnavailableException() {
        super();
    }
}
