/*
 * A bottom dialog for picking a start page and an end page on two side-by-side wheels, which
 * reports the range to an OnPageSelectListener. initView looks up the wheels and buttons, and
 * setListener routes close and confirm clicks to onClick. initPage then stores the listener, links
 * the two wheels and fills each wheel with page labels. Each wheel's selection handler pulls the
 * other wheel along so the end does not sit before the start. confirm checks the order again,
 * reports the two indexes and dismisses.
 */
package com.torvevel.lyprint.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bigkoo.pickerview.adapter.ArrayWheelAdapter;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ScreenUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.contrarywind.listener.OnItemSelectedListener;
import com.contrarywind.view.WheelView;
import com.core.rxjava.RxViewHelper;
import com.core.widget.BaseBottomAlertDialog;
import com.torvevel.lyprint.R;

import java.util.ArrayList;
import java.util.List;

public class PageRangeSelectDialog extends BaseBottomAlertDialog implements View.OnClickListener {

    ImageButton mBtnClose;
    WheelView mStartWheelView;
    WheelView mEndWheelView;
    TextView mBtnConfirm;

    OnPageSelectListener onPageSelectListener;

    public PageRangeSelectDialog(@NonNull Context context) {
        super(context);
    }

    public PageRangeSelectDialog(@NonNull Context context, int themeResId) {
        super(context, themeResId);
    }

    protected PageRangeSelectDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    @Override
    protected void initView() {
        super.initView();
        mBtnClose = findViewById(R.id.btn_close);
        mStartWheelView = findViewById(R.id.wheelview_start);
        mEndWheelView = findViewById(R.id.wheelview_end);
        mBtnConfirm = findViewById(R.id.btn_confirm);

        // Each wheel gets half the screen width so the two wheels fill one row together.
        mStartWheelView.getLayoutParams().width = ScreenUtils.getScreenWidth() / 2;
        mEndWheelView.getLayoutParams().width = ScreenUtils.getScreenWidth() / 2;
    }

    @Override
    protected void setListener() {
        super.setListener();
        mBtnClose.setOnClickListener(this);
        RxViewHelper.setRxViewClicks(this, mBtnClose, mBtnConfirm);
    }

    /**
     * Uses the wheel fields found in initView, so it must run after those lookups. startPage and
     * endPage are zero-based wheel indexes, not the page numbers shown.
     */
    public void initPage(int startPage, int endPage, int pageTotal, OnPageSelectListener listener) {
        this.onPageSelectListener = listener;

        mStartWheelView.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // Moving the start past the end drags the end along. For example, if the start
                // moves to index 5 while the end is at 3, the end jumps to 5.
                if (index > mEndWheelView.getCurrentItem()) {
                    mEndWheelView.setCurrentItem(index);
                }
            }
        });
        mEndWheelView.setOnItemSelectedListener(new OnItemSelectedListener() {
            @Override
            public void onItemSelected(int index) {
                // Moving the end below the start drags the start down to match, so the start never
                // exceeds the end.
                if (index < mStartWheelView.getCurrentItem()) {
                    mStartWheelView.setCurrentItem(index);
                }
            }
        });
        initWheelView(mStartWheelView, startPage, pageTotal);
        initWheelView(mEndWheelView, endPage, pageTotal);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.view_page_range_select;
    }

    @Override
    protected void init() {

    }

    /**
     * Index i shows the label i+1, so a total of 4 gives "1".."4". A total of 0 gives an empty
     * wheel.
     */
    private void initWheelView(WheelView wheelView, int index, int total) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < total; i++) {
            list.add(i + 1 + "");
        }
        ArrayWheelAdapter adapter = new ArrayWheelAdapter(list);

        // With a cyclic wheel, scrolling past the last page wraps to the first. That is one reason
        // confirm still checks the order.
        wheelView.setCyclic(true);
        wheelView.setItemsVisibleCount(3);
        wheelView.setTextColorCenter(getContext().getResources().getColor(R.color.colorPrimary));
        wheelView.setTextColorOut(Color.parseColor("#999999"));
        wheelView.setAdapter(adapter);
        wheelView.setCurrentItem(index);
    }

    public interface OnPageSelectListener {

        void onSelect(int startPage, int endPage);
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
        }
    }

    private void confirm() {
        // Without a listener, confirm does nothing and the dialog stays open.
        if (ObjectUtils.isNotEmpty(onPageSelectListener)) {
            int startIndex = mStartWheelView.getCurrentItem();
            int endIndex = mEndWheelView.getCurrentItem();
            // Rejects a reversed range with a toast and keeps the dialog open so the user can
            // correct it.
            if (startIndex > endIndex) {
                ToastUtils.showShort(getContext().getString(R.string.page_range_tip));
                return;
            }
            // Reports zero-based indexes. Wheels showing "3" and "5" yield 2 and 4.
            onPageSelectListener.onSelect(startIndex, endIndex);
            dismissWithAnima();
        }
    }
}
