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

    public RigidWebViewWrapper$ReplaceImageTaskHandler(RigidWebViewWrapper paramwebViewUtil)
    {
        this.wrapperRef = new WeakReference(paramwebViewUtil);
    }

    // Escapes a value for use inside a double-quoted JavaScript string
    private static String escapeJsString(String value)
    {
        return String.valueOf(value).replace("\\", "\\\\").replace("\"", "\\\"").replace("\r", "\\r").replace("\n", "\\n");
    }

    @Override
    public void handleMessage(Message paramMessage)
    {
        super.handleMessage(paramMessage);
        RigidWebViewWrapper localwebViewUtil = (RigidWebViewWrapper)wrapperRef.get();

        if (localwebViewUtil != null)
        {
            if (paramMessage.what == 0)
            {
                if (localwebViewUtil.contentShown)
                {
                    EmailContent$Attachment acc = (EmailContent$Attachment)paramMessage.obj;

                    if (localwebViewUtil.historyHtml != null)
                        localwebViewUtil.historyHtml = localwebViewUtil.historyHtml.replace("cid:" + acc.mContentId, acc.mContentUri);

                    String contentId = escapeJsString(acc.mContentId);
                    String contentUri = escapeJsString(acc.mContentUri);

                    StringBuilder localStringBuilder = new StringBuilder();
                    localStringBuilder.append("javascript:var images = document.getElementsByTagName('img');");
                    localStringBuilder.append("var noHeight = false;");
                    localStringBuilder.append("for(var i = 0; i < images.length; i++) {");
                    localStringBuilder.append("if (images[i].src==\"cid:" + contentId + "\") {");
                    localStringBuilder.append("images[i].src=\"" + contentUri + "\";");
                    localStringBuilder.append("if (images[i].hasAttribute('height') !== true) noHeight = true;");
                    localStringBuilder.append("}");
                    localStringBuilder.append("}");
                    localStringBuilder.append("var bodys = document.getElementsByTagName('body');");
                    localStringBuilder.append("for(var i = 0; i < bodys.length; i++) {");
                    localStringBuilder.append("if (bodys[i].background==\"cid:" + contentId + "\") {");
                    localStringBuilder.append("bodys[i].background=\"" + contentUri + "\";");
                    localStringBuilder.append("}");
                    localStringBuilder.append("}");
                    localStringBuilder.append("if (noHeight) Android.onImageTagWithoutHeight();");

                    if (localwebViewUtil.webView != null)
                    {
                        if (Build.VERSION.SDK_INT >= 19)
                            localwebViewUtil.webView.evaluateJavascript(localStringBuilder.toString(), null);
                        else
                           localwebViewUtil.webView.loadUrl(localStringBuilder.toString());

                        localwebViewUtil.webView.getSettings().setBlockNetworkImage(false);
                        localwebViewUtil.webView.getSettings().setBlockNetworkLoads(false);

                        if (localwebViewUtil.convertedFromRtf)
                        {
                            ViewGroup.LayoutParams localLayoutParams = localwebViewUtil.webView.getLayoutParams();
                            localLayoutParams.height = -2;
                            localwebViewUtil.webView.setLayoutParams(localLayoutParams);
                            localwebViewUtil.webView.requestLayout();
                        }
                    }
                }
                else
                {
                    Message localMessage = Message.obtain();
                    localMessage.obj = paramMessage.obj;
                    sendMessageDelayed(localMessage, 100L);
                }
            }
        }
    }
}
