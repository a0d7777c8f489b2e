/*
 * Lists printer devices in a RecyclerView and starts a connection when an unconnected row is
 * tapped. The adapter stamps each bound DeviceBean with the shared isMyDeviceList flag and hands
 * it to a DeviceViewHolder, which shows the MAC and name and picks which of three status views is
 * visible. A tap on a connected device opens its detail page; otherwise the holder drops the
 * current connection, marks the item as connecting, posts a refresh event on RxBus and asks
 * FscSppApiImp to connect by MAC.
 */
package com.torvevel.lyprint.ui.home.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ObjectUtils;
import com.core.base.BaseRecyclerViewHolder;
import com.core.rxjava.RxBus;
import com.core.util.CoreJsonUtil;
import com.core.util.CoreUtil;
import com.feasycom.controler.FscSppApiImp;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.ui.home.bean.DeviceBean;
import com.torvevel.lyprint.utils.PrinterDeviceUtil;
import com.router.Router;

import java.util.List;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> {
    private List<DeviceBean> data;
    /**
     * Copied into each item on bind, so a change shows on rows only once they are bound again.
     */
    private boolean isMyDeviceList;

    public DeviceListAdapter(List<DeviceBean> data) {
        this.data = data;
    }

    public boolean isMyDeviceList() {
        return isMyDeviceList;
    }

    public void setMyDeviceList(boolean myDeviceList) {
        isMyDeviceList = myDeviceList;
    }

    @NonNull
    @Override
    public DeviceViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_device_list_item, parent, false);
        return new DeviceViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull DeviceViewHolder holder, int position) {
        // The emptiness check keeps setIsMy off an item that ObjectUtils treats as empty; bindData
        // still receives it.
        DeviceBean item = CoreUtil.getListItem(position, data);
        if(ObjectUtils.isNotEmpty(item)){
            item.setIsMy(isMyDeviceList);
        }
        holder.bindData(position, item);
    }

    @Override
    public int getItemCount() {
        // A null or empty list gives zero rows.
        return ObjectUtils.isEmpty(data) ? 0 : data.size();
    }

    public static class DeviceViewHolder extends BaseRecyclerViewHolder<DeviceBean> {
        TextView textMac;
        TextView textDeviceName;
        TextView viewConnected;
        ImageView viewConnect;
        ProgressBar viewConnecting;

        public DeviceViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void initView() {
            super.initView();
            textMac = findViewById(R.id.text_mac);
            textDeviceName = findViewById(R.id.text_device_name);
            viewConnect = findViewById(R.id.view_connect);
            viewConnecting = findViewById(R.id.view_connecting);
            viewConnected = findViewById(R.id.view_connected);
        }

        @Override
        public void setListener() {
            super.setListener();
        }

        @Override
        public void initData() {
            super.initData();
            textMac.setText("MAC地址：" + item.getDeviceMac());
            textDeviceName.setText(item.getLocalName());
            // The live connection state from PrinterDeviceUtil wins over the item's stored status,
            // so a connected device shows as connected whatever that status holds.
            if (PrinterDeviceUtil.getInstance().isConnected(item)) {
                viewConnect.setVisibility(View.GONE);
                viewConnected.setVisibility(View.VISIBLE);
                viewConnecting.setVisibility(View.GONE);
            } else {
                switch (item.getConnectStatus()) {
                    case DeviceBean.STATUS_NOCONNECT:
                        viewConnect.setVisibility(View.VISIBLE);
                        viewConnected.setVisibility(View.GONE);
                        viewConnecting.setVisibility(View.GONE);
                        break;
                    case DeviceBean.STATUS_CONNECTING:
                        viewConnect.setVisibility(View.GONE);
                        viewConnected.setVisibility(View.GONE);
                        viewConnecting.setVisibility(View.VISIBLE);
                        break;
                    // STATUS_CONNECTED changes no visibility, so a recycled row keeps what its
                    // previous binding left.
                    case DeviceBean.STATUS_CONNECTED:
                        break;
                }
            }
            // The listener is set on each bind and reads the holder's item when the tap happens.
            itemView.setOnClickListener(view -> {
                if (PrinterDeviceUtil.getInstance().isConnected(item)) {
                    //已连接则跳转设备详情
                    toDeviceDetail();
                } else {
                    //正在连接中，忽略重复点击
                    if (item.getConnectStatus() == DeviceBean.STATUS_CONNECTING) {
                        return;
                    }
                    // Any existing connection is dropped first, then the row switches to the
                    // connecting view at once instead of waiting for the list refresh.
                    PrinterDeviceUtil.getInstance().disconnect();
                    item.setConnectStatus(DeviceBean.STATUS_CONNECTING);
                    // Posts the MAC under DEVICE_REFRESH_LIST so subscribers can refresh the list.
                    RxBus.post("DEVICE_REFRESH_LIST", item.getDeviceMac());
                    viewConnect.setVisibility(View.GONE);
                    viewConnected.setVisibility(View.GONE);
                    viewConnecting.setVisibility(View.VISIBLE);
                    FscSppApiImp.getInstance().connect(item.getDeviceMac());
                }
            });
        }

        private void toDeviceDetail(){
            // Passes the whole device to the detail page as a JSON string under the device key.
            Router.build("/app/devicedetail")
                    .withString("device",CoreJsonUtil.toString(item))
                    .navigation();
        }
    }
}
