/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.android.email.activity;

class UIControllerTwoPane$1 {
}
