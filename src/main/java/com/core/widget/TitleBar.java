/*
 * Draws a title bar as a FrameLayout with a minimum height of 44dp: a bold centered title plus
 * optional left and right views built from XML attributes. Each side is an icon if one is given,
 * otherwise a text if that is non-empty, otherwise nothing; the text attribute isn't even read
 * when an icon exists. The constructor reads all attributes first, and init then adds the title,
 * left and right children in that order, so when the title comes from XML the side views are drawn
 * over it. The side views carry fixed ids so callers can find them or attach click listeners.
 */
package com.core.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.StringUtils;
import com.core.R;

/**
 *
 * 介绍：居中是标题，左边和右边可以设置icon或者是文字
 */
public class TitleBar extends FrameLayout {


    //左边和右边都可以是icon或者是文字，没有icon时文字才有效
    private String titleStr;
    private Drawable leftIcon;
    private Drawable rightIcon;
    private String leftText;
    private String rightText;

    private TextView titleText;

    private View leftView;
    private View rightView;

    /**
     * Returns the id given to the left view; a view with that id exists only if an icon or text
     * was configured.
     */
    public int getTitleLeftId() {
        return R.id.title_left;
    }
    public int getTitleRightId() {
        return R.id.title_right;
    }

    public TitleBar(@NonNull Context context) {
        this(context, null);
    }

    public TitleBar(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TitleBar(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray typedArray = null;
        try {
            // Reading happens before init because the add methods decide what to create from these
            // fields.
            typedArray = context.obtainStyledAttributes(attrs, R.styleable.TitleBar);
            titleStr = typedArray.getString( R.styleable.TitleBar_titleText);
            leftIcon = typedArray.getDrawable(R.styleable.TitleBar_leftIcon);
            rightIcon = typedArray.getDrawable( R.styleable.TitleBar_rightIcon);
            if (leftIcon == null){
                leftText = typedArray.getString( R.styleable.TitleBar_leftText);
            }
            if (rightIcon == null){
                rightText = typedArray.getString( R.styleable.TitleBar_rightText);
            }
        } finally {
            if (typedArray != null) {
                // Recycled in finally, so the array is released even if a read throws; nothing
                // uses it after this.
                typedArray.recycle();
            }
        }
        init();
    }

    private void init(){
        setId(R.id.title_bar);
        setMinimumHeight(SizeUtils.dp2px(44));
        setBackgroundResource(R.drawable.bg_title_bar);

        //设置标题
        addTitleText();

        //初始化左边view
        addLeftView();

        //初始化右边view
        addRightView();
    }

    //添加标题
    private void addTitleText(){
        // With an empty title no title view is created at construction; getTitleText creates it
        // later on demand.
        if (!StringUtils.isEmpty(titleStr)){
            getTitleText();
            titleText.setText(titleStr);
        }
    }

    /**
     * An empty or null string leaves the current text in place: after "Home" is set,
     * setTitleText("") still shows Home.
     */
    public void setTitleText(String str){
        titleStr = str;
        addTitleText();
    }

    //添加左边的view
    private void addLeftView(){
        if (leftIcon != null){
            leftView = new ImageView(getContext());
            ((ImageView) leftView).setImageDrawable(leftIcon);

            // Icons get 12dp of padding on every side, which widens the view around the drawable.
            int pading = SizeUtils.dp2px(12);
            leftView.setPadding(pading,pading,pading,pading);
        }

        if (leftView == null && !StringUtils.isEmpty(leftText)){
            leftView = new TextView(getContext());
            ((TextView)leftView).setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.text_middle));
            ((TextView)leftView).setGravity(Gravity.CENTER);
            ((TextView)leftView).setTextColor(getResources().getColor(R.color.text_title));
            ((TextView)leftView).setText(leftText);
            int pading = SizeUtils.dp2px(12);
            // Text gets horizontal padding only; vertical centering comes from the gravity inside
            // the full-height view.
            leftView.setPadding(pading,0,pading,0);
        }

        if (leftView != null){
            leftView.setId(R.id.title_left);
            // With no gravity set, FrameLayout places the view at the top-start, which is the left
            // side here.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
            addView(leftView,params);
        }

    }

    //添加右边view
    private void addRightView(){
        if (rightIcon != null){
            rightView = new ImageView(getContext());
            ((ImageView) rightView).setImageDrawable(rightIcon);

            int pading = SizeUtils.dp2px(12);
            rightView.setPadding(pading,pading,pading,pading);
        }

        if (rightView == null && !StringUtils.isEmpty(rightText)){
            rightView = new TextView(getContext());
            ((TextView)rightView).setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.text_middle));
            ((TextView)rightView).setGravity(Gravity.CENTER);
            ((TextView)rightView).setTextColor(getResources().getColor(R.color.colorPrimary));
            ((TextView)rightView).setText(rightText);
            int pading = SizeUtils.dp2px(12);
            rightView.setPadding(pading,0,pading,0);
        }

        if (rightView != null){
            rightView.setId(R.id.title_right);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
            // Gravity.RIGHT pins this view to the right edge regardless of layout direction.
            params.gravity = Gravity.RIGHT;
            addView(rightView,params);
        }

    }


    public void setLeftIcon(int resid){
        // Does nothing when the left side is absent or is a text view; there is no matching method
        // for the right side.
        if (leftView == null){
            return;
        }
        if (leftView instanceof ImageView){
            ((ImageView)leftView).setImageResource(resid);
        }
    }

    public void setLeftIcon(Drawable drawable){
        if (leftView == null){
            return;
        }
        if (leftView instanceof ImageView){
            ((ImageView)leftView).setImageDrawable(drawable);
        }
    }

    public View getLeftView(){
        return leftView;
    }

    public View getRightView(){
        return rightView;
    }

    /**
     * Creates and adds the title view the first time it is asked for, so calling this alone adds
     * an empty centered title; later calls return the same view.
     */
    public TextView getTitleText() {
        if (titleText == null){
            titleText = new TextView(getContext());
            titleText.setId(R.id.title_text);
            titleText.setCompoundDrawablePadding(SizeUtils.dp2px(8));
            titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX,getResources().getDimension(R.dimen.text_normal));
            titleText.setGravity(Gravity.CENTER);
            titleText.setTextColor(getResources().getColor(R.color.text_title));
            titleText.setText(titleStr);
            titleText.getPaint().setFakeBoldText(true);

            // The title is centered across the whole bar, independent of the side views' widths,
            // so a long title can overlap them.
            LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            addView(titleText,params);
        }
        return titleText;
    }
}
