/*
 * Bottom sheet that lets the user pick one string from a wheel and reports the chosen index.
 * initView looks up the title, the wheel and two buttons. setData fills them and stores the
 * listener, so it must run after initView has found the views. Confirm passes the wheel's current
 * index to the listener and then closes with dismissWithAnima; the close button only dismisses.
 */
package com.torvevel.lyprint.widget;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.blankj.utilcode.util.ObjectUtils;
import com.contrarywind.view.WheelView;
import com.core.widget.BaseBottomAlertDialog;
import com.torvevel.lyprint.R;

import java.util.List;

public class BottomSheetDialog extends BaseBottomAlertDialog implements View.OnClickListener{

    TextView text_title;
    ImageButton btn_close;
    WheelView wheelview;
    TextView btn_confirm;
    OnItemSelectedListener mOnItemSelectedListener;
    public BottomSheetDialog(@NonNull Context context) {
        super(context);
    }



    @Override
    protected void initView() {
        super.initView();
        text_title = findViewById(R.id.text_title);
        btn_close = findViewById(R.id.btn_close);
        wheelview = findViewById(R.id.wheelview);
        btn_confirm = findViewById(R.id.btn_confirm);
        btn_close.setOnClickListener(this);
        btn_confirm.setOnClickListener(this);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.dialog_bottom_sheet;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_confirm:
                confirm();
                break;
            case R.id.btn_close:
                dismissWithAnima();
                break;
        }
    }

    /**
     * Must be called after initView, because text_title and wheelview are null before it runs.
     */
    public void setData(String title,String defaultValue, List<String> data,OnItemSelectedListener onItemSelectedListener){
        this.mOnItemSelectedListener = onItemSelectedListener;
        text_title.setText(title);
        ArrayWheelAdapter arrayWheelAdapter = new ArrayWheelAdapter(data);
        wheelview.setCyclic(false);
        wheelview.setItemsVisibleCount(3);
        wheelview.setTextColorCenter(getContext().getResources().getColor(R.color.colorPrimary));
        wheelview.setTextColorOut(Color.parseColor("#999999"));
        wheelview.setAdapter(arrayWheelAdapter);
        // indexOf compares with equals and returns -1 when defaultValue is not in data; that -1 is
        // passed straight to setCurrentItem.
        int index = data.indexOf(defaultValue);
        wheelview.setCurrentItem(index);

    }

    private void confirm(){
        // The listener is optional; with none set, confirm still closes the sheet.
        if (ObjectUtils.isNotEmpty(mOnItemSelectedListener)){
            // Reports the position in data, not the string, so the caller maps it back with
            // data.get(index).
            mOnItemSelectedListener.onSelected(wheelview.getCurrentItem());
        }
        dismissWithAnima();
    }

    public interface OnItemSelectedListener{
        void onSelected(int index);
    }
}
