/*
 * Declares an empty package-private class that has no fields or methods.
 */
package com.android.email.activity;

class GroupedMessagesAdapter$1 {}
