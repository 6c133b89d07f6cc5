package com.android.emailcommon.mail;

/**
 * A failure talking to a mail server or handling mail. The type says what kind of failure it
 * was, so that the UI can show a matching text (see MessagingExceptionStrings); 0 is unspecified.
 */
public class MessagingException extends Exception {
    private static final long serialVersionUID = 1L;

    public static final int UNSPECIFIED_EXCEPTION = 0;

    protected int mExceptionType;

    public MessagingException(String message) {
        this(UNSPECIFIED_EXCEPTION, message, null);
    }

    public MessagingException(String message, Throwable throwable) {
        this(UNSPECIFIED_EXCEPTION, message, throwable);
    }

    public MessagingException(int exceptionType) {
        this(exceptionType, null, null);
    }

    public MessagingException(int exceptionType, String message) {
        this(exceptionType, message, null);
    }

    public MessagingException(int exceptionType, String message, Throwable throwable) {
        super(message, throwable);
        mExceptionType = exceptionType;
    }

    public int getExceptionType() {
        return mExceptionType;
    }
}
