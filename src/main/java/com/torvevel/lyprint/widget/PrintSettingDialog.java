/*
 * A bottom dialog that collects print settings: a print mode from one radio group, a density from
 * another, and a copy count changed with add and reduce views. Clicks on the close, confirm, add
 * and reduce views all come to onClick. The count lives in a field and is mirrored into textColumn
 * on each change. confirm turns the checked radio ids into string codes, hands count, mode and
 * density to the OnResultListener when one is set, and then animates out.
 */
package com.torvevel.lyprint.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.blankj.utilcode.util.ObjectUtils;
import com.core.rxjava.RxViewHelper;
import com.core.widget.BaseBottomAlertDialog;
import com.torvevel.lyprint.R;

import java.util.HashMap;
import java.util.Map;

public class PrintSettingDialog extends BaseBottomAlertDialog implements View.OnClickListener {

    /**
     * Keys are the mode codes PIC and TXT and the density codes LIGHT, MIDDLE and DARK that
     * confirm produces. Each key maps to a display label, so the codes can be shown to the user.
     */
    public static Map<String, String> MODEL_DENSITY_MAP = new HashMap<>();

    static {
        MODEL_DENSITY_MAP.put("PIC", "图文");
        MODEL_DENSITY_MAP.put("TXT", "文字");
        MODEL_DENSITY_MAP.put("LIGHT", "偏淡");
        MODEL_DENSITY_MAP.put("MIDDLE", "适中");
        MODEL_DENSITY_MAP.put("DARK", "偏浓");
    }

    public PrintSettingDialog(@NonNull Context context) {
        super(context);
    }

    public PrintSettingDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected PrintSettingDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    ImageButton btnClose;
    RadioGroup radioGroupPrintModel;
    RadioGroup radioGroupDensity;
    TextView textTitleCount;
    View viewReduce;
    TextView textColumn;
    View viewAdd;
    TextView btnConfirm;

    private OnResultListener onResultListener;
    /**
     * Starts at 1. reduce keeps it at 1 or above, and add has no upper limit.
     */
    private int count = 1;

    @Override
    protected void initView() {
        super.initView();
        btnClose = findViewById(R.id.btn_close);
        radioGroupPrintModel = findViewById(R.id.radio_group_print_model);
        radioGroupDensity = findViewById(R.id.radio_group_density);
        textTitleCount = findViewById(R.id.text_title_count);
        viewReduce = findViewById(R.id.view_reduce);
        textColumn = findViewById(R.id.text_column);
        viewAdd = findViewById(R.id.view_add);
        btnConfirm = findViewById(R.id.btn_confirm);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_print_setting;
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Passes this dialog as the click handler for all four views, so their clicks reach
        // onClick.
        RxViewHelper.setRxViewClicks(this, btnClose, btnConfirm, viewAdd, viewReduce);
    }

    @Override
    protected void init() {
        super.init();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_close:
                dismissWithAnima();
                break;
            case R.id.btn_confirm:
                confirm();
                break;
            case R.id.view_add:
                add();
                break;
            case R.id.view_reduce:
                reduce();
                break;
        }
    }

    private void reduce() {
        // At 1 the reduce tap is ignored, and the text stays "1".
        if (count > 1) {
            count--;
            textColumn.setText(String.valueOf(count));
        }
    }

    private void add() {
        count++;
        textColumn.setText(String.valueOf(count));
    }

    private void confirm() {
        // Any checked id other than btn_pic gives TXT, including the case where nothing is
        // checked. So the initial "PIC" is always overwritten.
        String model = "PIC";
        if (radioGroupPrintModel.getCheckedRadioButtonId() == R.id.btn_pic) {
            model = "PIC";
        } else {
            model = "TXT";
        }
        // LIGHT is kept for any id other than btn_middle or btn_dark, including no selection.
        String density = "LIGHT";
        switch (radioGroupDensity.getCheckedRadioButtonId()) {
            case R.id.btn_middle:
                density = "MIDDLE";
                break;
            case R.id.btn_dark:
                density = "DARK";
                break;
        }
        if (ObjectUtils.isNotEmpty(onResultListener)) {
            onResultListener.onResult(count, model, density);
        }
        // Dismisses even when no listener is set, so the chosen settings are then dropped.
        dismissWithAnima();
    }

    public void setOnResultListener(OnResultListener listener) {
        this.onResultListener = listener;
    }

    public interface OnResultListener {

        void onResult(int count, String printModel, String density);
    }
}
