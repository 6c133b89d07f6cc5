package com.android.email.activity;

/**
 * Declares no fields or methods.
 */
public class AttachmentItemIcon$ThumbnailItem {
}
