package com.android.email.photoviewer.provider;

/**
 * Projection of the photo rows returned by the provider.
 */
public interface PhotoContract$PhotoQuery {
    /**
     * addPhotoRow fills row values in this exact order, so keep both aligned.
     */
    String[] PROJECTION = new String[] {
            "uri",
            "_display_name",
            "contentUri",
            "thumbnailUri",
            "contentType"
    };
}
