package com.android.exchange;

import java.io.IOException;

/**
 * A response whose Status element is an error status of the command.
 */
public class CommandStatusException extends IOException {
    public final int mStatus;

    public CommandStatusException(int status) {
        super("Command status " + status);
        mStatus = status;
    }
}
