package com.android.email.wear;

/**
 * Watch actions whose use counts the service increments in preferences, keyed by toString.
 */
public enum WearEmailControllerService$WearEmailActionGA {
    WEAR_GA_REPLY_ACTION,
    WEAR_GA_READ_LATER_ACTION,
    WEAR_GA_DELETE_ACTION,
    WEAR_GA_REPLY_LATER_ACTION,
    WEAR_GA_OPEN_ON_PHONE_ACTION
}
