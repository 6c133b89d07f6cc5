/*
 * Reads an out-of-office settings response and saves the result on the service's account. parse()
 * checks the root tag and reads a top-level status and a status element. The settings inside that
 * element fill oofState and the start and end times, and each message element adds a reply to an
 * OOFSettings object that is created on first use from those fields. commit() writes to the
 * account row only when the final status result is true.
 */
package com.android.exchange.adapter;

import android.content.ContentValues;
import android.text.Html;
import android.text.format.Time;

import com.android.emailcommon.provider.Account;
import com.android.emailcommon.service.OOFSettings;
import com.android.exchange.EasSyncService;
import com.android.exchange.ExchangeService;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * The OOFSettingParser is responsible for reading the oof settings response, parsing the response and store the status
 * to local database
 */
public class OOFSettingParser extends Parser {

    private final EasSyncService syncService;
    private final Account account;
    private int oofState = 0;
    private Time startTime = new Time();
    private Time endTime = new Time();
    private OOFSettings settings = null;

    public OOFSettingParser(InputStream in, EasSyncService service) {
        super(in);
        this.syncService = service;
        account = syncService.mAccount;
    }

    private String stripHtml(String html) {
        return Html.fromHtml(html).toString();
    }

    private static void logMessage(String msg) {
        ExchangeService.log("OOFSettingParser", msg);
    }

    /**
     * Nothing is written without an account or without a parsed message element, because settings
     * is created only in parseOofMessage. So a zero state with no message element writes nothing.
     * With a non-zero state, each message of type 0 writes the state, the RFC 3339 times from
     * settings, the reply text and the body type.
     */
    private void commit() {
        if (account == null || settings == null) {
            return;
        }

        if (oofState != 0) {
            if (settings.mMessages != null) {
                for (OOFSettings.OOFMessage oofMsg : (List<OOFSettings.OOFMessage>) settings.mMessages) {
                    if (oofMsg.mType == 0) {
                        ContentValues cv = new ContentValues();
                        cv.put("AEoofEnabled", oofState);
                        cv.put("AEoofStartTime", settings.mStartTime.format3339(false));
                        cv.put("AEoofEndTime", settings.mEndTime.format3339(false));
                        cv.put("AEoofReplyMessage", oofMsg.mReplyMessage);
                        cv.put("AEoofBodyType", oofMsg.mBodyType);
                        account.update(syncService.mContext, cv);
                    }
                }
            }
        } else {
            // Don't care other fileds.
            ContentValues cv = new ContentValues();
            cv.put("AEoofEnabled", oofState);
            account.update(syncService.mContext, cv);
        }
    }

    private boolean parseStatus() {
        boolean statusOk = true;
        // A status other than 1 logs and returns false at once, leaving the rest of the element
        // unread. A settings element is parsed in place.
        while (nextTag(1161) != 3) {
            switch (tag) {
                case 1158:
                    int status = getValueInt();
                    if (status != 1) {
                        logMessage("parse OOF status != 1");
                        statusOk = false;
                        return statusOk;
                    }
                    break;
                case 1159:
                    parseSettings();
                    break;
                default:
                    skipTag();
                    break;
            }
        }
        return statusOk;
    }

    private void parseSettings() {
        while (nextTag(1159) != 3) {
            switch (tag) {
                case 1162:
                    oofState = getValueInt();
                    break;
                case 1163:
                    // Time.parse3339 throws TimeFormatException on malformed text, and nothing
                    // here catches it.
                    startTime.parse3339(getValue());
                    break;
                case 1164:
                    endTime.parse3339(getValue());
                    break;
                case 1165:
                    parseOofMessage();
                    break;
                default:
                    skipTag();
            }
        }

    }

    private void parseOofMessage() {
        logMessage("parseOOFMessage");
        int type = 0;
        String message = "";
        String body_type = "HTML";

        if (settings == null) {
            // The current oofState and times are passed in here, at the first message element.
            settings = new OOFSettings(oofState, startTime, endTime);
        }

        while (nextTag(1165) != 3) {
            switch (tag) {
                case 1166:
                    // Whichever of tags 1166, 1167 and 1168 is read last sets the type to 0, 1 or
                    // 2. If none is present, the type stays 0, which is the type commit writes.
                    type = 0;
                    break;
                case 1167:
                    type = 1;
                    break;
                case 1168:
                    type = 2;
                    break;
                case 1170:
                    message = getValue();
                    break;
                case 1171:
                    body_type = getValue();
                    break;
                default:
                    skipTag();
                    break;
            }
        }
        // The body type defaults to HTML, so a message without a body type is also converted to
        // plain text. body_type still records HTML.
        if ("HTML".equals(body_type)) {
            message = stripHtml(message);
        }
        settings.addOofMessage(type, 0, message, body_type);
        logMessage("mOOFSettings.addOofMessage");
    }

    /**
     * Setting can only be updated here
     */
    @Override
    public boolean parse() throws IOException {
        // True means success here. The last status read decides, whether that is a top-level
        // status or the result of the status element.
        boolean fail = true;

        if (nextTag(0) != 1157) {
            throw new IOException();
        }

        while (nextTag(0) != 3) {
            switch (tag) {
                case 1158:
                    int status = getValueInt();
                    if (status != 1) {
                        fail = false;
                    } else {
                        fail = true;
                    }
                    break;
                case 1161:
                    fail = parseStatus();
                    break;
                default:
                    skipTag();
                    break;
            }
        }

        if (fail) {
            commit();
        }

        return fail;
    }

}
