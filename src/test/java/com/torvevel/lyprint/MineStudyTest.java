/*
 * Robolectric tests of the mine and study tabs, the help center and its tutorial player, and the
 * oral-calculation sheet, run against an in-process BackendServer started by TestServer. setUp
 * starts the server and logs in a fresh phone number. It also sends RxJava io work to the
 * trampoline so requests finish on the calling thread, and starts recording router navigations in
 * Routes.seen. Each test hosts a fragment in Host or builds a screen, clicks by id and idles the
 * main looper. It then checks recorded routes, toasts, dialogs, started intents or the values the
 * server fed into views. tearDown puts back the RxJava hooks and the two server seed values that
 * tests change.
 */
package com.torvevel.lyprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.webkit.WebView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.Postcard;
import com.core.base.CoreActivity;
import com.core.base.CoreApplication;
import com.core.rxjava.RxBus;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.tellenex.bean.UserBean;
import com.torvevel.lyprint.server.BackendServer;
import com.torvevel.lyprint.ui.PlayerActivity;
import com.torvevel.lyprint.ui.mine.HelperCenterActivity;
import com.torvevel.lyprint.ui.mine.MineFragment;
import com.torvevel.lyprint.ui.study.CalculationDetailActivity;
import com.torvevel.lyprint.ui.study.StudyFragment;
import com.torvevel.lyprint.utils.print.PrinterUtil;
import com.torvevel.lyprint.widget.CommonListItem;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

