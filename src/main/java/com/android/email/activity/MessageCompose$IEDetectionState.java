/*
 * Three states of a detection run: idle, in progress, or timed out.
 */
package com.android.email.activity;

enum MessageCompose$IEDetectionState {
    NOT_RUNNING,
    RUNNING,
    TIME_OUT
}
