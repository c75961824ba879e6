/*
 * Submit-button listener for FeedbackDialog that reads the text input and the age and sex
 * spinners. It shows a toast when the text is empty and otherwise passes all three values to
 * MobileAgent.sendFeedbackMessage. It never dismisses the dialog itself.
 */
package com.chinaMobile;

import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

/**
 * 功能描述：FeedbackSubmitListener
 */
final class FeedbackSubmitListener implements DialogInterface.OnClickListener {
    
    // the feedback dialog
    private FeedbackDialog dialog;
    
    // the context
    private final Context context;
    
    /**
     * 功能描述：FeedbackSubmitListener的构造函数
     */
    FeedbackSubmitListener(FeedbackDialog dialog, Context context) {
        this.dialog = dialog;
        this.context = context;
    }

    /**
     * 功能描述：onClick
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 如果反馈信息为空，则Toast提示用户输入反馈信息
        if (this.dialog.contentInput.getText() == null  
                || this.dialog.contentInput.getText().toString().equals("")) {
            
            // Nothing is sent here, and the text is not trimmed, so input made only of spaces
            // counts as content.
            Toast.makeText(this.context, "请输入反馈信息", Toast.LENGTH_LONG).show();
            
        } else {
            
            // 获取用户反馈的信息
            String feedbackContent = this.dialog.contentInput.getText().toString();
            String age  = this.dialog.ageSpinner.getSelectedItem().toString();
            String sex   = this.dialog.sexSpinner.getSelectedItem().toString();
 
            // The spinner's hint entries "年龄" and "性别" are sent as empty strings, so an unchosen
            // field reaches the server blank.
            if (age == null || age.equals("年龄")) {
                age = "";
            }
            
            if (sex == null || sex.equals("性别")) {
                sex = "";
            }
            
            // 发送反馈信息.
            MobileAgent.sendFeedbackMessage(this.context, age, sex, feedbackContent);
        }
    }
}
