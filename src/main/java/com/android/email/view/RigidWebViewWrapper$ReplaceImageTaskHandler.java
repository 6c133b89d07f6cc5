/*
 * Replaces inline images referenced by content ID with their attachment URIs after the page is
 * shown. Until the wrapper's contentShown flag is set, each message is sent again every 100 ms.
 * After that, the attachment is applied to the hidden quoted-history HTML and, by script, to the
 * live page. Because the wrapper is held weakly, a collected wrapper drops the message and ends
 * the retries.
 */
package com.android.email.view;

import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.ViewGroup;

import com.android.emailcommon.provider.EmailContent$Attachment;

import java.lang.ref.WeakReference;

class RigidWebViewWrapper$ReplaceImageTaskHandler
    extends Handler
{
    private WeakReference wrapperRef;

    public RigidWebViewWrapper$ReplaceImageTaskHandler(RigidWebViewWrapper wrapper)
    {
        this.wrapperRef = new WeakReference(wrapper);
    }

    // Escapes a value for use inside a double-quoted JavaScript string
    private static String escapeJsString(String value)
    {
        // Backslashes are doubled first so the backslashes added for quotes, CR and LF are not
        // doubled again: a"b\ becomes a\"b\\, and null becomes the text null.
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
    }

    @Override
    public void handleMessage(Message msg)
    {
        super.handleMessage(msg);
        RigidWebViewWrapper wrapper = (RigidWebViewWrapper)wrapperRef.get();

        if (wrapper != null)
        {
            if (msg.what == 0)
            {
                if (wrapper.contentShown)
                {
                    EmailContent$Attachment attachment = (EmailContent$Attachment)msg.obj;

                    // Every cid reference in the quoted history is replaced as well, so the images
                    // show when displayQuotedHistory inserts it later.
                    if (wrapper.historyHtml != null)
                        wrapper.historyHtml = wrapper.historyHtml.replace("cid:" + attachment.mContentId, attachment.mContentUri);

                    String contentId = escapeJsString(attachment.mContentId);
                    String contentUri = escapeJsString(attachment.mContentUri);

                    StringBuilder script = new StringBuilder();
                    script.append("javascript:var images = document.getElementsByTagName('img');");
                    script.append("var noHeight = false;");
                    script.append("for(var i = 0; i < images.length; i++) {");
                    // Only img elements whose src is exactly the cid reference are changed.
                    // noHeight records whether any of them lacks a height attribute, which makes
                    // the view switch to wrap-content height.
                    script.append("if (images[i].src==\"cid:" + contentId + "\") {");
                    script.append("images[i].src=\"" + contentUri + "\";");
                    script.append("if (images[i].hasAttribute('height') !== true) noHeight = true;");
                    script.append("}");
                    script.append("}");
                    script.append("var bodys = document.getElementsByTagName('body');");
                    script.append("for(var i = 0; i < bodys.length; i++) {");
                    script.append("if (bodys[i].background==\"cid:" + contentId + "\") {");
                    script.append("bodys[i].background=\"" + contentUri + "\";");
                    script.append("}");
                    script.append("}");
                    script.append("if (noHeight) Android.onImageTagWithoutHeight();");

                    if (wrapper.webView != null)
                    {
                        // evaluateJavascript is available from KitKat on; older versions run the
                        // script as a javascript: URL.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
                            wrapper.webView.evaluateJavascript(script.toString(), null);
                        else
                           wrapper.webView.loadUrl(script.toString());

                        // The network blocking set in the constructor is lifted once an image has
                        // been replaced.
                        wrapper.webView.getSettings().setBlockNetworkImage(false);
                        wrapper.webView.getSettings().setBlockNetworkLoads(false);

                        // RTF-converted messages switch to wrap-content height so the view can
                        // grow with the new images.
                        if (wrapper.convertedFromRtf)
                        {
                            ViewGroup.LayoutParams layoutParams = wrapper.webView.getLayoutParams();
                            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                            wrapper.webView.setLayoutParams(layoutParams);
                            wrapper.webView.requestLayout();
                        }
                    }
                }
                else
                {
                    // Message.obtain gives what 0, so the retry comes back to this same branch
                    // with the same attachment.
                    Message retry = Message.obtain();
                    retry.obj = msg.obj;
                    sendMessageDelayed(retry, 100L);
                }
            }
        }
    }
}
