/*
 * Dialog that turns a printer status code into an image and message, with close and confirm
 * buttons that both just dismiss. Every constructor inflates the layout and wires the buttons
 * through init. showError picks the first matching fault bit in a fixed priority order. Only the
 * one-argument constructor records the Activity that getCurrentActivity returns.
 */
package com.torvevel.lyprint.widget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.blankj.utilcode.util.ObjectUtils;
import com.torvevel.lyprint.R;

import java.lang.ref.WeakReference;

public class ErrorDialog extends Dialog {

    ImageButton bgnClose;
    TextView textTitle;
    ImageView imgError;
    TextView textMsg;
    TextView btnConfirm;

    private WeakReference<Activity> activityWeakReference;

    /**
     * Last code shown; showError compares against it to skip redundant redisplay.
     */
    private int errorCode = -99;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.bgn_close:
                case R.id.btn_confirm:
                    dismiss();
                    break;
            }
        }
    };

    public ErrorDialog(@NonNull Context context) {
        super(context);
        // Stored through a WeakReference. A non-Activity context leaves the reference null, so
        // getCurrentActivity returns null.
        if (context instanceof Activity) {
            this.activityWeakReference = new WeakReference<Activity>((Activity) context);
        }
        init();
    }

    public ErrorDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
        init();
    }

    protected ErrorDialog(@NonNull Context context, boolean cancelable, @Nullable OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        init();
    }

    private void init() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_error, null);
        setContentView(view);
        bgnClose = view.findViewById(R.id.bgn_close);
        textTitle = view.findViewById(R.id.text_title);
        imgError = view.findViewById(R.id.img_error);
        textMsg = view.findViewById(R.id.text_msg);
        btnConfirm = view.findViewById(R.id.btn_confirm);
        setListener();
    }

    private void setListener() {
        bgnClose.setOnClickListener(clickListener);
        btnConfirm.setOnClickListener(clickListener);
    }

    public Activity getCurrentActivity() {
        // Returns null when no Activity was recorded or when it has since been collected.
        if (ObjectUtils.isNotEmpty(this.activityWeakReference) &&
                ObjectUtils.isNotEmpty(this.activityWeakReference.get())) {
            return this.activityWeakReference.get();
        }
        return null;
    }


    public void showError(int code) {
        // Skips only when the same code is already on screen. A different code updates the visible
        // dialog in place, and a hidden dialog is always shown again.
        if (isShowing() && this.errorCode == code) {
            return;
        }
        this.errorCode = code;
        int msg = 0;
        int img = 0;
        // Priority order is 0x08, then 0x20, 0x40 and 0x10; for example, code 0x28 shows the 0x08
        // message, not the 0x20 one. Any other code, including 0x80 or 0, falls through to the
        // hardware error text with no image.
        if ((code & 0x08) != 0) {
            img = R.mipmap.tanchuan_tishi_yikaigai;
            msg = R.string.device_opened;
        }else if ((code & 0x20) != 0){
            img = R.mipmap.out_of_paper;
            msg = R.string.out_of_paper;
        }else if ((code & 0x40) != 0){
            img = R.mipmap.tanchuan_tishi_dianliangdi;
            msg = R.string.low_power;
        }else if ((code & 0x10) != 0){
            img = R.mipmap.tanchuan_tishi_guore;
            msg = R.string.device_hot;
        }else {
            msg = R.string.device_hardware_error;
        }
        // img stays 0 only in the fallback branch, so that is the only case where the image is
        // hidden.
        if (img != 0){
            imgError.setImageResource(img);
            imgError.setVisibility(View.VISIBLE);
        }else {
            imgError.setVisibility(View.GONE);
        }
        textMsg.setText(msg);
        show();
    }
}
