/*
 * Button listener that dismisses the FeedbackDialog it was built with, ignoring the
 * DialogInterface and the button passed to onClick.
 */
package com.chinaMobile;

import android.content.DialogInterface;

/**
 * 功能描述：CancelClickListener
 */
final class CancelClickListener implements DialogInterface.OnClickListener {
    
    // the feedback dialog
    private FeedbackDialog dialog;
    
    /**
     * 功能描述：CancelClickListener的构造函数
     */
    CancelClickListener(FeedbackDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * 功能描述：onClick
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        // 关闭反馈对话框.
        this.dialog.dismiss();
    }
}
