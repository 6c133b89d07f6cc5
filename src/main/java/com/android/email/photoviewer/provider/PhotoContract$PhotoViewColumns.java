/*
 * An empty interface that declares no column constants or methods.
 */
package com.android.email.photoviewer.provider;

public interface PhotoContract$PhotoViewColumns {
}