import com.torvevel.lyprint.TestScreens.Routes;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Mine tab, help center and tutorial player, study tab and the oral-calculation sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class MineStudyTest {
    /**
     * Prefix of every H5 page URL; the page path follows the hash.
     */
    private static final String H5 = "file:///android_asset/index.html#";

    /** The screen that holds a tab's fragment, as MainActivity does. */
    public static class Host extends CoreActivity {
        /**
         * The layout only supplies a window; fragments go into android.R.id.content.
         */
        @Override
        protected int getLayoutId() {
            return R.layout.item_loading;
        }
    }

    /**
     * Static, so it keeps counting across tests in one run: the first number is "139000010" + 10,
     * that is 13900001010, and each later test gets the next one.
     */
    private static int phone = 10;
    private Application app;
    private BackendServer server;
    private String me;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.start();
        // 每个测试一个新号码（同一号码短信次数有上限）
        me = "139000010" + phone++;
        TestServer.login(me);
        // 请求在调用线程上完成，回到主线程的结果随 idle 送达
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        Routes.record();
        // Static state outlives a test, so any number left by an earlier test is cleared.
        MineFragment.customTel = null;
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        // Puts back the default service number and mall path, which some tests blank or replace.
        seed("serviceTel", "4008000000");
        seed("shopUrl", "page/shop.html");
    }

    private void seed(String key, String value) {
        // Reads the server's private seed object by reflection; a null value removes the key, and
        // anything else sets it for responses served from then on.
        JsonObject seed = ReflectionHelpers.getField(server, "seed");
        if (value == null) seed.remove(key);
        else seed.addProperty(key, value);
    }

    private static void idle() {
        // Runs the tasks due now on the main looper, which is where request results arrive.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Host open(Fragment fragment) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        // commitNow adds the fragment synchronously, and the idle that follows delivers its first
        // results from the server.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        return host;
    }

    private static void click(Activity activity, int id) {
        // Looks the id up from the window's decor view, so views inside fragments are found too.
        click(activity.getWindow().getDecorView(), id);
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** "path url title" of each navigation so far. */
    private static List<String> routes() {
        // A missing url or title extra prints as "null", since concatenating a null string gives
        // that word.
        List<String> list = new ArrayList<>();
        for (Postcard p : Routes.seen) {
            list.add(p.getPath() + " " + p.getExtras().getString("url") + " " + p.getExtras().getString("title"));
        }
        return list;
    }

    private static String toast() {
        // Throws NullPointerException when no toast has been shown.
        View view = ShadowToast.getLatestToast().getView();
        // A custom toast view is reduced to the texts of all its TextViews, joined depth-first
        // with no separator.
        return view instanceof TextView ? ((TextView) view).getText().toString() : texts(view);
    }

    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /** Taps the right (confirm) button of the dialog now shown, after checking its message. */
    private static void confirm(String message) {
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals(message, ((TextView) dialog.findViewById(R.id.text_content)).getText().toString());
        click(dialog, R.id.btn_right);
    }

    // ---- profile header and counters ----

    @Test
    public void mineHeaderAndCountersFromServer() throws Exception {
        String userId = ApexmicApp.getCurrentUserId();
        BackendServer.User fan = new BackendServer.User();
        fan.userId = "uFan";
        fan.follows.add(userId);
        server.users.put(fan.userId, fan);
        server.users.get(userId).follows.add(fan.userId);
        BackendServer.Feed feed = new BackendServer.Feed();
        feed.feedId = "f1";
        feed.userId = userId;
        feed.likers.add(userId);
        server.feeds.add(0, feed);
        // Ten characters: the header shows the first eight followed by "...".
        server.users.get(userId).nickName = "一二三四五六七八九十";
        // Logs in again so the current user carries the changes just made on the server.
        TestServer.login(me);
        UserBean user = ApexmicApp.getCurrentUser();

        MineFragment mine = MineFragment.newInstance();
        Host host = open(mine);

        assertEquals("一二三四五六七八...", ((TextView) host.findViewById(R.id.text_nickname)).getText().toString());
        assertEquals(user.getSex() + " ID：" + user.getCodeId(), ((TextView) host.findViewById(R.id.text_sex_codeid)).getText().toString());
        for (int id : new int[]{R.id.text_fans_num, R.id.text_follower_num, R.id.text_feed_num, R.id.text_favorite_num}) {
            assertEquals("1", ((TextView) host.findViewById(id)).getText().toString());
        }
        assertEquals("4008000000", ((CommonListItem) host.findViewById(R.id.view_call_customer)).getMoreString());

        // 打印机的信息回复：打印里程 0x000005DC（低字节在前）= 1500，按 0.001 计为 1.5
        RxBus.post("BLUE_RECEIVED_DATA", PrinterUtil.parseResponse(new byte[]{0x5F, (byte) 0x88, 4, (byte) 0xDC, 0x05, 0, 0}, 0));
        idle();
        CommonListItem mileage = host.findViewById(R.id.view_print_mileage);
        assertEquals("1.5m", mileage.getMoreString());

        // 页面移除后不再收打印机回复（0x07D0 = 2000）
        host.getSupportFragmentManager().beginTransaction().remove(mine).commitNow();
        RxBus.post("BLUE_RECEIVED_DATA", PrinterUtil.parseResponse(new byte[]{0x5F, (byte) 0x88, 4, (byte) 0xD0, 0x07, 0, 0}, 0));
        idle();
        assertEquals("1.5m", mileage.getMoreString());
    }

    // ---- menu rows open their H5 pages ----

    @Test
    public void menuRowsOpenCommonWebPages() {
        Host host = open(MineFragment.newInstance());
        // Clicked in order, so each recorded route lines up with its row in the expected list; the
        // banner opens personal info.
        for (int id : new int[]{R.id.banner_cardview, R.id.layout_fans, R.id.layout_followers, R.id.view_switch_language,
                R.id.view_help, R.id.view_set_up, R.id.view_message, R.id.view_print_history}) {
            click(host, id);
        }
        assertEquals(Arrays.asList(
                "/app/commonweb " + H5 + "pages/mine/pages/personal-info/index 个人信息",
                "/app/commonweb " + H5 + "pages/community/pages/fans-list/index 我的粉丝",
                "/app/commonweb " + H5 + "pages/community/pages/fans-list/index?type=follow 我的关注",
                "/app/commonweb " + H5 + "pages/mine/pages/switch-language/index 语言切换",
                "/app/commonweb " + H5 + "pages/mine/pages/feedback/index 帮助与反馈",
                "/app/commonweb " + H5 + "pages/mine/pages/settings/index 设置",
                "/app/commonweb " + H5 + "pages/community/pages/message-center/index 消息中心",
                "/app/commonweb " + H5 + "pages/mine/pages/print-history/index 打印历史"), routes());
    }

    // ---- help center tutorials and the player ----

    @Test
    public void tutorialTabsListServerEntriesAndTapPlaysVideo() {
        Host host = open(MineFragment.newInstance());
        click(host, R.id.view_use_tutorial);
        // The first route is the help center; its activity is then built from the intent it
        // started.
        assertEquals("/app/helperCenter", Routes.seen.get(0).getPath());
        HelperCenterActivity center = Robolectric.buildActivity(HelperCenterActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        idle();
        TabLayout tabs = center.findViewById(R.id.tab_layout);
        assertEquals("软件使用说明", tabs.getTabAt(0).getText().toString());
        assertEquals("打印机使用说明", tabs.getTabAt(1).getText().toString());

        // The first two fragments are the two tab pages, in tab order.
        List<Fragment> pages = center.getSupportFragmentManager().getFragments();
        String[] titles = {"图片打印", "连接打印机"};
        for (int i = 0; i < 2; i++) {
            RecyclerView list = (RecyclerView) pages.get(i).getView();
            // Measured and laid out by hand at 720 by 1280 so the list binds its first holder.
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 1280);
            assertEquals(1, list.getAdapter().getItemCount());
            View item = list.findViewHolderForAdapterPosition(0).itemView;
            assertEquals(titles[i], ((TextView) item.findViewById(R.id.textView)).getText().toString());
            // Only the first tab's entry is tapped, so the second recorded route is the player.
            if (i == 0) item.findViewById(R.id.item).performClick();
        }

        Postcard play = Routes.seen.get(1);
        assertEquals("/app/player", play.getPath());
        assertEquals(server.baseUrl() + "tutorial/software1.mp4", play.getExtras().getString("url"));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_view));
        assertEquals(server.baseUrl() + "tutorial/software1.mp4", video.getVideoURIString());
        // The player starts the video on its own, with no tap.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    // ---- call customer service ----

    @Test
    public void callCustomerServiceWithAndWithoutNumber() {
        // An empty service number shows a toast and opens no dialog.
        seed("serviceTel", "");
        Host host = open(MineFragment.newInstance());
        click(host, R.id.view_call_customer);
        assertEquals(app.getString(R.string.no_custom_tel), toast());
        assertNull(ShadowDialog.getLatestDialog());

        seed("serviceTel", "4008000000");
        host = open(MineFragment.newInstance());
        // 未授权：向页面申请（777，由 MainActivity 接着拨号）并提示
        shadowOf(app).denyPermissions(Manifest.permission.CALL_PHONE);
        click(host, R.id.view_call_customer);
        confirm(app.getString(R.string.contact_customer));
        assertEquals(777, shadowOf(host).getLastRequestedPermission().requestCode);
        assertEquals(app.getString(R.string.please_open_call_auth), toast());
        // The permission request shows up as a started activity with ACTION_REQUEST_PERMISSIONS.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(host).getNextStartedActivity().getAction());

        // With the permission granted, confirming leads straight to a dial intent for the seeded
        // number.
        shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE);
        click(host, R.id.view_call_customer);
        confirm(app.getString(R.string.contact_customer));
        Intent dial = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:4008000000", dial.getDataString());
    }

    // ---- the mall ----

    @Test
    public void mallWithoutUrlWithWebLinkAndWithMissingApps() {
        seed("shopUrl", "");        // 商城链接为空
        Host host = open(MineFragment.newInstance());
        click(host, R.id.view_mall);
        assertEquals(app.getString(R.string.no_mall_tip), toast());

        seed("shopUrl", "page/shop.html");
        host = open(MineFragment.newInstance());
        Intent browser = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(server.baseUrl()));
        ComponentName browserActivity = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browserActivity);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme("http");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // An activity that accepts VIEW of http links lets the mall's web link resolve, so the
        // confirm dialog names the web choice.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browserActivity, filter);
        click(host, R.id.view_mall);
        confirm(app.getString(R.string.open_app_title) + app.getString(R.string.other_web));
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(server.baseUrl() + "page/shop.html", opened.getDataString());

        // 应用链接：拼多多、淘宝都未安装，各提示安装自己
        seed("shopUrl", "pinduoduo://com/duo_mall.html");
        host = open(MineFragment.newInstance());
        click(host, R.id.view_mall);
        confirm(app.getString(R.string.open_app_title) + app.getString(R.string.pinduoduo));
        assertEquals(app.getString(R.string.please_install_pinduoduoapp), toast());

        seed("shopUrl", "tbopen://m.taobao.com/shop");
        host = open(MineFragment.newInstance());
        click(host, R.id.view_mall);
        confirm(app.getString(R.string.open_app_title) + app.getString(R.string.taobao));
        assertEquals(app.getString(R.string.please_install_tbapp), toast());
        // Neither app link starts any activity; each ends only with its install toast.
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    // ---- study shortcuts and, in a debuggable build only, the X5 debug page ----

    @Test
    public void studyShortcutsOpenTheirPages() throws Exception {
        // Kept to show the shortcuts leave the login token alone.
        String session = CoreApplication.getToken();
        Host host = open(StudyFragment.newInstance());
        // A build that is not debuggable hides the debug button.
        assertEquals(View.GONE, host.findViewById(R.id.btn_debugger).getVisibility());
        for (int id : new int[]{R.id.layout_test_paper, R.id.layout_word_practice, R.id.layout_template,
                R.id.layout_oral_calculation}) {
            click(host, id);
        }
        assertEquals(Arrays.asList(
                "/app/commonweb " + H5 + "pages/study/pages/test-paper-list/index 真题试卷",
                "/app/commonweb " + H5 + "pages/study/pages/word-practice/index 单词练习",
                "/app/commonweb " + H5 + "pages/study/pages/template/index 模板广场",
                "/app/commonweb " + H5 + "pages/study/pages/oral-calculation/index 口算练习"), routes());
        assertEquals(session, CoreApplication.getToken());

        Routes.seen.clear();
        // Sets FLAG_DEBUGGABLE on the package, then opens a new fragment so the button's
        // visibility is decided again.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.flags
                |= android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE;
        host = open(StudyFragment.newInstance());
        View debugger = host.findViewById(R.id.btn_debugger);
        assertEquals(View.VISIBLE, debugger.getVisibility());
        assertTrue(debugger.isEnabled());
        click(host, R.id.btn_debugger);
        assertEquals(Arrays.asList("/app/commonweb http://debugx5.qq.com null"), routes());
        // Tapping the debug button leaves the token set to "112233".
        assertEquals("112233", CoreApplication.getToken());
    }

    // ---- switch the app language ----

    @Test
    public void switchingLanguageRestartsMainInIt() {
        int[] buttons = {R.id.btn_en, R.id.btn_cn};
        // btn_en pairs with English and btn_cn with Simplified Chinese, index for index.
        Locale[] locales = {Locale.ENGLISH, Locale.SIMPLIFIED_CHINESE};
        for (int i = 0; i < 2; i++) {
            Routes.seen.clear();
            Host host = open(StudyFragment.newInstance());
            click(host, buttons[i]);
            // Switching finishes the current screen and routes to /app/main.
            assertTrue(host.isFinishing());
            assertEquals("/app/main", Routes.seen.get(0).getPath());
            // 重新打开的主页面使用新语言
            Host main = Robolectric.buildActivity(Host.class).setup().get();
            assertEquals(locales[i], main.getResources().getConfiguration().getLocales().get(0));
        }
    }

    // ---- the oral-calculation sheet ----

    @Test
    public void calculationSheetLoadsPageAndPushesTypeSettings() {
        // 路由 /app/calculationdetail 以字符串传入 num、id、column
        Intent intent = new Intent(app, CalculationDetailActivity.class)
                .putExtra("num", "30").putExtra("id", "7").putExtra("column", "3");
        CalculationDetailActivity sheet = Robolectric.buildActivity(CalculationDetailActivity.class, intent).setup().get();
        idle();
        WebView web = sheet.findViewById(R.id.webView);
        // The URL carries the extras in order plus fontDiff=0 and showTitle=1.
        assertEquals(H5 + "pages/study/pages/oral-calculation/pages/detail/index?num=30&id=7&column=3&fontDiff=0&showTitle=1",
                shadowOf(web).getLastLoadedUrl());

        // 列数 → 加一列、仅题目 → 确定
        click(sheet, R.id.text_column_set);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        click(dialog, R.id.view_add);
        click(dialog, R.id.btn_question);
        click(dialog, R.id.btn_confirm);
        // Adding a column moves the count from 3 to 4, and the sheet pushes it to the page through
        // changeUI.
        assertEquals("javascript: window.piui.triggerHandler('changeUI','column',4);", shadowOf(web).getLastEvaluatedJavascript());
        assertEquals("4列", ((TextView) sheet.findViewById(R.id.text_column)).getText().toString());
        // Questions only turns showTitle to 0.
        assertEquals(0, (int) ReflectionHelpers.getField(sheet, "showTitle"));
    }
}
