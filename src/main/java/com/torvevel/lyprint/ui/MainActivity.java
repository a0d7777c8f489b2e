/*
 * Main screen: a four-page ViewPager kept in step with a bottom tab bar, a WebView on the bundled
 * index page, and start-up jobs for push, version checking, the activity popup and storage
 * permission. The activity registers with RxBus in onCreate and unregisters in onDestroy, so
 * versionCheck runs both from init and from any VERSION_CHECK post. Version results go out as
 * PAGE_RELOAD posts and an optional update dialog that can lead to an APK download. Every selected
 * page runs checkUserStatus, which can log the user out. Scanner, image picker and runtime
 * permission results are dispatched by request code to router destinations or toasts.
 */
package com.torvevel.lyprint.ui;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.webkit.WebView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.NotificationUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.blankj.utilcode.util.Utils;
import com.core.CoreConstants;
import com.core.base.BaseFragmentPagerAdapter;
import com.core.base.CoreActivity;
import com.core.http.OnDownloadListener;
import com.core.http.ResponseSubscriber;
import com.core.http.RxHttpClient;
import com.core.http.response.CoreResponse;
import com.core.rxjava.RxBus;
import com.core.util.CoreActivityManager;
import com.core.util.CoreJsonUtil;
import com.core.util.CoreUtil;
import com.core.widget.CommonAlertDialog;
import com.core.widget.TabEntity;
import com.flyco.tablayout.CommonTabLayout;
import com.flyco.tablayout.listener.CustomTabEntity;
import com.flyco.tablayout.listener.OnTabSelectListener;
import com.google.gson.JsonObject;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.jaeger.library.StatusBarUtil;
import com.torvevel.lyprint.ApexmicApp;
import com.torvevel.lyprint.AppConstants;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.api.AppApiService;
import com.torvevel.lyprint.ui.community.fragment.CommunityFragment;
import com.torvevel.lyprint.ui.home.HomeFragment;
import com.torvevel.lyprint.ui.home.bean.BannerBean;
import com.torvevel.lyprint.ui.home.bean.HomeMenuItemBean;
import com.torvevel.lyprint.ui.mine.MineFragment;
import com.torvevel.lyprint.ui.mine.bean.VersionBean;
import com.torvevel.lyprint.ui.study.StudyFragment;
import com.torvevel.lyprint.utils.CommonUtils;
import com.torvevel.lyprint.utils.PrinterDeviceUtil;
import com.torvevel.lyprint.utils.WebUtils;
import com.torvevel.lyprint.widget.ActivityDialog;
import com.router.Router;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Registered at /app/main, the path Router.navigation uses to open this screen, as the push
 * receiver does.
 */
@Route(path = "/app/main")
public class MainActivity extends CoreActivity {

    /**
     * Milliseconds within which a second back press leaves the screen; see onKeyDown.
     */
    private static final long MAX_BACK_CLICK_INTERVAL = 2000;
    /**
     * Time of the last back press that showed the exit hint. Starting at 0 means the first press
     * always shows it, since the current time minus 0 exceeds 2000.
     */
    private long exitTime = 0;

    /**
     * Titles handed to the pager adapter; their order must match getTabs and getFragments, index 0
     * to 3.
     */
    private String[] tabTitles = {"首页", "学习", "社区", "我的"};

    /**
     * Kept so showVersionUpdateDialog can skip building a second dialog while this one is still
     * showing.
     */
    private CommonAlertDialog versionUpdateDialog;

