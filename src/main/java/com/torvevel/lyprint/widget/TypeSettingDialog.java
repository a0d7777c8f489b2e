/*
 * A bottom dialog for layout settings: a print area chosen by radio buttons and a column count
 * changed with add and reduce views. The area and column are kept in fields that start at "all"
 * and 3. A radio change updates the area, and add and reduce change the column and its shown text.
 * confirm hands both values to the OnResultCallback when one is set and then animates out.
 */
package com.torvevel.lyprint.widget;

import android.content.Context;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.blankj.utilcode.util.ObjectUtils;
import com.core.widget.BaseBottomAlertDialog;
import com.torvevel.lyprint.R;

public class TypeSettingDialog extends BaseBottomAlertDialog implements View.OnClickListener {

    ImageButton mBtnClose;
    RadioButton mBtnAll;
    RadioButton mBtnQuestion;
    RadioGroup mRadioGroupPrintArea;
    View mViewReduce;
    TextView mTextColumn;
    View mViewAdd;
    TextView mBtnConfirm;

    /**
     * These defaults are what confirm reports when the user changes nothing.
     */
    private String area = "all";
    private int column = 3;
    private OnResultCallback resultCallback;

    public TypeSettingDialog(@NonNull Context context) {
        super(context);
    }


    @Override
    protected void initView() {
        super.initView();
        mBtnClose = findViewById(R.id.btn_close);
        mBtnAll = findViewById(R.id.btn_all);
        mBtnQuestion = findViewById(R.id.btn_question);
        mRadioGroupPrintArea = findViewById(R.id.radio_group_print_area);
        mViewReduce = findViewById(R.id.view_reduce);
        mTextColumn = findViewById(R.id.text_column);
        mViewAdd = findViewById(R.id.view_add);
        mBtnConfirm = findViewById(R.id.btn_confirm);
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Only the btn_all and btn_question ids change the area. Any other id leaves the last
        // value.
        mRadioGroupPrintArea.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                switch (checkedId) {
                    case R.id.btn_all:
                        area = "all";
                        break;
                    case R.id.btn_question:
                        area = "question";
                        break;
                }
            }
        });
        // Unlike the other dialogs, clicks are bound directly to this class's onClick.
        mBtnClose.setOnClickListener(this);
        mBtnConfirm.setOnClickListener(this);
        mViewAdd.setOnClickListener(this);
        mViewReduce.setOnClickListener(this);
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

    public TypeSettingDialog.OnResultCallback getResultCallback() {
        return resultCallback;
    }

    /**
     * Returns this so the callback can be set in a chained call.
     */
    public TypeSettingDialog setResultCallback(TypeSettingDialog.OnResultCallback resultCallback) {
        this.resultCallback = resultCallback;
        return this;
    }
    private void reduce() {
        // Keeps the column at 1 or more. add has no upper limit.
        if (column > 1) {
            column--;
            mTextColumn.setText(String.valueOf(column));
        }
    }

    private void add() {
        column++;
        // Mirrors the new value into the visible column text.
        mTextColumn.setText(String.valueOf(column));
    }

    private void confirm() {
        if (ObjectUtils.isNotEmpty(resultCallback)) {
            resultCallback.callback(area, column);
        }
        // Dismisses even without a callback, so the selection is then dropped.
        dismissWithAnima();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_type_setting;
    }

    public interface OnResultCallback {

        void callback(String area, int column);
    }
}
