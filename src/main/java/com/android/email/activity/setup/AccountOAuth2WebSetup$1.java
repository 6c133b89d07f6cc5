/*
 * Empty package-private class with no members.
 */
package com.android.email.activity.setup;

class AccountOAuth2WebSetup$1 {}
