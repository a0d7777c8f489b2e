/*
 * Builds a centered alert with an optional close icon, a title, a message and two buttons, sized
 * to 83% of the screen width. Callers fill in a Builder; create constructs the dialog and hands
 * the Builder to apply, which inflates the layout and copies every setting onto the views, and
 * show does the same and then displays it. Button clicks arrive in onClick, which calls the stored
 * listener or, when none is set, dismisses. cancel tears the views down, so an instance isn't
 * meant to be shown again.
 */
package com.core.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.blankj.utilcode.util.ScreenUtils;
import com.core.R;
import com.core.rxjava.RxViewHelper;

public class CommonAlertDialog extends Dialog implements View.OnClickListener {
    private TextView textContent;
    private TextView textTitle;
    private ImageView btnClose;
    private Button btnLeft;
    private Button btnRight;
    private OnClickListener leftBtnListener;
    private OnClickListener rightBtnListener;
    private RelativeLayout contentView;
    private Builder builder;



    /**
     * The constructors are protected, so callers outside a subclass go through Builder, which uses
     * this one.
     */
    protected CommonAlertDialog(Context context) {
        super(context, R.style.BaseAlertTheme);
    }

    protected CommonAlertDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    protected CommonAlertDialog(Context context, int themeResId) {
        super(context, themeResId);
    }


    private void initView() {
        contentView = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.view_common_alert_dialog, null);
        setContentView(contentView);
        //宽度为屏幕宽度的83%
        ViewGroup.LayoutParams params = contentView.getLayoutParams();
        // For a 1080 px wide screen this gives (int) 896.4 = 896 px.
        params.width = (int) (ScreenUtils.getScreenWidth() * 0.83);
        btnClose = contentView.findViewById(R.id.btn_close);
        textContent = contentView.findViewById(R.id.text_content);
        btnLeft = contentView.findViewById(R.id.btn_left);
        btnRight = contentView.findViewById(R.id.btn_right);
        textTitle = contentView.findViewById(R.id.text_title);
        RxViewHelper.setRxViewClicks(this, btnLeft, btnRight);
    }

    @Override
    public void onClick(View view) {
        // The listener's which argument is the clicked view's id, not a DialogInterface button
        // constant. A listener that is given must dismiss the dialog itself, and clicks on any
        // other id are ignored.
        int id = view.getId();
        if (id == R.id.btn_left) {
            if (leftBtnListener != null) {
                leftBtnListener.onClick(this, view.getId());
            } else {
                dismiss();
            }
        } else if (id == R.id.btn_right) {
            if (rightBtnListener != null) {
                rightBtnListener.onClick(this, view.getId());
            } else {
                dismiss();
            }
        }
    }

    /**
     * This must run before any public setter, since initView creates the views they write to. Null
     * Builder fields pass straight through, so a null button listener means the click just
     * dismisses.
     */
    private CommonAlertDialog apply(Builder builder) {
        this.builder = builder;
        initView();
        //初始化suppotCancle
        supportClose(builder.suppotCancle);
        textContent.setGravity(builder.contentGravity);
        // setTitle always makes the title visible, so it stays visible even when the Builder has
        // no title.
        setTitle(builder.title);
        setMessage(builder.message);
        setLeftBtn(builder.leftBtnMsg, builder.leftBtnListener);
        setRightBtn(builder.rightBtnMsg, builder.rightBtnListener);
        return this;
    }

    @Override
    public void setTitle(CharSequence title) {
        textTitle.setText(title);
        textTitle.setVisibility(View.VISIBLE);
    }

    public void setMessage(CharSequence message) {
        textContent.setText(message);
    }

    public void supportClose(boolean support) {
        if (support) {
            btnClose.setVisibility(View.VISIBLE);
            // The close icon always dismisses and ignores the button listeners.
            btnClose.setOnClickListener(view -> dismiss());
        } else {
            btnClose.setVisibility(View.GONE);
        }
    }


    public void setLeftBtn(String text) {
        // The single-argument form installs a listener that only dismisses, matching what onClick
        // does when the listener is null.
        setLeftBtn(text, (dialog, which) -> dismiss());
    }

    public void setLeftBtn(String text, OnClickListener listener) {
        btnLeft.setText(text);
        leftBtnListener = listener;
    }

    public void setRightBtn(String text) {
        setRightBtn(text, (dialog, which) -> dismiss());
    }

    public void setRightBtn(String text, OnClickListener listener) {
        btnRight.setText(text);
        rightBtnListener = listener;
    }


    @Override
    public void cancel() {
        // Views are cleared and fields set to null before the framework cancel, so any setter
        // called afterwards hits a null field.
        contentView.removeAllViews();
        btnClose = null;
        textContent = null;
        btnLeft = null;
        btnRight = null;
        contentView = null;
        super.cancel();
    }

    public static class Builder {
        private String title;
        private String message;
        private boolean suppotCancle;
        //默认居中
        private int contentGravity = Gravity.CENTER;
        private String rightBtnMsg;
        private String leftBtnMsg;
        private OnClickListener leftBtnListener;
        private OnClickListener rightBtnListener;
        private Context context;

        public Builder(@NonNull Context context) {
            this.context = context;
        }

        public boolean isSuppotCancle() {
            return suppotCancle;
        }

        /**
         * Returns nothing, so unlike the other setters it can't be chained.
         */
        public void setSuppotCancle(boolean suppotCancle) {
            this.suppotCancle = suppotCancle;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setMessage(@StringRes int id) {
            // Text resources are resolved immediately with the Builder's context, not when the
            // dialog is built.
            message = (String) this.context.getText(id);
            return this;
        }

        public Builder setMessageGravity(int gravity) {
            contentGravity = gravity;
            return this;
        }

        public Builder setTitle(@StringRes int id) {
            title = (String) this.context.getText(id);
            return this;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setLeftBtn(String msg) {
            leftBtnMsg = msg;
            return this;
        }

        public Builder setRightBtn(String msg) {
            rightBtnMsg = msg;
            return this;
        }

        public Builder setLeftBtn(@StringRes int resId, OnClickListener listener) {
            leftBtnMsg = (String) this.context.getText(resId);
            leftBtnListener = listener;
            return this;
        }

        public Builder setLeftBtn(String msg, OnClickListener listener) {
            leftBtnMsg = msg;
            leftBtnListener = listener;
            return this;
        }


        public Builder setRightBtn(@StringRes int resId, OnClickListener listener) {
            rightBtnMsg = (String) this.context.getText(resId);
            rightBtnListener = listener;
            return this;
        }

        public Builder setRightBtn(String msg, OnClickListener listener) {
            rightBtnMsg = msg;
            rightBtnListener = listener;
            return this;
        }


        public CommonAlertDialog create() {
            // Each call builds a new dialog from the current settings, so one Builder can produce
            // several.
            CommonAlertDialog commonAlertDialog = new CommonAlertDialog(context);
            commonAlertDialog.apply(this);
            return commonAlertDialog;

        }

        public CommonAlertDialog show() {
            CommonAlertDialog commonAlertDialog = create();
            commonAlertDialog.show();
            return commonAlertDialog;
        }


    }


}
