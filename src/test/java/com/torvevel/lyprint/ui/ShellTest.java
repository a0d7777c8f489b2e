/*
 * Drives the app's screens end to end in Robolectric against the in-process BackendServer: splash
 * and consent, login routing, the tabbed main screen, the update and activity dialogs, the home
 * list, the web screen and its JavaScript bridge, deep-link routing and push notifications. setUp
 * starts the server, grants storage permissions and registers an RxBus recorder whose event
 * strings later assertions read. Every activity built through start() is kept and then torn down
 * in tearDown. Tests observe the app from outside: started intents on the shadow application,
 * shown dialogs, toasts and the server's records, polled with until() while the main looper is
 * advanced.
 */
package com.torvevel.lyprint.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.torvevel.lyprint.TestScreens.toast;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.auth.ui.login.LoginActivity;
import com.blankj.utilcode.util.SPUtils;
import com.core.CoreConstants;
import com.core.rxjava.RxBus;
import com.core.util.CoreUtil;
import com.core.widget.CommonAlertDialog;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.imagepicker.ImagePickerActivity;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.torvevel.lyprint.ApexmicApp;
import com.torvevel.lyprint.AppConstants;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.TestServer;
import com.torvevel.lyprint.server.BackendServer;
import com.torvevel.lyprint.ui.community.fragment.CommunityFragment;
import com.torvevel.lyprint.ui.home.DeviceListActivity;
import com.torvevel.lyprint.ui.home.DocPrintActivity;
import com.torvevel.lyprint.ui.home.HomeFragment;
import com.torvevel.lyprint.ui.home.PrintPreviewActivity;
import com.torvevel.lyprint.ui.home.bean.DeviceBean;
import com.torvevel.lyprint.ui.mine.MineFragment;
import com.torvevel.lyprint.ui.study.StudyFragment;
import com.torvevel.lyprint.utils.CommonUtils;
import com.torvevel.lyprint.utils.PrinterDeviceUtil;
import com.torvevel.lyprint.widget.ActivityDialog;
import com.torvevel.lyprint.widget.web.ApexmicJS;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import cn.jpush.android.api.NotificationMessage;
import cn.jpush.android.service.JPushMessageReceiver;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Start and main shell against the backend stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class ShellTest {
    /**
     * Counter for login(): each call appends the next value to "1390000", so the first login uses
     * 13900007000 and the next 13900007001.
     */
    private static int phones = 7000;
    private BackendServer server;
    private Application app;
    /**
     * Controllers of the activities built by start(), in order; tearDown pauses, stops and
     * destroys each, and tests reach the first one with started.get(0).
     */
    private final List<ActivityController<?>> started = new ArrayList<>();
    /**
     * Filled by the inner Events recorder, so its handlers append to this test instance's list.
     */
    private final List<String> events = new ArrayList<>();

    /** Records the bus events the shell posts. */
    public class Events {
        /**
         * Each handler stores the tag and payload as one string, so assertions match the exact
         * posted value, such as "NETWORK_CHANGE FALSE".
         */
        @Subscribe(tags = {@Tag("NETWORK_CHANGE")})
        public void network(String state) {
            events.add("NETWORK_CHANGE " + state);
        }

        @Subscribe(tags = {@Tag("PAGE_RELOAD")})
        public void reload(String param) {
            events.add("PAGE_RELOAD " + param);
        }

        @Subscribe(tags = {@Tag("PAGE_LOAD_FINISH")})
        public void loaded(String url) {
            events.add("PAGE_LOAD_FINISH " + url);
        }
    }

    private final Events recorder = new Events();
    /**
     * The connected NetworkInfo captured on the first network() call, restored when going back
     * online.
     */
    private NetworkInfo online;

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        app = RuntimeEnvironment.getApplication();
        // Granted up front so startup does not ask; the update test denies them again to walk
        // through the permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        RxBus.register(recorder);
    }

    @After
    public void tearDown() {
        RxBus.unregister(recorder);
        for (ActivityController<?> c : started) {
            c.pause().stop().destroy();
        }
        // Clears the current printer that printerStatusRow sets, so no connected device is left on
        // the singleton.
        PrinterDeviceUtil.getInstance().setCurrentDevice(null);
    }

    // ------------------------------------------------------------------ helpers

    private static void until(BooleanSupplier condition) {
        // Gives up after about 1500 rounds. Each round advances looper time by 10 ms and sleeps 5
        // ms of real time so background threads can post their results; the sleeps alone make the
        // timeout at least 7.5 s.
        for (int i = 0; !condition.getAsBoolean(); i++) {
            if (i > 1500) throw new AssertionError("timed out");
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private <A extends Activity> A start(Class<A> type, Intent intent) {
        // setup() runs the lifecycle through resume and makes the activity visible, so the
        // returned activity is already laid out.
        ActivityController<A> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    private String login() throws Exception {
        // This is the key the splash test shows holding the consent answer; setting it lets
        // startup skip the consent dialog.
        SPUtils.getInstance().put("isAgree", true);
        return TestServer.login("1390000" + phones++).getUserInfoDto().getUserId();
    }

    /** The next activity started from anywhere in the app, waiting for it. */
    private Intent next() {
        Intent[] box = new Intent[1];
        // The intent is assigned inside the lambda because getNextStartedActivity removes what it
        // returns, and a second call would miss it.
        until(() -> (box[0] = shadowOf(app).getNextStartedActivity()) != null);
        return box[0];
    }

    private Intent next(Class<?> type) {
        Intent intent = next();
        // Checking the class name makes an unexpected intent fail here rather than later.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static <D extends Dialog> D shown(Class<D> type) {
        Object[] box = new Object[1];
        until(() -> {
            // Keeps the last matching dialog that is still showing, so dismissed dialogs of the
            // same class are skipped.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (type.isInstance(d) && d.isShowing()) box[0] = d;
            }
            return box[0] != null;
        });
        return type.cast(box[0]);
    }

    private static long count(Class<? extends Dialog> type) {
        // Counts every dialog of the type ever shown, dismissed or not; tests compare this count
        // to prove that no new dialog appeared.
        return ShadowDialog.getShownDialogs().stream().filter(type::isInstance).count();
    }

    private void network(boolean connected) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (online == null) online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(connected ? online : null);
        // The broadcast makes the app react to the network info just set; idle lets its toast and
        // bus post run.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle(10);
    }

    private MainActivity main() {
        MainActivity main = start(MainActivity.class, null);
        // 启动时的活动弹窗和版本弹窗
        shown(ActivityDialog.class).dismiss();
        // shown waits for each dialog, so main() returns only after both startup requests have
        // been answered and their dialogs closed.
        shown(CommonAlertDialog.class).dismiss();
        return main;
    }

    /** 用户在系统权限弹窗里的回答，经系统的结果送回 */
    private void answerPermissions(Activity activity, int answer) {
        // The permission request appears as a started activity with ACTION_REQUEST_PERMISSIONS,
        // and its names extra lists what was asked.
        Intent ask = next();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, ask.getAction());
        String[] names = ask.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES);
        // Granting on the shadow application as well keeps later permission checks in line with
        // the answer delivered.
        if (answer == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(names);
        int[] results = new int[names.length];
        Arrays.fill(results, answer);
        shadowOf(activity).receiveResult(ask, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, names)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results));
        idle(10);
    }

    private static void clickTab(MainActivity main, int index) {
        // The tab layout's first child holds one view per tab, index 0 to 3, and a click switches
        // the ViewPager.
        ViewGroup tabs = (ViewGroup) ((ViewGroup) main.findViewById(R.id.tablayout)).getChildAt(0);
        tabs.getChildAt(index).performClick();
    }

    private static RecyclerView home(MainActivity main) {
        // Relies on the home fragment being first in the fragment manager's list.
        HomeFragment home = (HomeFragment) main.getSupportFragmentManager().getFragments().get(0);
        return home.getView().findViewById(R.id.recyclerView);
    }

    // ------------------------------------------------------------------ tests

    // The consent dialog after the countdown; 拒绝 closes the splash, 同意 goes on to login
    @Test
    public void splashAsksConsentThenLoggedOutStartReachesLogin() {
        SplashActivity splash = start(SplashActivity.class, null);
        // The countdown reads 3 before any looper time passes; idling 3000 ms lets it run out and
        // show the dialog.
        assertEquals("跳过3", ((TextView) splash.findViewById(R.id.btn_jump)).getText().toString());
        idle(3000);
        AlertDialog consent = shown(AlertDialog.class);
        consent.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle(10);
        assertTrue(splash.isFinishing());
        assertFalse(SPUtils.getInstance().getBoolean("isAgree"));

        // Consent was refused, so a new splash asks again; the skip button brings the dialog up
        // without waiting for the countdown.
        SplashActivity again = start(SplashActivity.class, null);
        again.findViewById(R.id.btn_jump).performClick();
        AlertDialog second = shown(AlertDialog.class);
        // Identity check: this dialog belongs to the new splash, not to the refused one still held
        // in ShadowDialog's list.
        assertTrue(second != consent);
        second.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(LoginActivity.class);
        assertTrue(SPUtils.getInstance().getBoolean("isAgree"));
        // The idle lets the splash's finish run before the check.
        idle(50);
        assertTrue(again.isFinishing());
    }

    // A signed-in start goes from the splash straight to the main screen
    @Test
    public void loggedInStartReachesMain() throws Exception {
        login();
        SplashActivity splash = start(SplashActivity.class, null);
        // A signed-in start also waits out the countdown, and 3000 ms of looper time covers it.
        idle(3000);
        next(MainActivity.class);
        idle(50);
        assertTrue(splash.isFinishing());
    }

    // The four tabs switch the pages; back twice within 2 s leaves
    @Test
    public void fourTabsSwitchAndBackTwiceLeaves() throws Exception {
        login();
        MainActivity main = main();
        ViewPager pager = main.findViewById(R.id.viewpager);
        Class<?>[] pages = {HomeFragment.class, StudyFragment.class, CommunityFragment.class, MineFragment.class};
        // Walks the tabs from 3 down to 0, so every click changes the page, including the final
        // return to home.
        for (int i = 3; i >= 0; i--) {
            clickTab(main, i);
            assertEquals(i, pager.getCurrentItem());
            assertTrue(pages[i].isInstance(main.getSupportFragmentManager().getFragments().get(i)));
        }
        // The first back is consumed (returns true) and only toasts. The second arrives as a full
        // down and up pair with no looper time passed, so it falls inside the 2 s window and
        // finishes the activity.
        assertTrue(main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals("再按一次退出应用", toast());
        assertFalse(main.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertTrue(main.isFinishing());
    }

    // A page change on a disabled account logs out and opens login
    @Test
    public void disabledAccountIsLoggedOut() throws Exception {
        String userId = login();
        MainActivity main = main();
        // Only the server's user record changes; the app learns of it on its next request, which
        // switching to tab 1 triggers.
        server.users.get(userId).disabled = true;
        clickTab(main, 1);
        next(LoginActivity.class);
        assertEquals("账号已停用", toast());
        assertFalse(CoreUtil.isLogin());
        assertTrue(main.isFinishing());
    }

    // The server's 1.0.1 beats 1.0 (and 2.0.0 beats 1.10.0): the dialog, 好, the APK downloaded from the server and installed;
    // the page bridge asks again without the dialog
    @Test
    public void newerVersionShowsUpdateDialogAndDownloadsApk() throws Exception {
        // With storage denied, MainActivity asks for it at startup, and answerPermissions handles
        // that request.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        login();
        MainActivity main = start(MainActivity.class, null);
        answerPermissions(main, PackageManager.PERMISSION_DENIED);      // 启动时的存储权限：拒绝
        assertEquals("请开启SD卡读写权限", toast());
        CommonAlertDialog dialog = shown(CommonAlertDialog.class);
        assertEquals("新版本提示", ((TextView) dialog.findViewById(R.id.text_title)).getText().toString());
        // Besides the dialog, the check also posts the newer version to pages on PAGE_RELOAD.
        assertTrue(events.contains("PAGE_RELOAD {\"version\":\"v1.0.1\"}"));

        // btn_right is the 好 button. The download needs storage, so permission is asked again and
        // this time granted.
        dialog.findViewById(R.id.btn_right).performClick();
        answerPermissions(main, PackageManager.PERMISSION_GRANTED);     // 好 → 允许
        File apk = new File(AppConstants.PATH.DOWNLOAD, "lyprint-1.0.1.apk");
        // The install intent is started after the download, so the file is checked once that
        // intent is seen.
        Intent install = next();
        assertTrue(apk.exists());
        assertTrue(java.util.Arrays.equals(server.files.get("apk/lyprint-1.0.1.apk"), Files.readAllBytes(apk.toPath())));
        assertEquals("application/vnd.android.package-archive", install.getType());

        events.clear();
        // With showDialog false the check still posts PAGE_RELOAD, but the dialog count stays at
        // 1, the one shown at startup.
        new ApexmicJS().versionCheck("{\"showDialog\":false}");
        until(() -> events.contains("PAGE_RELOAD {\"version\":\"v1.0.1\"}"));
        assertEquals(1, count(CommonAlertDialog.class));

        // 1.10.0 installed, the server offers 2.0.0: newer, part by part
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.10.0";
        // Edits the server's seed JSON in place through reflection; the server answers from it on
        // the next request, and the finally block restores 1.0.1.
        JsonObject offered = ((JsonObject) ReflectionHelpers.getField(server, "seed")).getAsJsonArray("versions").get(0).getAsJsonObject();
        offered.addProperty("version", "2.0.0");
        try {
            events.clear();
            new ApexmicJS().versionCheck("{\"showDialog\":false}");
            // Waits for any PAGE_RELOAD first, so a wrong payload fails the assertion with the
            // events listed instead of timing out.
            until(() -> events.stream().anyMatch(e -> e.startsWith("PAGE_RELOAD")));
            assertTrue(events.toString(), events.contains("PAGE_RELOAD {\"version\":\"v2.0.0\"}"));
        } finally {
            offered.addProperty("version", "1.0.1");
        }
    }

    // The activity pop-up shows once a day; a tap opens its page
    @Test
    public void activityPopupOncePerDay() throws Exception {
        login();
        MainActivity main = start(MainActivity.class, null);
        ActivityDialog dialog = shown(ActivityDialog.class);
        ViewPager pages = dialog.findViewById(R.id.viewpager);
        ((ViewGroup) pages).getChildAt(0).performClick();
        Intent web = next(WebviewActivity.class);
        assertEquals("file:///android_asset/index.html#pages/community/pages/message-center/index", web.getStringExtra("url"));
        dialog.findViewById(R.id.view_close).performClick();
        assertFalse(dialog.isShowing());

        // A second load on the same day adds nothing: the count stays at 1 after a second of
        // looper time.
        main.loadActivity();
        idle(1000);
        assertEquals(1, count(ActivityDialog.class));

        // Backdating the stored date makes the next load count as a new day, so a second pop-up
        // appears.
        ApexmicApp.sp().put("LAST_SHOW_ACTIVITY_DATE", "2000-01-01");
        main.loadActivity();
        until(() -> count(ActivityDialog.class) == 2);
    }

    // The home banner comes from the server; jumpType 100 does nothing, another opens its H5 page;
    // the menu rows open their routes, 图片打印 the picker for up to six pictures (its pictures
    // open the print preview)
    @Test
    public void homeBannerFromServerAndMenu() throws Exception {
        login();
        MainActivity main = main();
        RecyclerView home = home(main);
        // Once position 3 is bound, the rows used below exist: position 1 opens DocPrintActivity
        // and position 3 the image picker.
        until(() -> home.findViewHolderForAdapterPosition(3) != null);
        home.findViewHolderForAdapterPosition(1).itemView.performClick();
        next(DocPrintActivity.class);
        home.findViewHolderForAdapterPosition(3).itemView.performClick();
        Intent picker = next(ImagePickerActivity.class);
        assertEquals("3", picker.getStringExtra("extra"));
        assertEquals(6, picker.getIntExtra("maxCount", 0));
        ArrayList<String> pics = new ArrayList<>(Arrays.asList("/sdcard/a.png", "/sdcard/b.png"));
        // Delivers the picker's result directly; extra "3" ties it to the 图片打印 row, and the first
        // picture becomes srcUrl.
        main.onActivityResult(CoreConstants.ACTIVITY_REQUEST_CODE.IMAGEPICKER, Activity.RESULT_OK, new Intent().putExtra("extra", "3").putStringArrayListExtra("pics", pics));
        Intent preview = next(PrintPreviewActivity.class);
        assertEquals(pics, preview.getStringArrayListExtra("pics"));
        assertEquals("/sdcard/a.png", preview.getStringExtra("srcUrl"));

        until(() -> home.findViewHolderForAdapterPosition(0) != null);
        View banner = home.findViewHolderForAdapterPosition(0).itemView;
        ViewPager pager = banner.findViewById(R.id.viewpager);
        until(() -> pager.getAdapter() != null);
        // One dot per banner, and the server returns two.
        assertEquals(2, ((ViewGroup) banner.findViewById(R.id.layout_indicator)).getChildCount());

        // 第一张 jumpType 为 100；第一页在左
        until(() -> pager.getChildCount() == 2 && pager.getChildAt(0).getLeft() != pager.getChildAt(1).getLeft());
        boolean leftFirst = pager.getChildAt(0).getLeft() < pager.getChildAt(1).getLeft();
        View first = pager.getChildAt(leftFirst ? 0 : 1), second = pager.getChildAt(leftFirst ? 1 : 0);
        first.performClick();
        idle(10);
        // The short idle before this check would also catch a start posted with a delay.
        assertNull(shadowOf(app).getNextStartedActivity());
        second.performClick();
        assertEquals("file:///android_asset/index.html#pages/mine/pages/feedback/index", next(WebviewActivity.class).getStringExtra("url"));
    }

    // The banner list comes back empty, a later resume loads the banners; turning the page lights its dot
    @Test
    public void homeBannerAfterAnEmptyListTurnsPages() throws Exception {
        // Collects the seed's "index" banners and retypes them to "none", so the home screen's
        // first request gets an empty list.
        List<JsonObject> index = new ArrayList<>();
        for (JsonElement b : ReflectionHelpers.<JsonObject>getField(server, "seed").getAsJsonArray("banners"))
            if ("index".equals(b.getAsJsonObject().get("type").getAsString())) index.add(b.getAsJsonObject());
        for (JsonObject b : index) b.addProperty("type", "none");
        login();
        MainActivity main = main();
        RecyclerView home = home(main);
        until(() -> home.findViewHolderForAdapterPosition(0) != null
                && ((ViewPager) home.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.viewpager)).getAdapter() != null);
        Thread.sleep(300);                                   // 空列表的请求都已答复
        idle(10);
        // The type is restored before the resume, so the reload finds both banners.
        for (JsonObject b : index) b.addProperty("type", "index");
        // Pausing and resuming the main activity makes it load the banners again.
        started.get(0).pause().resume();
        until(() -> home.findViewHolderForAdapterPosition(0) != null
                && ((ViewGroup) home.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.layout_indicator)).getChildCount() == 2);
        View banner = home.findViewHolderForAdapterPosition(0).itemView;
        ViewPager pager = banner.findViewById(R.id.viewpager);
        // Moves forward one page. The lit dot is the page index modulo 2, so the check holds
        // whatever index the pager started at.
        pager.setCurrentItem(pager.getCurrentItem() + 1);
        ViewGroup dots = banner.findViewById(R.id.layout_indicator);
        int lit = (pager.getCurrentItem()) % 2;
        assertEquals(R.drawable.bg_cricle_white, shadowOf(dots.getChildAt(lit).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.bg_cricle_black, shadowOf(dots.getChildAt(1 - lit).getBackground()).getCreatedFromResId());
    }

    // 未连接 / 已连接 from the printer link; a tap opens the device list
    @Test
    public void printerStatusRow() throws Exception {
        login();
        MainActivity main = main();
        TextView status = main.findViewById(R.id.text_connect);
        assertEquals("未连接", status.getText().toString());
        DeviceBean device = new DeviceBean();
        device.setConnectStatus(DeviceBean.STATUS_CONNECTED);
        // The status row reads the current device when the screen resumes, hence the pause and
        // resume that follow.
        PrinterDeviceUtil.getInstance().setCurrentDevice(device);
        started.get(0).pause().resume();
        assertEquals("已连接", status.getText().toString());
        status.performClick();
        next(DeviceListActivity.class);
    }

    // Offline the page is hidden behind 重新加载; the connectivity change toasts, posts and shows it again
    @Test
    public void webScreenOfflineAndBackOnline() {
        ((ApexmicApp) ApexmicApp.getInstance()).init();
        // After the app's init, a disconnect is expected to toast and to post NETWORK_CHANGE
        // FALSE.
        network(false);
        assertEquals("网络断开，请检查", toast());
        assertTrue(events.contains("NETWORK_CHANGE FALSE"));

        // The url extra is URL-encoded, and the loaded-URL assertion shows that the screen decodes
        // it before loading.
        Intent intent = new Intent(app, WebviewActivity.class).putExtra("url", "file%3A%2F%2F%2Fandroid_asset%2Findex.html%23pages%2Fa")
                .putExtra("title", "标题").putExtra("showTitle", true);
        WebviewActivity web = start(WebviewActivity.class, intent);
        WebView webView = web.findViewById(R.id.webView);
        View offline = web.findViewById(R.id.view_network_disable);
        assertEquals("file:///android_asset/index.html#pages/a", shadowOf(webView).getLastLoadedUrl());
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, offline.getVisibility());
        // Tapping reload while still offline only toasts the tip and keeps the page hidden.
        web.findViewById(R.id.text_reload).performClick();
        assertEquals(app.getString(R.string.network_disable_tip), toast());

        // Back online, the saved network info is restored and the two views swap back.
        network(true);
        assertEquals("网络已连接", toast());
        assertTrue(events.contains("NETWORK_CHANGE TRUE"));
        assertEquals(View.GONE, offline.getVisibility());
        assertEquals(View.VISIBLE, webView.getVisibility());
    }

    // The page bridge opens the picker; picked pictures are uploaded and handed to window.piui.trigger; PAGE_RELOAD reaches changeUI;
    // back opens the main screen when it is not running
    @Test
    public void webScreenUploadsPickedPicturesToThePage() throws Exception {
        login();
        Intent intent = new Intent(app, WebviewActivity.class).putExtra("url", "file:///android_asset/index.html#pages/mine/pages/personal-info/index");
        WebviewActivity web = start(WebviewActivity.class, intent);
        WebView webView = web.findViewById(R.id.webView);
        String url = shadowOf(webView).getLastLoadedUrl();
        // Robolectric's WebView loads no page, so the page-finished callback is fired by hand to
        // make the bridge post PAGE_LOAD_FINISH.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url);
        until(() -> events.contains("PAGE_LOAD_FINISH " + url));
        ((ApexmicJS) shadowOf(webView).getJavascriptInterface(ApexmicJS.NAME)).chooseImage("avatar", 1);
        Intent picker = next(ImagePickerActivity.class);
        assertEquals("avatar", picker.getStringExtra("extra"));
        assertTrue(picker.getBooleanExtra("isSingle", false));

        File pic = new File(app.getCacheDir(), "pick.png");
        // A tiny file in the cache directory serves as the picked picture.
        Files.write(pic.toPath(), new byte[]{(byte) 0x89, 'P', 'N', 'G'});
        ArrayList<String> pics = new ArrayList<>();
        pics.add(pic.getAbsolutePath());
        web.onActivityResult(CoreConstants.ACTIVITY_REQUEST_CODE.IMAGEPICKER, Activity.RESULT_OK, new Intent().putStringArrayListExtra("pics", pics).putExtra("extra", "avatar"));
        // The picture is uploaded to the server, and the page callback must carry the extra and
        // the stored key under upload/.
        until(() -> String.valueOf(shadowOf(webView).getLastEvaluatedJavascript()).contains("piui.trigger"));
        String js = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(js, js.contains("\"extra\":\"avatar\"")
                && server.files.keySet().stream().anyMatch(k -> k.startsWith("upload/") && js.contains(k)));

        // Posting on the bus directly shows that a PAGE_RELOAD payload reaches the page's changeUI
        // call.
        RxBus.post("PAGE_RELOAD", "{\"msg\":\"已是最新版本\"}");
        until(() -> shadowOf(webView).getLastEvaluatedJavascript().contains("changeUI"));
        assertTrue(shadowOf(webView).getLastEvaluatedJavascript().contains("已是最新版本"));

        // With no MainActivity running, going back from the web screen starts one.
        web.onBackPressed();
        next(MainActivity.class);
    }

    // lymanapp:// routes with the query as extras, http pages and H5 paths in the web screen
    @Test
    public void jumpPageRoutesEachPathForm() {
        // jumpPage needs a current activity to start from, and a bare Activity is enough.
        start(Activity.class, null);
        CommonUtils.jumpPage("lymanapp://app/devicelist?from=a%20b", "");
        assertEquals("a b", next(DeviceListActivity.class).getStringExtra("from"));

        // http(s) URLs open unchanged in the web screen, and their query is also copied into
        // extras.
        CommonUtils.jumpPage("https://web.printer.example/x?y=1", "");
        Intent http = next(WebviewActivity.class);
        assertEquals("https://web.printer.example/x?y=1", http.getStringExtra("url"));
        assertEquals("1", http.getStringExtra("y"));

        // A relative H5 path gets the asset index prefix, and both its own query and the second
        // argument become extras.
        CommonUtils.jumpPage("pages/study/pages/template/index?id=3", "t=1");
        Intent h5 = next(WebviewActivity.class);
        assertEquals("file:///android_asset/index.html#pages/study/pages/template/index?id=3", h5.getStringExtra("url"));
        assertEquals("3", h5.getStringExtra("id"));
        assertEquals("1", h5.getStringExtra("t"));

        // The one-argument form with openurlbytype and type 1 opens the privacy policy URL from
        // resources, with the title bar shown.
        CommonUtils.jumpPage("lymanapp://openurlbytype?type=1");
        Intent privacy = next(WebviewActivity.class);
        assertEquals(app.getString(R.string.privacy_policy_url), privacy.getStringExtra("url"));
        assertTrue(privacy.getBooleanExtra("showTitle", false));
    }

    // An opened notification leads to the message centre (through main when it is not running),
    // or to the splash when signed out
    @Test
    public void pushNotificationOpensMessageCentre() throws Exception {
        NotificationMessage message = new NotificationMessage();
        message.notificationExtras = "{\"type\":\"comment\"}";
        // The broadcast names the app's own package and category so the push receiver gets it; the
        // notification extras carry type comment.
        Intent push = new Intent("cn.jpush.android.intent.RECEIVE_MESSAGE").addCategory(app.getPackageName())
                .setPackage(app.getPackageName()).putExtra(JPushMessageReceiver.EXTRA_MESSAGE, message);

        // Signed out, the notification opens the splash.
        app.sendBroadcast(push);
        next(SplashActivity.class);

        login();
        app.sendBroadcast(push);
        // Signed in with no main screen running, the notification starts MainActivity first. After
        // a second of looper time the web screen opens the message centre, and nothing else is
        // started.
        next(MainActivity.class);
        idle(1000);
        assertEquals("file:///android_asset/index.html#pages/community/pages/message-center/index", next(WebviewActivity.class).getStringExtra("url"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
