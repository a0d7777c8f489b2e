/*
 * Supplies a layout and a view-setup hook to BaseFragmentDialog. The only wiring makes the confirm
 * text dismiss the dialog.
 */
package com.torvevel.lyprint.widget;

import android.view.View;

import com.torvevel.lyprint.R;

public class OneTapDialog extends BaseFragmentDialog {

    public static String TAG = "OneTapDialog";

    @Override
    int getLayoutId() {
        return R.layout.dialog_onetap;
    }

    @Override
    void initView(View view) {
        view.findViewById(R.id.tv_confirm).setOnClickListener(view1 -> dismiss());
    }
}
