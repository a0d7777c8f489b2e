/*
 * A fixed-width, non-cancelable dialog that shows a print status text and offers a close button
 * that cancels printing. show(String) sets the text and then shows the dialog. Tapping close shows
 * a toast, sends the first packet of PrinterUtil.canclePrint() through the PrinterDeviceUtil
 * instance, dismisses the dialog, and then calls the optional OnCanclePrintListener.
 */
package com.torvevel.lyprint.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.utils.PrinterDeviceUtil;
import com.torvevel.lyprint.utils.print.PrinterUtil;

public class StatusDialog extends Dialog {

    TextView textStatus;
    ImageButton btnClose;

    private View view;
    private OnCanclePrintListener mOnCanclePrintListener;

    public StatusDialog(Context context) {
        super(context, R.style.BaseAlertTheme);
        initView();
    }

    private void initView() {
        view = LayoutInflater.from(getContext()).inflate(R.layout.dialog_status, null);
        setContentView(view);
        // Back key and outside touches are ignored, so the close button or a caller's dismiss are
        // the only ways out.
        setCancelable(false);
        setCanceledOnTouchOutside(false);

        // The content is fixed at 250dp wide, converted to pixels for the current screen density.
        view.getLayoutParams().width = SizeUtils.dp2px(250);

        textStatus = view.findViewById(R.id.text_status);
        btnClose = view.findViewById(R.id.btn_close);
        btnClose.setOnClickListener(view -> {
            ToastUtils.showShort("已取消打印");
            // Only the first entry of the list from canclePrint() is sent.
            PrinterDeviceUtil.getInstance().sendData(PrinterUtil.canclePrint().get(0));
            dismiss();
            // The listener is optional and is notified after the dialog is already dismissed.
            if (mOnCanclePrintListener != null) {
                mOnCanclePrintListener.canclePrint();
            }
        });
    }

    public void show(String status) {
        textStatus.setText(status);
        show();
    }

    public void setOnCanclePrintListener(OnCanclePrintListener listener) {
        this.mOnCanclePrintListener = listener;
    }

    public interface OnCanclePrintListener {

        void canclePrint();
    }
}
