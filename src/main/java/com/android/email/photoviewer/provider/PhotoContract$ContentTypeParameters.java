package com.android.email.photoviewer.provider;

/**
 * Declares content type parameters
 */
public final class PhotoContract$ContentTypeParameters {
    /**
     * Private so this holder of constants is never instantiated.
     */
    private PhotoContract$ContentTypeParameters() {
    }
}
