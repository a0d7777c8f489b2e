/*
 * Lets the user rename a device: the screen opens with the current name and MAC from the "name"
 * and "mac" extras, and the title bar's right button stores the edited name in app preferences,
 * keyed by the MAC, before closing.
 */
package com.torvevel.lyprint.ui.home;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.core.base.CoreActivity;
import com.core.rxjava.RxViewHelper;
import com.core.widget.TitleBar;
import com.torvevel.lyprint.ApexmicApp;
import com.torvevel.lyprint.R;

@Route(path = "/app/devicenameedit")
public class DeviceNameUpdateActivity extends CoreActivity implements View.OnClickListener {
    private TitleBar titleBar;
    private EditText editDeviceName;
    /**
     * Preference key for the stored name; stays null when the screen opens without extras.
     */
    private String mac;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_device_name_edit;
    }

    @Override
    protected void initView() {
        super.initView();
        titleBar = findViewById(R.id.title_bar);
        editDeviceName = findViewById(R.id.edit_device_name);
    }

    @Override
    protected void setListener() {
        super.setListener();
        // The left view closes without saving; the right view saves through complete.
        RxViewHelper.setRxViewClicks(this, titleBar.getLeftView(), titleBar.getRightView());
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (ObjectUtils.isNotEmpty(bundle)) {
            String name = bundle.getString("name", "");
            mac = bundle.getString("mac", "");
            editDeviceName.setText(name);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.title_left:
                finish();
                break;
            case R.id.title_right:
                complete();
                break;
        }
    }

    private void complete() {
        String name = editDeviceName.getText().toString();
        // An empty name is rejected with a toast, and the screen stays open.
        if (ObjectUtils.isEmpty(name)) {
            ToastUtils.showShort(R.string.device_edit_tip);
            return;
        }
        // The MAC itself is the preference key, so a later save for the same MAC overwrites the
        // earlier name.
        ApexmicApp.sp().put(mac, name);
        finish();
    }
}
