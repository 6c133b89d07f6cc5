package com.android.email.photoviewer.provider;

/**
 *  Contract for Email Photo Viewer provider
 */
public final class PhotoContract {
}
