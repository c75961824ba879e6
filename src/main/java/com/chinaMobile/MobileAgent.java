/*
 * Sends the three feedback fields as one form-encoded POST to a fixed endpoint through
 * HttpPostTask.
 */
package com.chinaMobile;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import valledor.framework.logreport.monitor.net.HttpPostTask;

/**
 * 功能描述：MobileAgent
 */
public final class MobileAgent {
    
    // 反馈服务器地址
    private static final String FEEDBACK_URL = "http://feedback.example/SAFUpgradeServer/feedback";
    
    /**
     * 功能描述：发送反馈信息
     */
    public static void sendFeedbackMessage(Context context, String age, String sex, String content) {
        try {
            // Each value is URL-encoded as UTF-8, so content "a&b c" becomes "a%26b+c" and cannot
            // break the body. A null argument makes URLEncoder throw NullPointerException.
            String body = "age=" + URLEncoder.encode(age, "UTF-8")
                    + "&sex=" + URLEncoder.encode(sex, "UTF-8")
                    + "&content=" + URLEncoder.encode(content, "UTF-8");
            // A null callback is passed, so this method never sees the server's answer or a
            // failure.
            new HttpPostTask(FEEDBACK_URL, body, null).execute();
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported by Java, so this branch only satisfies the checked
            // exception.
            e.printStackTrace();
        }
    }
}
