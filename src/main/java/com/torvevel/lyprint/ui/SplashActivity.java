/*
 * Shows a splash screen with a skip countdown, then opens the main or login screen. A Handler
 * drives the flow with three message codes: a countdown tick each second, the timed launch, and a
 * finish shortly after launch. The skip button and onDestroy clear the Handler queue, so no stale
 * message runs afterwards. Before it picks the next screen by login state, launch checks a stored
 * privacy agreement flag and then initialises SDKs.
 */
package com.torvevel.lyprint.ui;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.auth.ui.login.LoginActivity;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.SPUtils;
import com.core.rxjava.RxManager;
import com.core.util.CoreUtil;
import com.torvevel.lyprint.ApexmicApp;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.utils.CommonUtils;

import io.reactivex.disposables.Disposable;

import java.util.Locale;

/**
 * desc   : 启动页
 */
@Route(path = "/app/splash")
public class SplashActivity extends AppCompatActivity {

	/**
	 * Message codes the handler switches on: a countdown tick, the timed launch and the delayed
	 * finish.
	 */
	public static final int MSG_COUNTDOWN = 1;
	public static final int MSG_NORMAL = 2;
	public static final int MSG_FINISH = 3;

	private ImageView imgLoading;
	private TextView btnJump;
	/**
	 * Launch delay in milliseconds; loadInitData sets it to 3000 before init schedules MSG_NORMAL,
	 * so that value is the one used.
	 */
	private long delayMillis = 1500;
	/**
	 * Seconds shown on the skip button; countDown decrements it once per tick until it reaches 0.
	 */
	private int countNum = 3;
	private RxManager rxManager;

	@SuppressLint("HandlerLeak")
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_COUNTDOWN:
				countDown();
				break;
			case MSG_NORMAL:
				launchUI();
				break;
			case MSG_FINISH:
				finish();
				break;
			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 全屏显示，隐藏状态栏
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Window window = getWindow();
			View decorView = window.getDecorView();
			decorView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
				@TargetApi(Build.VERSION_CODES.KITKAT_WATCH)
				@Override
				public WindowInsets onApplyWindowInsets(View v, WindowInsets insets) {
					WindowInsets defaultInsets = v.onApplyWindowInsets(insets);
					// Keeps the left, right and bottom insets but zeroes the top one, so content
					// extends under the transparent status bar.
					return defaultInsets.replaceSystemWindowInsets(defaultInsets.getSystemWindowInsetLeft(), 0, defaultInsets.getSystemWindowInsetRight(),
							defaultInsets.getSystemWindowInsetBottom());
				}
			});
			// Asks for insets to be dispatched again so the listener above takes effect.
			ViewCompat.requestApplyInsets(decorView);
			window.setStatusBarColor(ContextCompat.getColor(this, android.R.color.transparent));
		}

		setContentView(R.layout.activity_splash);
		initView();
		init();

	}

	protected void initView() {
		imgLoading = findViewById(R.id.img_loading);
		btnJump = findViewById(R.id.btn_jump);
		btnJump.setOnClickListener(v -> {
			// Drops the pending countdown tick and the timed MSG_NORMAL so that launchUI does not
			// run a second time.
			handler.removeCallbacksAndMessages(null);
			launchUI();
		});

		// 添加初始化SDK
		new Thread(() -> ((ApexmicApp) ApexmicApp.getInstance()).init()).start();
	}

	protected void init() {
		loadInitData();
		handler.sendEmptyMessageDelayed(MSG_NORMAL, delayMillis);
	}

	private void launchUI() {
		// 获取是否同意隐私协议,没同意显示dialog,同意之后再继续
		if (!SPUtils.getInstance().getBoolean("isAgree")) {
			// Without the stored flag, shows the dialog and returns; confirming saves the flag and
			// calls launchUI again, which then passes this check.
			CommonUtils.showDialog((dialog, which) -> {
				dialog.dismiss();
				SPUtils.getInstance().put("isAgree", true);
				launchUI();
			});
			return;
		}

		((ApexmicApp) ApexmicApp.getInstance()).initSDK();

		if (CoreUtil.isLogin()) {
			ActivityUtils.startActivity(MainActivity.class);
		} else {
			ApexmicApp.stopPush();
			ActivityUtils.startActivity(LoginActivity.class);
		}

		// Finishes 50 ms after starting the next screen; this goes through the handler, so
		// onDestroy can still cancel it.
		handler.sendEmptyMessageDelayed(MSG_FINISH, 50);
	}

	private void countDown() {
		// Trace: loadInitData shows 3 at 0 ms and ticks show 2 at 1000 ms and 1 at 2000 ms; at
		// 3000 ms countNum is 0, so the plain label is set and no tick is queued.
		if (countNum <= 0) {
			btnJump.setText("跳过");
			return;
		}
		btnJump.setText(String.format(Locale.getDefault(), "跳过%d", countNum));
		btnJump.setVisibility(View.VISIBLE);
		countNum--;
		handler.sendEmptyMessageDelayed(MSG_COUNTDOWN, 1000);
	}

	private void loadInitData() {
		delayMillis = 3000;
		countDown();
	}

	@Override
	protected void onDestroy() {
		// Clears queued ticks, the launch and the finish so that none of them runs on a destroyed
		// activity.
		handler.removeCallbacksAndMessages(null);
		if (rxManager != null) {
			rxManager.clear();
		}
		super.onDestroy();
	}

	/**
	 * Creates the RxManager on first use; onDestroy clears whatever was added to it.
	 */
	protected void addDisposable(Disposable disposable) {
		if (rxManager == null) {
			rxManager = new RxManager();
		}
		rxManager.add(disposable);
	}
}
