/*
 * Looks up a device signature by model name in the bundled att_device_info XML resource, while the
 * object is being built. It scans att_device elements in document order and stores the signature
 * of the first one whose model_name equals the given name. Any parsing failure is logged, and the
 * signature is then left unset, which getSignature reports as an empty string.
 */
package com.teltario.att;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;

import com.android.email.R;
import com.android.email.utils.EmailLog;

import org.xmlpull.v1.XmlPullParser;

public class ATTDeviceInfo {
    private String TAG = "ATTDeviceInfo";
    private String modelName;
    private String signature;

    public ATTDeviceInfo(Context context, String modelName) {
        if (TextUtils.isEmpty(modelName)) {
            EmailLog.w(TAG, "modelName is empty!");
        }

        this.modelName = modelName;
        XmlResourceParser xmlResourceParser = null;
        String moduleModelName = "";

        try {
            xmlResourceParser = context.getResources().getXml(R.xml.att_device_info);
            // Reads events until END_DOCUMENT or a match; the break inside the try below leaves
            // this loop, so the first matching element wins.
            while (true) {
                int event = xmlResourceParser.next();
                if (event == XmlPullParser.END_DOCUMENT) {
                    break;
                }
                if (event == XmlResourceParser.START_TAG && "att_device".equals(xmlResourceParser.getName())) {
                    try {
                        moduleModelName = readAttribute(context, xmlResourceParser, "model_name");
                        // Empty model names never match, so an empty modelName argument leaves
                        // signature unset.
                        if (!TextUtils.isEmpty(moduleModelName) && moduleModelName.equals(modelName)) {
                            signature = readAttribute(context, xmlResourceParser, "signature");
                            break;
                        }
                    } catch (IllegalArgumentException ex) {
                        // A bad attribute skips only this element, and the scan goes on with the
                        // next one.
                        EmailLog.w(TAG, "att_device_info.xml line: " + xmlResourceParser.getLineNumber() + "; ", ex);
                    }
                }
            }
        } catch (Exception e) {
            // Any other error stops the scan; the finally block still closes the parser.
            EmailLog.e(TAG, "Error while trying to load att device info.", e);
        } finally {
            if (xmlResourceParser != null) {
                xmlResourceParser.close();
            }
        }
    }

    private String readAttribute(Context context, XmlResourceParser xmlResourceParser, String key) {
        String value;

        // Try as a resource id first, then as a plain string.
        int resourceId = xmlResourceParser.getAttributeResourceValue(null, key, 0);
        // A value of 0 means the attribute is not a resource reference, so it is read as literal
        // text, and a missing attribute gives "".
        if (resourceId == 0) {
            value = xmlResourceParser.getAttributeValue(null, key);
            if ( value == null) {
                value = "";
            }
        } else {
            value = context.getString(resourceId);
        }

        return value;
    }

    public String getSignature() {
        // Null when no element matched or loading failed.
        if (signature == null) {
            return "";
        }
        return signature;
    }
}
