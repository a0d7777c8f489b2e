/*
 * WebView that, once a listener is set, scrolls to the bottom after a draw and reports completion
 * once. onDraw triggers scrollToBottom while a listener is present. The delayed task scrolls,
 * calls onFinish and clears the listener, so later draws do nothing until a new listener is set.
 */
package com.torvevel.lyprint.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.webkit.WebView;

import com.blankj.utilcode.util.ObjectUtils;

public class CustomWebview extends WebView {


    private OnLoadCompleteListener onLoadComplete;

    public void setOnLoadCompleteListener(OnLoadCompleteListener onLoadComplete){
        this.onLoadComplete = onLoadComplete;
    }

    public CustomWebview(Context context) {
        super(context);
    }

    public CustomWebview(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomWebview(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Several draws within 200 ms each post a task. Only the first task to run calls onFinish,
        // because it clears the listener.
        if (ObjectUtils.isNotEmpty(onLoadComplete)){
            scrollToBottom();
        }
    }

    public void scrollToBottom(){
        if (ObjectUtils.isNotEmpty(onLoadComplete)) {
            this.postDelayed(new Runnable() {
                public void run() {
                    //内容高度
                    scrollTo(0, computeVerticalScrollRange());
                    if (ObjectUtils.isNotEmpty(onLoadComplete)){
                        onLoadComplete.onFinish();
                    }
                    onLoadComplete = null;
                }
            }, 200);//延时200毫秒执行
        }
    }


    public interface OnLoadCompleteListener{
        void onFinish();
    }
}
