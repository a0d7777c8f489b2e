/*
 * Home screen with a two-column grid of menu items and a printer connection label. The menu list
 * is read once from HomeMenuItemBean, and the first item spans both columns. The label and grid
 * refresh on onResume, on onUserVisible, and on a NETWORK_CHANGE bus event carrying "TRUE" while
 * the fragment is visible. The fragment registers on RxBus in initView and unregisters in
 * onDestroy. Tapping the label opens the device list.
 */
package com.torvevel.lyprint.ui.home;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.core.base.CoreFragment;
import com.core.rxjava.RxBus;
import com.core.rxjava.RxViewHelper;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.jaeger.library.StatusBarUtil;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.ui.home.adapter.HomeAdapter;
import com.torvevel.lyprint.ui.home.bean.DeviceBean;
import com.torvevel.lyprint.ui.home.bean.HomeMenuItemBean;
import com.torvevel.lyprint.utils.PrinterDeviceUtil;
import com.torvevel.lyprint.widget.SpacesItemDecoration;
import com.router.Router;

import java.util.List;

public class HomeFragment extends CoreFragment implements View.OnClickListener {
    private RecyclerView recyclerView;
    private TextView textConnect;
    /**
     * Loaded when the fragment is constructed and handed to the adapter in init.
     */
    private List<HomeMenuItemBean> homeMenuData = HomeMenuItemBean.getMenus();
    private View layoutTitle;

    public static HomeFragment newInstance() {
        return new HomeFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_home;
    }

    @Override
    protected void initView() {
        super.initView();
        // The matching unregister in onDestroy runs only if this registration is still active.
        RxBus.register(this);
        recyclerView = findViewById(R.id.recyclerView);
        layoutTitle = findViewById(R.id.layout_title);
        textConnect = findViewById(R.id.text_connect);
        StatusBarUtil.setTranslucentForImageViewInFragment(getActivity(), 0, null);
        StatusBarUtil.setLightMode(getActivity());
    }

    @Override
    protected void setListener() {
        super.setListener();

        RxViewHelper.setRxViewClicks(this, textConnect);
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshDeviceStatus();
        refreshBanner();
    }

    @Override
    public void onUserVisible() {
        super.onUserVisible();
        refreshDeviceStatus();
        refreshBanner();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (RxBus.isRegister(this)) {
            RxBus.unregister(this);
        }
    }

    @Override
    public void init() {
        super.init();
        HomeAdapter adapter = new HomeAdapter(homeMenuData);

        final GridLayoutManager gridLayoutManager = new GridLayoutManager(recyclerView.getContext(), 2);

        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Position 0 takes both spans and fills a full row. Each other item takes one
                // span, two per row.
                return position == 0 ? 2 : 1;
            }
        });
        // 8 dp is converted to pixels for the gap decoration.
        int space = SizeUtils.dp2px(8f);
        recyclerView.addItemDecoration(new SpacesItemDecoration(space));
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.text_connect:
                Router.navigation("/app/devicelist");
                break;
            default:
                break;
        }
    }

    private void refreshDeviceStatus() {
        DeviceBean device = PrinterDeviceUtil.getInstance().getCurrentDevice();
        if (ObjectUtils.isEmpty(textConnect)) {
            return;
        }
        // "Connected" appears only when a current device exists and its status equals
        // STATUS_CONNECTED. A missing device or any other status shows "not connected".
        if (ObjectUtils.isNotEmpty(device) && device.getConnectStatus() == DeviceBean.STATUS_CONNECTED) {
            textConnect.setText(R.string.status_connected);
        } else {
            textConnect.setText(R.string.no_connect);
        }
    }

    private void refreshBanner() {
        // The whole grid is rebound; this does nothing until init has set the adapter.
        if (ObjectUtils.isNotEmpty(recyclerView) && ObjectUtils.isNotEmpty(recyclerView.getAdapter())) {
            recyclerView.getAdapter().notifyDataSetChanged();
        }
    }

    @Subscribe(tags = {@Tag("NETWORK_CHANGE")}, thread = EventThread.MAIN_THREAD)
    public void onNetworkChange(String isConnect) {
                // Only the exact string "TRUE" triggers a refresh, and only while the fragment is
                // visible.
                if ("TRUE".equals(isConnect) && isVisible()) {
                    refreshBanner();
                }
    }
}
