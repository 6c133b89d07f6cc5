/*
 * Holds the strings both ends of the watch–mobile link must agree on: data item paths, map keys,
 * command values and action names. WearActivity writes commands at MAIL_COMMAND_PATH under
 * MAIL_COMMAND_STRING_KEY and reads mails at MAIL_PATH. A changed value here breaks matching with
 * the mobile side.
 */
package com.teltario.email;

public interface WearCommands {

    /* Mail data item paths */
    public static final String MAIL_COMMAND_PATH = "/mails/command";
    /**
     * Matched exactly rather than as a prefix, so items at MAIL_COMMAND_PATH below it are not
     * taken for mails.
     */
    public static final String MAIL_PATH = "/mails";
    public static final String DATA_LONG_TIME = "data_long_time";

    /* Mail command string types */
    public static final String MAIL_COMMAND_STRING_KEY = "mail_command_string_key";

    /* Mail commands */
    public static final String MAIL_COMMAND_START_SYNC = "mail_command_start_sync";
    public static final String MAIL_COMMAND_NEXT_SYNC = "mail_command_next_sync";
    public static final String MAIL_COMMAND_INSTANT_UPDATE = "mail_command_instant_update";
    /**
     * Arrives as a MessageApi path rather than as a data item command.
     */
    public static final String MAIL_COMMAND_RESET = "mail_command_reset";
    public static final String STATE_EMPTY_MAIL = "state_empty_mail";
    public static final String STATE_NO_MORE_MAIL = "state_no_more_mail";

    /**
     * Mail commands for reading states on phone
     */
    public static final String MAIL_COMMAND_MESSAGE_READ_STATE = "mail_command_message_read_state";

    /**
     * Action Message paths and commands
     */
    public static final String ACTION_COMMAND_PATH = "/action";
    /**
     * Same key string as MAIL_COMMAND_STRING_KEY.
     */
    public static final String ACTION_COMMAND_STRING_KEY = "mail_command_string_key";
    public static final String ACTION_OPEN_ON_PHONE_MESSAGE = "action_open_on_phone_message";
    public static final String ACTION_REPLY_MESSAGE = "action_reply_message";
    public static final String ACTION_REPLY_LATER_MESSAGE = "action_reply_later_message";
    public static final String ACTION_READ_LATER_MESSAGE = "action_read_later_message";
    public static final String ACTION_DELETE_MESSAGE = "action_delete_message";

    public static final String EXTRA_REPLY_CONTENT = "extra_reply_content";
}
