package com.torvevel.lyprint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.service.PretreatmentService;
import com.alibaba.android.arouter.launcher.ARouter;
import com.core.base.CoreActivity;
import com.core.base.CoreApplication;
import com.core.rxjava.RxBus;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonObject;
import com.tellenex.bean.UserBean;
import com.torvevel.lyprint.server.BackendServer;
import com.torvevel.lyprint.ui.PlayerActivity;
import com.torvevel.lyprint.ui.mine.HelperCenterActivity;
import com.torvevel.lyprint.ui.study.StudyFragment;
import com.torvevel.lyprint.widget.CommonListItem;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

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
import java.util.Map;

/**
 * Mine tab, help center and tutorial player, study tab and the oral-calculation sheet (jobs 48–51, 63–67).
 */
@RunWith(RobolectricTestRunner.class)
public class MineStudyTest {
    private static final String H5 = "file:///android_asset/index.html#";

    /** Records each route the code navigates to (ARouter's pretreatment hook), then lets it go on. */
    public static class Routes implements PretreatmentService {
        static final List<Postcard> seen = new ArrayList<>();

        @Override
        public boolean onPretreatment(Context context, Postcard postcard) {
            seen.add(postcard);
            return true;
        }

        @Override
        public void init(Context context) {
        }
    }

    /** The screen that holds a tab's fragment, as MainActivity does. */
    public static class Host extends CoreActivity {
        @Override
        protected int getLayoutId() {
            return R.layout.item_loading;
        }
    }

    private Application app;
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        server = TestServer.start();
        TestServer.login("13900001010");
        // 请求在调用线程上完成，回到主线程的结果随 idle 送达
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
        Map<String, RouteMeta> providers = ReflectionHelpers.getStaticField(
                Class.forName("com.alibaba.android.arouter.core.Warehouse"), "providersIndex");
        RouteMeta routes = RouteMeta.build(RouteType.PROVIDER, Routes.class, "/test/routes", "test", null, -1, Integer.MIN_VALUE);
        ARouter.getInstance().addRouteGroup(atlas -> atlas.put("/test/routes", routes));
        providers.put(PretreatmentService.class.getName(), routes);
        ARouter.getInstance().addRouteGroup(atlas -> {
            atlas.put("/app/helperCenter", RouteMeta.build(RouteType.ACTIVITY, HelperCenterActivity.class, "/app/helpercenter", "app", null, -1, Integer.MIN_VALUE));
            atlas.put("/app/player", RouteMeta.build(RouteType.ACTIVITY, PlayerActivity.class, "/app/player", "app", null, -1, Integer.MIN_VALUE));
        });
        Routes.seen.clear();
    }

    @After
    public void tearDown() {
        RxJavaPlugins.reset();
        seed("serviceTel", "4008000000");
        seed("shopUrl", "page/shop.html");
    }

    private void seed(String key, String value) {
        JsonObject seed = ReflectionHelpers.getField(server, "seed");
        if (value == null) seed.remove(key);
        else seed.addProperty(key, value);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Host open(Fragment fragment) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        idle();
        return host;
    }

    private static void click(Activity activity, int id) {
        click(activity.getWindow().getDecorView(), id);
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        idle();
    }

    /** "path url title" of each navigation so far. */
    private static List<String> routes() {
        List<String> list = new ArrayList<>();
        for (Postcard p : Routes.seen) {
            if (p != null) list.add(p.getPath() + " " + p.getExtras().getString("url") + " " + p.getExtras().getString("title"));
        }
        return list;
    }

    private static String toast() {
        View view = ShadowToast.getLatestToast().getView();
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

    // ---- job 65: help center tutorials and the player ----

    @Test
    public void tutorialTabsListServerEntriesAndTapPlaysVideo() {
        HelperCenterActivity center = Robolectric.buildActivity(HelperCenterActivity.class).setup().get();
        Routes.seen.add(Routes.seen.isEmpty() ? null : null);
        idle();
        TabLayout tabs = center.findViewById(R.id.tab_layout);
        assertEquals("软件使用说明", tabs.getTabAt(0).getText().toString());
        assertEquals("打印机使用说明", tabs.getTabAt(1).getText().toString());

        List<Fragment> pages = center.getSupportFragmentManager().getFragments();
        String[] titles = {"图片打印", "连接打印机"};
        for (int i = 0; i < 2; i++) {
            RecyclerView list = (RecyclerView) pages.get(i).getView();
            list.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 720, 1280);
            assertEquals(1, list.getAdapter().getItemCount());
            View item = list.findViewHolderForAdapterPosition(0).itemView;
            assertEquals(titles[i], ((TextView) item.findViewById(R.id.textView)).getText().toString());
            if (i == 0) item.findViewById(R.id.item).performClick();
        }

        Postcard play = Routes.seen.get(1);
        assertEquals("/app/player", play.getPath());
        assertEquals(server.baseUrl() + "tutorial/software1.mp4", play.getExtras().getString("url"));
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ShadowVideoView video = shadowOf((VideoView) player.findViewById(R.id.video_view));
        assertEquals(server.baseUrl() + "tutorial/software1.mp4", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }

    // ---- jobs 48 and 50: study shortcuts and the X5 debug page ----

    @Test
    public void studyShortcutsOpenTheirPages() {
        Host host = open(StudyFragment.newInstance());
        for (int id : new int[]{R.id.layout_test_paper, R.id.layout_word_practice, R.id.layout_template,
                R.id.layout_oral_calculation, R.id.btn_debugger}) {
            click(host, id);
        }
        assertEquals(Arrays.asList(
                "/app/commonweb " + H5 + "pages/study/pages/test-paper-list/index 真题试卷",
                "/app/commonweb " + H5 + "pages/study/pages/word-practice/index 单词练习",
                "/app/commonweb " + H5 + "pages/study/pages/template/index 模板广场",
                "/app/commonweb " + H5 + "pages/study/pages/oral-calculation/index 口算练习",
                "/app/commonweb http://debugx5.qq.com null"), routes());
        assertEquals("112233", CoreApplication.getToken());
    }

    // ---- job 49: switch the app language ----

    @Test
    public void switchingLanguageRestartsMainInIt() {
        int[] buttons = {R.id.btn_en, R.id.btn_cn};
        Locale[] locales = {Locale.ENGLISH, Locale.SIMPLIFIED_CHINESE};
        for (int i = 0; i < 2; i++) {
            Routes.seen.clear();
            Host host = open(StudyFragment.newInstance());
            click(host, buttons[i]);
            assertTrue(host.isFinishing());
            assertEquals("/app/main", Routes.seen.get(0).getPath());
            // 重新打开的主页面使用新语言
            Host main = Robolectric.buildActivity(Host.class).setup().get();
            assertEquals(locales[i], main.getResources().getConfiguration().getLocales().get(0));
        }
    }
}
