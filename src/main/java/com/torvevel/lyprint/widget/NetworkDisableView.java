/*
 * Full-size overlay that is visible while the device is offline and hidden once it is online. Its
 * state is set from NetworkUtils when the view is built and again when the reload text is tapped.
 * It is also set whenever a string arrives on the NETWORK_CHANGE bus tag, and each change notifies
 * the OnPageListener if one is set. init registers the view on RxBus, so onDestory must be called
 * to unregister it.
 */
package com.torvevel.lyprint.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.NetworkUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.core.rxjava.RxBus;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.torvevel.lyprint.R;

/**
 * 网络不可用时
 */
public class NetworkDisableView extends RelativeLayout {

    private OnPageListener onPageListener;

    public NetworkDisableView(Context context) {
        super(context);
        init();
    }

    public NetworkDisableView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        RxBus.register(this);
        final NetworkDisableView self=this;
        // The inflated layout is added with match-parent params so it covers this whole view.
        View inflate = LayoutInflater.from(getContext()).inflate(R.layout.view_network_disable, null, false);
        addView(inflate, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
        // On reload the connection is checked again. If connected, the view hides and the listener
        // gets onReload followed by onConnected; otherwise the view stays shown, a toast appears
        // and the listener gets disConnected.
        inflate.findViewById(R.id.text_reload).setOnClickListener(v -> {
            if (NetworkUtils.isConnected()){
                self.setVisibility(GONE);
                if (ObjectUtils.isNotEmpty(onPageListener)){
                    onPageListener.onReload();
                    onPageListener.onConnected();
                }
            }else{
                self.setVisibility(VISIBLE);
                ToastUtils.showShort(R.string.network_disable_tip);
                if (ObjectUtils.isNotEmpty(onPageListener)){
                    onPageListener.disConnected();
                }
            }
        });
        // Sets the starting visibility from the current connection state.
        if (NetworkUtils.isConnected()){
            self.setVisibility(GONE);
            if (ObjectUtils.isNotEmpty(onPageListener)){
                onPageListener.onConnected();
            }
        }else{
            self.setVisibility(VISIBLE);
            if (ObjectUtils.isNotEmpty(onPageListener)){
                onPageListener.disConnected();
            }
        }
    }
    /**
     * Pairs with the RxBus.register call in init; nothing else in this class unregisters.
     */
    public void onDestory(){
        RxBus.unregister(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * Replaces any earlier listener; null is allowed, since every notification checks for
     * emptiness first.
     */
    public void setOnReloadListener(OnPageListener onPageListener) {
        this.onPageListener = onPageListener;
    }

    public interface OnPageListener{
        void onReload();
        void disConnected();
        void onConnected();
    }

    /**
     * Only the exact string "TRUE" hides the view; any other value shows it. The listener is
     * notified of these changes.
     */
    @Subscribe(tags = {@Tag("NETWORK_CHANGE")}, thread = EventThread.MAIN_THREAD)
    public void onNetworkChange(String state) {
        if ("TRUE".equals(state)) {
            setVisibility(GONE);
            if (ObjectUtils.isNotEmpty(onPageListener)) {
                onPageListener.onConnected();
            }
        } else {
            setVisibility(VISIBLE);
            if (ObjectUtils.isNotEmpty(onPageListener)) {
                onPageListener.disConnected();
            }
        }
    }
}
