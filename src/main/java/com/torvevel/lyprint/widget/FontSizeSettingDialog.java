/*
 * Bottom dialog with a seek bar that adjusts font size by a signed step. setListener sets the
 * bar's range to 0–20 and centres it at 10. Confirm passes progress minus 10 to the callback,
 * giving results from -10 to 10. Both buttons then close with dismissWithAnima.
 */
package com.torvevel.lyprint.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.ObjectUtils;
import com.core.widget.BaseBottomAlertDialog;
import com.torvevel.lyprint.R;

public class FontSizeSettingDialog extends BaseBottomAlertDialog implements View.OnClickListener {

    ImageButton mBtnClose;

    TextView mBtnConfirm;

    SeekBar progressBar;

    private OnResultCallback resultCallback;

    private final static int MAV_VAL = 20;

    private final static int MIDDLE_VAL = 10;

    public FontSizeSettingDialog(@NonNull Context context) {
        super(context);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_fontsize_setting;
    }

    @Override
    protected void initView() {
        super.initView();
        mBtnClose = findViewById(R.id.btn_close);
        mBtnConfirm = findViewById(R.id.btn_confirm);
        progressBar = findViewById(R.id.progress_bar);
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Relies on progressBar having already been found by initView.
        progressBar.setMax(MAV_VAL);
        progressBar.setProgress(MIDDLE_VAL);
        mBtnClose.setOnClickListener(v -> {
            this.dismissWithAnima();
        });
        mBtnConfirm.setOnClickListener(v -> {
            if (ObjectUtils.isNotEmpty(resultCallback)) {
                // Progress 14 reports +4, and the centre position 10 reports 0; with no callback
                // set, confirm only closes.
                this.resultCallback.callback(progressBar.getProgress() - MIDDLE_VAL);
            }
            this.dismissWithAnima();
        });
    }

    @Override
    public void onClick(View v) {

    }

    public OnResultCallback getResultCallback() {
        return resultCallback;
    }

    public void setResultCallback(OnResultCallback resultCallback) {
        this.resultCallback = resultCallback;
    }

    public interface OnResultCallback {
        void callback(int progress);
    }
}
