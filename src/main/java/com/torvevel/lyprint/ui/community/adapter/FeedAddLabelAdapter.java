/*
 * Renders each label as a TextView in a flow layout. When the flow layout marks a label selected
 * or unselected, it swaps the background drawable and text color and reports the label's position
 * to an optional listener.
 */
package com.torvevel.lyprint.ui.community.adapter;

import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.torvevel.lyprint.R;
import com.torvevel.lyprint.ui.community.bean.LabelBean;
import com.zhy.view.flowlayout.FlowLayout;
import com.zhy.view.flowlayout.TagAdapter;

import java.util.List;

public class FeedAddLabelAdapter extends TagAdapter<LabelBean> {
    private static final int selectColor = Color.parseColor("#004FFE");
    private static final int unSelectColor = Color.parseColor("#333333");

    private OnCheckedListener onCheckedListener;

    public FeedAddLabelAdapter(List<LabelBean> datas, OnCheckedListener onCheckedListener) {
        super(datas);
        this.onCheckedListener = onCheckedListener;
    }

    @Override
    public View getView(FlowLayout parent, int position, LabelBean labelBean) {
        // The inflated layout's root is cast straight to TextView, so that layout must keep a
        // TextView as its root.
        TextView tv = (TextView) LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_feed_add_label, parent, false);
        tv.setText(labelBean.getName());
        return tv;
    }

    @Override
    public void onSelected(int position, View view) {
        super.onSelected(position, view);
        view.setBackgroundResource(R.drawable.feed_add_label_checked);
        // The background changes for any view, but the text color only when the view is a
        // TextView.
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(selectColor);
        }
        // With no listener, selection still restyles the view and nothing is reported.
        if (onCheckedListener != null) {
            onCheckedListener.onChecked(position);
        }
    }

    @Override
    public void unSelected(int position, View view) {
        super.unSelected(position, view);
        view.setBackgroundResource(R.drawable.feed_add_label_unchecked);
        if (view instanceof TextView) {
            ((TextView) view).setTextColor(unSelectColor);
        }
        if (onCheckedListener != null) {
            onCheckedListener.unCheckd(position);
        }
    }

    /**
     * Both callbacks receive the label's index in the list passed to the constructor.
     */
    public interface OnCheckedListener {
        void onChecked(int position);

        void unCheckd(int position);
    }
}
