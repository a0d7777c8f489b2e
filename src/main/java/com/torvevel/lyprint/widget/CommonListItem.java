/*
 * Settings-style row view showing an optional icon, a name, and right-hand text with a trailing
 * icon. The attribute constructors read name, moreText, icon and moreIcon from XML first. init
 * then inflates the row layout into this FrameLayout and applies those values, so the fields must
 * be set before init runs. The context-only constructor leaves all four null, which gives a row
 * with a hidden icon and empty texts that setMoreText can fill later.
 */
package com.torvevel.lyprint.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.blankj.utilcode.util.ObjectUtils;
import com.torvevel.lyprint.R;

public class CommonListItem extends FrameLayout {
    /**
     * 名字
     */
    private String name;
    /**
     * 更多的文字
     */
    private String moreText;
    /**
     * 图标
     */
    private Drawable icon;
    /**
     * 更多图标
     */
    private Drawable moreIcon;

    private ImageView imgIcon;

    private TextView textName;

    private TextView textMore;

    public CommonListItem(@NonNull Context context) {
        super(context);
        init();
    }

    public CommonListItem(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Declared outside the try so the finally block can recycle it. The null check covers
        // obtainStyledAttributes throwing before the assignment.
        TypedArray typedArray = null;
        try {
            // Attributes that are missing from the XML come back null from getString and
            // getDrawable.
            typedArray = context.obtainStyledAttributes(attrs, R.styleable.CommonListItem);
            name = typedArray.getString(R.styleable.CommonListItem_name);
            moreText = typedArray.getString(R.styleable.CommonListItem_moreText);
            icon = typedArray.getDrawable(R.styleable.CommonListItem_icon);
            moreIcon = typedArray.getDrawable(R.styleable.CommonListItem_moreIcon);
        } finally {
            if (null != typedArray)
            typedArray.recycle();
        }
        init();
    }

    public CommonListItem(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = null;
        try {
            typedArray = context.obtainStyledAttributes(attrs, R.styleable.CommonListItem);
            name = typedArray.getString(R.styleable.CommonListItem_name);
            moreText = typedArray.getString(R.styleable.CommonListItem_moreText);
            icon = typedArray.getDrawable(R.styleable.CommonListItem_icon);
            moreIcon = typedArray.getDrawable(R.styleable.CommonListItem_moreIcon);
        } finally {
            if (null != typedArray) {
                typedArray.recycle();
            }
        }
        init();
    }

    private void init() {
        // Inflated with attachToRoot false so the root's layout params are generated for this
        // parent, then added explicitly with addView.
        View view = LayoutInflater.from(getContext()).inflate(R.layout.view_common_list_item, this, false);
        addView(view);
        imgIcon = view.findViewById(R.id.img_icon);
        textName = view.findViewById(R.id.text_name);
        textMore = view.findViewById(R.id.text_more);
        // A null drawable counts as empty here, so the icon is set to GONE and takes no space in
        // the row.
        if (ObjectUtils.isEmpty(icon)){
            imgIcon.setVisibility(GONE);
        }else {
            imgIcon.setImageDrawable(icon);
            imgIcon.setVisibility(VISIBLE);
        }
        textName.setText(name);
        textMore.setText(moreText);
        // Only the right-hand slot is used; a null moreIcon leaves the text with no trailing icon.
        textMore.setCompoundDrawablesWithIntrinsicBounds(null, null, moreIcon, null);
    }

    public void setMoreText(String text){
        this.moreText = text;
        // Updates both the field and the view. getMoreString reads back from the view, so it also
        // returns text set directly on textMore.
        textMore.setText(text);
    }

    public String getMoreString(){
        return textMore.getText().toString();
    }
}
