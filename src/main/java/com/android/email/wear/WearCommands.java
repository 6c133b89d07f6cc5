/*
 * Empty interface that declares no commands, constants or methods.
 */
package com.android.email.wear;

public interface WearCommands {

}
