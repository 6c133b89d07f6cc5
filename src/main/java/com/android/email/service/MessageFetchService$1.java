/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.android.email.service;

class MessageFetchService$1 {
}
