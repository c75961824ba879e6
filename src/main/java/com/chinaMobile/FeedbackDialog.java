/*
 * Builds a feedback form inside an AlertDialog. Age and sex spinners and a free-text field are
 * stacked vertically, with submit and cancel buttons. The button listeners are separate classes
 * that receive this dialog, so they can read its inputs after the user acts.
 */
package com.chinaMobile;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

/**
 * 功能描述：FeedbackDialog
 */
public final class FeedbackDialog extends AlertDialog {
    
    // 反馈信息输入框
    EditText contentInput;
    
    // 年龄选择
    Spinner ageSpinner;
    
    // 性别选择
    Spinner sexSpinner;
    
    /**
     * 功能描述：FeedbackDialog的构造函数
     */
    public FeedbackDialog(Context context) {
        // The superclass must be built before setTitle, setView and setButton can be applied.
        super(context);
        setTitle("意见反馈");
        
        // 第一项为提示文字，提交时视为未选择
        this.ageSpinner = newSpinner(context,
                new String[] {"年龄", "18岁以下", "18-24岁", "25-34岁", "35-44岁", "45岁以上"});
        this.sexSpinner = newSpinner(context, new String[] {"性别", "男", "女"});
        this.contentInput = new EditText(context);
        this.contentInput.setHint("请输入反馈信息");
        
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(this.ageSpinner);
        layout.addView(this.sexSpinner);
        layout.addView(this.contentInput);
        setView(layout);
        
        // The submit listener gets both the dialog and the context. AlertDialog dismisses itself
        // after either button's listener runs.
        setButton(BUTTON_POSITIVE, "提交", new FeedbackSubmitListener(this, context));
        setButton(BUTTON_NEGATIVE, "取消", new CancelClickListener(this));
    }
    
    /**
     * Each spinner gets its own adapter on the platform's stock item layouts. Position i in the
     * spinner is items[i], so position 0 is the prompt entry.
     */
    private static Spinner newSpinner(Context context, String[] items) {
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
                android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner spinner = new Spinner(context);
        spinner.setAdapter(adapter);
        return spinner;
    }
}
