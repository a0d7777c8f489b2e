/*
 * Debug screen that shows two static message strings and lets the user clear them.
 */
package com.torvevel.lyprint.ui;

import android.view.View;
import android.widget.TextView;

import com.core.base.CoreActivity;
import com.torvevel.lyprint.R;

public class TestActivity extends CoreActivity {

	private TextView text_receive, text_send;

    /**
     * Static, so values set elsewhere persist across instances and appear the next time initView
     * runs.
     */
    public static String receiveMsg = "";
    public static String sendMsg = "";

	@Override
	protected void initView() {
		super.initView();
		text_receive = findViewById(R.id.text_receive);
		text_send = findViewById(R.id.text_send);

		text_receive.setText(receiveMsg);
		text_send.setText(sendMsg);

		findViewById(R.id.btn_clear).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                // Resets the shared fields as well as the views, so the cleared state is still
                // there when the screen is reopened.
                receiveMsg = "";
                sendMsg = "";
                text_receive.setText(receiveMsg);
                text_send.setText(sendMsg);
			}
		});
	}

	@Override
	protected void setListener() {
		super.setListener();
	}

	@Override
	protected int getLayoutId() {
		return R.layout.activity_test;
	}
}
