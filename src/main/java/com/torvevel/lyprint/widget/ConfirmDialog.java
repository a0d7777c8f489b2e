/*
 * Fragment dialog showing a message with cancel and confirm buttons. Each button calls its
 * matching method on the inherited callback and then dismisses, so callback must be non-null
 * before either button is tapped.
 */
package com.torvevel.lyprint.widget;

import android.annotation.SuppressLint;
import android.view.View;
import android.widget.TextView;

import com.torvevel.lyprint.R;

@SuppressLint("ValidFragment")
public class ConfirmDialog extends BaseFragmentDialog {

    public static String TAG = "ConfirmDialog";

    private TextView tvCancel, tvConfirm, tvContent;

    private String content = "";

    /**
     * Only stores content; it is applied in initView once the root view exists.
     */
    public ConfirmDialog(String content) {
        this.content = content;
    }

    @Override
    void initView(View rootView) {
        tvCancel =rootView.findViewById(R.id.tv_cancel);
        tvConfirm = rootView.findViewById(R.id.tv_confirm);
        tvContent = rootView.findViewById(R.id.tv_content);
        tvContent.setText(content);
        tvCancel.setOnClickListener(v -> {
            callback.cancel();
            dismiss();
        });
        tvConfirm.setOnClickListener(v -> {
            callback.confirm();
            dismiss();
        });
    }

    @Override
    int getLayoutId() {
        return R.layout.dialog_confirm;
    }
}