    private CommonTabLayout tabLayout;
    private ViewPager viewpager;
    private WebView webView;


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration lets the @Subscribe method versionCheck receive VERSION_CHECK posts; the
        // unregister in onDestroy undoes it.
        RxBus.register(this);
    }

    @Override
    protected void initView() {

        ApexmicApp.startPush();

        tabLayout = findViewById(R.id.tablayout);
        viewpager = findViewById(R.id.viewpager);
        webView = findViewById(R.id.webView);

        WebUtils.initWebview(webView);
        webView.loadUrl("file:///android_asset/index.html#");
    }

    @Override
    protected void setListener() {
        super.setListener();
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        // Uses tabLayout and viewpager, which initView assigns, so initView must have run before
        // this.
        tabLayout.setTabData(getTabs());
        viewpager.setAdapter(new BaseFragmentPagerAdapter(getSupportFragmentManager(), getFragments(), tabTitles));
        // A limit of 4 with only 4 pages keeps every page within range of any other, so no page is
        // dropped when switching.
        viewpager.setOffscreenPageLimit(4);

        // Each listener drives the other: a tab tap sets the page, whose onPageSelected then sets
        // the tab and runs checkUserStatus; a swipe enters from the page side.
        tabLayout.setOnTabSelectListener(getTabSelectListener());
        viewpager.addOnPageChangeListener(getPageChangeListener());

        viewpager.setCurrentItem(0);

        // The start-up check asks for the update dialog; a VERSION_CHECK post without showDialog
        // gets only the PAGE_RELOAD post.
        Map<String, Object> param = new HashMap<>();
        param.put("showDialog", true);
        versionCheck(CoreJsonUtil.toString(param));

        // Position 0 leaves the status bar unchanged; see handleStatusBarChanged.
        handleStatusBarChanged(0);

        //加载活动
        loadActivity();

        // initSDK runs whether or not storage access was granted; a refusal only adds a toast.
        RxPermissions rxPermissions = new RxPermissions(this);
        rxPermissions.request(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(granted -> {
            if (!granted) {
                ToastUtils.showShort("请开启SD卡读写权限");
            }
            ((ApexmicApp) ApexmicApp.getInstance()).initSDK();
        });

    }

    /**
     * 加载活动
     */
    public void loadActivity() {
        // Fetches the banners of type activity and shows them in ActivityDialog when they are new
        // or not yet shown today. An empty list or a failed request shows nothing.
        AppApiService.getBannerList("activity").subscribe(new ResponseSubscriber<List<BannerBean>>() {
            @Override
            public void onSuccess(List<BannerBean> data) {

                if (ObjectUtils.isNotEmpty(data)) {
                    String newData = CoreJsonUtil.toString(data);

                    String lastData = ApexmicApp.sp().getString("LAST_ACTIVITY_DATA", "");
                    String showDate = ApexmicApp.sp().getString("LAST_SHOW_ACTIVITY_DATE", "");
                    String today = TimeUtils.date2String(new Date(), "yyyy-MM-dd");

                    //活动数据有变化或当天未弹出过再去弹出
                    if (!lastData.equals(newData) || !showDate.equals(today)) {

                        // Both values are saved before the dialog opens, so a later call the same
                        // day with the same list stays silent even if this dialog is closed at
                        // once.
                        ApexmicApp.sp().put("LAST_SHOW_ACTIVITY_DATE",today);
                        ApexmicApp.sp().put("LAST_ACTIVITY_DATA",newData);

                        new ActivityDialog(MainActivity.this)
                                .setData(data)
                                .show();
                    }
                }
            }

            @Override
            public void onFail(int code, String message) {

            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * 控制底部TabLayout选中事件
     */
    private OnTabSelectListener getTabSelectListener() {
        // A tab tap sets the status bar and switches the page without animation; reselecting the
        // current tab does nothing.
        return new OnTabSelectListener() {

            @Override
            public void onTabSelect(int position) {
                MainActivity.this.handleStatusBarChanged(position);
                viewpager.setCurrentItem(position, false);
            }

            @Override
            public void onTabReselect(int position) {

            }
        };
    }

    /**
     * 控制ViewPager页面滑动
     */
    private ViewPager.OnPageChangeListener getPageChangeListener() {
        // Page changes from either source end here, so checkUserStatus runs for every selected
        // page, tab taps included.
        return new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageSelected(int position) {
                MainActivity.this.handleStatusBarChanged(position);
                tabLayout.setCurrentTab(position);
                checkUserStatus();
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }
        };
    }

    /**
     * Only pages 1 and 2 set light mode; 0, 3 and any other position change nothing, and nothing
     * here resets an earlier light mode.
     */
    private void handleStatusBarChanged(int position) {
        switch (position) {
            case 0:
                break;
            case 1:
                StatusBarUtil.setLightMode(this);
                break;
            case 2:
                StatusBarUtil.setLightMode(this);
                break;
            case 3:
                break;
        }
    }

    /**
     * 获取tab集合
     */
    private ArrayList<CustomTabEntity> getTabs() {
        // Each TabEntity takes a title, a selected icon and an unselected icon; list order is the
        // tab index, matching getFragments.
        CustomTabEntity indexTab = new TabEntity(getString(R.string.tab_index), R.mipmap.common_tab_ic_home_sel, R.mipmap.common_tab_ic_home);
        CustomTabEntity studyTab = new TabEntity(getString(R.string.tab_study), R.mipmap.common_tab_ic_xuexitiandi_sel, R.mipmap.common_tab_ic_xuexitiand);
        CustomTabEntity communityTab = new TabEntity(getString(R.string.tab_community), R.mipmap.common_tab_ic_shequ_sel, R.mipmap.common_tab_ic_shequ);
        CustomTabEntity mineTab = new TabEntity(getString(R.string.mine), R.mipmap.common_tab_ic_my_sel, R.mipmap.common_tab_ic_my);

        ArrayList<CustomTabEntity> tabList = new ArrayList<>(4);
        tabList.add(indexTab);
        tabList.add(studyTab);
        tabList.add(communityTab);
        tabList.add(mineTab);

        return tabList;
    }

    /**
     * 获取碎片集合
     */
    private ArrayList<Fragment> getFragments() {
        // New fragment instances on each call; list order fixes each page's position, matching
        // getTabs and tabTitles.
        Fragment indexFragment = HomeFragment.newInstance();
        Fragment studyFragment = StudyFragment.newInstance();
        Fragment communityFragment = CommunityFragment.newInstance();
        Fragment mineFragment = MineFragment.newInstance();

        ArrayList<Fragment> fragmentList = new ArrayList<>(4);
        fragmentList.add(indexFragment);
        fragmentList.add(studyFragment);
        fragmentList.add(communityFragment);
        fragmentList.add(mineFragment);

        return fragmentList;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        //退出应用需要点击两次
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (System.currentTimeMillis() - exitTime > MAX_BACK_CLICK_INTERVAL) {
                ToastUtils.showShort("再按一次退出应用");
                exitTime = System.currentTimeMillis();
                return true;
            }
        }

        //断开打印机连接
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            PrinterDeviceUtil.getInstance().disconnect();
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored, so data is read only when the result is
        // RESULT_OK.
        if (Activity.RESULT_OK != resultCode) {
            return;
        }
        switch (requestCode) {
            case CoreConstants.ACTIVITY_REQUEST_CODE.SCAN_QRCODE:
                String result = data.getStringExtra("result_string");
                if (ObjectUtils.isEmpty(result)) {
                    break;
                }
                // Scan text starting with http or lyman is opened through CommonUtils.jumpPage;
                // anything else is only shown as a toast.
                if (result.startsWith("http") || result.startsWith("lyman")) {
                    CommonUtils.jumpPage(result, "");
                } else {
                    ToastUtils.showShort(result);
                }
                break;
            case CoreConstants.ACTIVITY_REQUEST_CODE.IMAGEPICKER:
                // The picker returns the chosen menu type as a string in extra, which is parsed to
                // an int to pick the next screen.
                String action = data.getStringExtra("extra");
                if (ObjectUtils.isEmpty(action)) {
                    break;
                }
                switch (Integer.valueOf(action)) {
                    case HomeMenuItemBean.TYPE.PIC_PRINT: {
                        ArrayList<String> paths = data.getStringArrayListExtra("pics");

                        // All picked paths go to the print preview, and the first one also serves
                        // as srcUrl.
                        Router.build("/app/printview")
                                .withStringArrayList("pics", paths)
                                .withString("srcUrl", paths.get(0))
                                .navigation();
                        break;
                    }
                    case HomeMenuItemBean.TYPE.TEXT_ORC: {
                        String pic = data.getStringExtra("pic");
                        // The text recognition screen gets the same single picture as both url and
                        // srcUrl.
                        Router.build("/app/textrecognition")
                                .withString("url", pic)
                                .withString("srcUrl", pic)
                                .navigation();
                        break;
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For each request code, only the first grant result is checked.
        switch (requestCode) {
            case 777:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Intent intent = new Intent(Intent.ACTION_DIAL);
                    // Dials the number held in MineFragment.customTel at the moment the grant
                    // arrives.
                    intent.setData(Uri.parse("tel:" + MineFragment.customTel));
                    startActivity(intent);
                } else {
                    ToastUtils.showShort(R.string.please_open_call_auth);
                }
                break;
            case 666:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Router.build("/app/comm_camera").navigation();
                } else {
                    ToastUtils.showShort("需要相机权限");
                }
                break;
        }
    }

    /**
     * 检查用户是否停用
     */
    private void checkUserStatus() {
        // On success with isLogout equal to 1, shows the server message, clears saved login data,
        // opens the login route and then calls finishAllActivity. Failures are ignored.
        AppApiService.checkUserStatus().subscribe(new ResponseSubscriber<CoreResponse<JsonObject>>() {
            @Override
            public void onSuccess(CoreResponse<JsonObject> data) {
                if (data.isSuccess()) {
                    JsonObject result = data.getData();
                    // An empty data object leaves nothing to act on.
                    if (ObjectUtils.isEmpty(result)) {
                        return;
                    }
                    if (result.get("isLogout").getAsInt() == 1) {
                        ToastUtils.showShort(data.getHead().getMsg());
                        CoreUtil.clearLoginInfo();
                        Router.navigation("/auth/login");
                        CoreActivityManager.getInstance().finishAllActivity();
                    }
                }
            }

            @Override
            public void onFail(int code, String message) {
            }
        });
    }

    /**
     * 检测新版本
     */
    @Subscribe(tags = {
            @Tag("VERSION_CHECK")
    })
    public void versionCheck(String params) {

        // params is a JSON string; when it is empty the defaults apply: no dialog, and the app's
        // own channel.
        JsonObject paramsJson = ObjectUtils.isNotEmpty(params) ? CoreJsonUtil.toJson(params) : new JsonObject();
        boolean showDialog = paramsJson.has("showDialog") ? paramsJson.get("showDialog").getAsBoolean() : false;
        String channel = paramsJson.has("channel") ? paramsJson.get("channel").getAsString() : CoreUtil.getAppENChannel();


        // The channel sent to the server may come from params, but the loop below accepts only
        // entries whose channel name equals the app's own channel.
        AppApiService.checkVersion(channel).subscribe(new ResponseSubscriber<List<VersionBean>>() {
            @Override
            public void onSuccess(List<VersionBean> data) {
                String appEnChannel = CoreUtil.getAppENChannel();
                boolean goUpgrade = false;
                // The first matching entry newer than the installed version wins, and the loop
                // breaks after it.
                for (VersionBean versionBean : data) {

                    if (!versionBean.getChannelName().equals(appEnChannel)) {
                        continue;
                    }

                    // Parts are split on dots and parsed with Integer.parseInt; a part missing
                    // from the shorter version counts as 0.
                    String[] oldVerision = AppUtils.getAppVersionName().split("\\.");

                    String[] newVersion = versionBean.getVersion().split("\\.");
                    // Compared part by part as numbers, so 2.0.0 is newer than 1.10.0.
                    int diff = 0;
                    // Example: installed 1.2 against 1.2.1 gives 0 at indexes 0 and 1, then 1
                    // minus 0 at index 2, so diff is 1 and an upgrade follows; equal versions end
                    // with diff 0 and are skipped.
                    for (int i = 0; diff == 0 && i < Math.max(oldVerision.length, newVersion.length); i++) {
                        diff = (i < newVersion.length ? Integer.parseInt(newVersion[i]) : 0) - (i < oldVerision.length ? Integer.parseInt(oldVerision[i]) : 0);
                    }
                    if (diff <= 0) {
                        continue;
                    }

                    goUpgrade = true;

                    Map<String, Object> param = new HashMap<>();
                    param.put("version", "v" + versionBean.getVersion());
                    // The newer version, prefixed with v, is posted as PAGE_RELOAD whether or not
                    // a dialog is shown.
                    RxBus.post("PAGE_RELOAD", CoreJsonUtil.toString(param));

                    if (showDialog) {
                        showVersionUpdateDialog(versionBean.getUrl());
                    }
                    break;
                }
                // With no newer matching entry, including an empty list, PAGE_RELOAD carries a
                // latest-version message instead.
                if (!goUpgrade) {
                    Map<String, Object> param = new HashMap<>();
                    param.put("msg", "已是最新版本");
                    RxBus.post("PAGE_RELOAD", CoreJsonUtil.toString(param));
                }
            }

            @Override
            public void onFail(int code, String message) {
                // A failed request only dismisses any progress indicator; no PAGE_RELOAD is
                // posted.
                MainActivity.this.dismissProgress();
            }
        });

    }


    /**
     * 显示软件版本更新对话框
     */
    private void showVersionUpdateDialog(String url) {
        String lastVerisonUrl = ApexmicApp.sp().getString("LAST_VERSION", "");
        String showDate = ApexmicApp.sp().getString("LAST_SHOW_VERSION_DATE", "");
        String today = TimeUtils.date2String(new Date(), "yyyy-MM-dd");

        // Compares simple class names to tell whether this screen is on top.
        boolean isCurretnActivity = ActivityUtils.getTopActivity().getClass().getSimpleName().equals(this.getClass().getSimpleName());
        // The dialog is offered when this screen is not on top, the URL differs from the stored
        // one, or it has not been shown today. Only the same URL on the same day with this screen
        // on top suppresses it.
        if (!isCurretnActivity || (!lastVerisonUrl.equals(url) || !showDate.equals(today))) {

            // URL and date are stored before the showing check below, so a call while the dialog
            // is open still records them.
            ApexmicApp.sp().put("LAST_VERSION", url);
            ApexmicApp.sp().put("LAST_SHOW_VERSION_DATE", today);
            if (ObjectUtils.isNotEmpty(versionUpdateDialog) && versionUpdateDialog.isShowing()) {
                return;
            }
            // Built on the top activity, which may be a screen other than this one.
            CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(ActivityUtils.getTopActivity());
            builder.setTitle("新版本提示");
            builder.setMessage("是否将App升级到最新版？");
            builder.setLeftBtn("不允许");
            builder.setRightBtn("好", (dialog, which) -> {
                dialog.dismiss();
                // The download starts even when storage access is refused; a refusal only adds a
                // toast.
                RxPermissions rxPermissions = new RxPermissions(this);
                rxPermissions.request(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE).subscribe(granted -> {
                    if (!granted) {
                        ToastUtils.showShort("请开启SD卡读写权限");
                    }
                    this.downLoadApk(url);
                });
            });

            versionUpdateDialog = builder.show();
        }

    }

    /**
     * 下载APK
     */
    private void downLoadApk(String url) {
        // The file name from the URL is joined to the download directory, and a file already there
        // is installed without downloading again.
        String fileName = FileUtils.getFileName(url);
        String localPath = AppConstants.PATH.DOWNLOAD + fileName;
        if (FileUtils.isFileExists(localPath)) {
            AppUtils.installApp(localPath);
            return;
        }
        RxHttpClient.download(url, AppConstants.PATH.DOWNLOAD, new OnDownloadListener() {

            @Override
            public void onDownloadSuccess() {
                ToastUtils.showShort("下载成功");
                AppUtils.installApp(localPath);
                NotificationUtils.cancel(100100);
            }

            @Override
            public void onDownloading(int progress) {
                LogUtils.e(progress);

                // Progress updates reuse notification id 100100, so each replaces the last, and
                // the same id is cancelled after a successful download.
                NotificationUtils.notify(100100, new Utils.Consumer<NotificationCompat.Builder>() {
                    @Override
                    public void accept(NotificationCompat.Builder builder) {
                        builder.setContentTitle("版本更新");
                        builder.setContentText("新版本下载中" + progress + "%");

                        builder.setSmallIcon(R.mipmap.ic_launcher);
                        builder.setDefaults(Notification.DEFAULT_ALL);
                        builder.setAutoCancel(true);
                    }
                });
            }

            @Override
            public void onDownloadFailed() {
                ToastUtils.showShort("下载失败");
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Unregistering first stops VERSION_CHECK posts from reaching this activity while it is
        // torn down.
        RxBus.unregister(this);
        // After super returns, the temp directory is emptied on a new thread so the file deletion
        // does not block the main thread.
        super.onDestroy();
        //清空缓存目录
        new Thread(() -> FileUtils.deleteAllInDir(AppConstants.PATH.TEMP)).start();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected boolean swipeBackEnable() {
        // Swipe-back is turned off for this screen.
        return false;
    }
}
