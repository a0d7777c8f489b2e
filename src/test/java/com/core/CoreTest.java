/*
 * Robolectric tests for the shared core layer. ListPageHelper paging is driven against a real
 * RecyclerView, a test adapter and a load callback that records each request. The two dialogs are
 * checked by clicking their views. The other tests cover BaseUrl caching and its preference
 * fallback, how handleResult maps response codes onto onSuccess and onFail, and RxBus tag delivery
 * with repeated register and unregister calls.
 */
package com.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blankj.utilcode.util.SPUtils;
import com.core.base.CoreApplication;
import com.core.http.ResponseSubscriber;
import com.core.http.response.CoreHeader;
import com.core.http.response.CoreResponse;
import com.core.rxjava.RxBus;
import com.core.rxjava.RxSchedulersHelper;
import com.core.util.CoreJsonUtil;
import com.core.util.list.EmptyListAdapter;
import com.core.util.list.ListPageHelper;
import com.core.widget.BottomAlertDialog;
import com.core.widget.CommonAlertDialog;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;

import io.reactivex.Observable;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The core layer: list paging, the core dialogs, the domain setting, result handling and the bus.
 */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /**
     * Runs main-looper tasks due within the given span of virtual time, since the looper is paused
     * in these tests.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** One 100 px row per string. */
    private static class RowAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Shared with ListPageHelper, which adds and clears items in this same list.
         */
        final List<String> data;

        RowAdapter(List<String> data) {
            this.data = data;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            TextView view = new TextView(parent.getContext());
            // A fixed 100 px height makes the row count on screen predictable: 10 rows in the 1000
            // px-tall content.
            view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
            // RecyclerView.ViewHolder is abstract, hence the empty anonymous subclass.
            return new RecyclerView.ViewHolder(view) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((TextView) holder.itemView).setText(data.get(position));
        }

        @Override
        public int getItemCount() {
            return data.size();
        }
    }

    /**
     * Labels run from "item"+from upward: page(20, 5) gives item20 to item24.
     */
    private static List<String> page(int from, int count) {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            list.add("item" + (from + i));
        }
        return list;
    }

    // refresh, load more at the bottom, the end of the list and the empty view
    @Test
    public void listPageHelperPagesAndShowsEmptyView() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SwipeRefreshLayout refresh = new SwipeRefreshLayout(activity);
        RecyclerView recyclerView = new RecyclerView(activity);
        refresh.addView(recyclerView);
        // 1080x1000 px content with 100 px rows means 20 rows overflow the screen, so scrolling
        // reaches a real bottom.
        activity.setContentView(refresh, new FrameLayout.LayoutParams(1080, 1000));
        List<String> data = new ArrayList<>();
        List<Boolean> loads = new ArrayList<>();
        RowAdapter adapter = new RowAdapter(data);
        ListPageHelper<String> helper = new ListPageHelper<>(recyclerView);
        // The callback gets true for a refresh and false for a load more, as the loads list shows.
        helper.with(refresh).with(data).with(adapter).with(loads::add).init();

        helper.onRefresh();
        assertEquals(List.of(true), loads);
        assertTrue(refresh.isRefreshing());
        helper.ensureList(page(0, 20));
        idle(100);
        assertFalse(refresh.isRefreshing());
        assertEquals(20, data.size());
        // After the first page has loaded, the next page to request is 2.
        assertEquals(2, helper.getPageIndex());
        assertSame(adapter, recyclerView.getAdapter());

        // scrolling to the bottom of 20 rows asks for the next page
        recyclerView.scrollToPosition(19);
        idle(100);
        assertEquals(List.of(true, false), loads);
        // The second page is appended, so the index 24 row is the fifth new item.
        helper.ensureList(page(20, 5));
        assertEquals(25, data.size());
        assertEquals("item24", data.get(24));
        helper.onLoadMore();
        // An empty page after a load more marks the list as complete.
        helper.ensureList(new ArrayList<>());
        assertTrue(helper.hasLoadedAllItems());

        // a refresh that comes back empty clears the list and swaps in the placeholder
        helper.setEmptyView("没有动态");
        helper.onRefresh();
        // An empty result after a refresh clears the old 25 rows, not just appends nothing.
        helper.ensureList(new ArrayList<>());
        idle(100);
        assertTrue(data.isEmpty());
        assertTrue(recyclerView.getAdapter() instanceof EmptyListAdapter);
        // The placeholder adapter draws one row whose text view carries the empty-view string.
        TextView text = recyclerView.getChildAt(0).findViewById(R.id.text);
        assertEquals("没有动态", text.getText().toString());

        // data again brings the list adapter back
        helper.onRefresh();
        helper.ensureList(page(0, 3));
        // The original adapter instance is restored, not a copy.
        assertSame(adapter, recyclerView.getAdapter());
        assertEquals(3, data.size());
    }

    // the centred two-button dialog
    @Test
    public void commonAlertDialogShowsAndAnswers() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<Integer> answers = new ArrayList<>();
        CommonAlertDialog dialog = new CommonAlertDialog.Builder(activity)
                .setTitle("提示")
                .setMessage("确定删除吗？")
                .setLeftBtn("取消")
                .setRightBtn("确定", (d, which) -> answers.add(which))
                .show();
        assertSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(dialog.isShowing());
        assertEquals("提示", ((TextView) dialog.findViewById(R.id.text_title)).getText().toString());
        assertEquals("确定删除吗？", ((TextView) dialog.findViewById(R.id.text_content)).getText().toString());
        // The close button is hidden for this configuration.
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_close).getVisibility());

        dialog.findViewById(R.id.btn_right).performClick();
        // The listener receives the id of the clicked button as its which argument.
        assertEquals(List.of(R.id.btn_right), answers);
        // The right button reports but leaves the dialog open, while the left one closes it.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.btn_left).performClick();
        assertFalse(dialog.isShowing());
    }

    // the bottom sheet with items and 取消
    @Test
    public void bottomAlertDialogShowsItemsAndCancels() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> clicked = new ArrayList<>();
        BottomAlertDialog dialog = new BottomAlertDialog(activity);
        dialog.setItems(new String[]{"相片", "拍照"}, v -> clicked.add(((TextView) v).getText().toString()));
        dialog.show();
        assertTrue(dialog.isShowing());
        LinearLayout items = dialog.findViewById(R.id.layout_custom);
        // two rows with one divider between them
        assertEquals(3, items.getChildCount());
        items.getChildAt(2).performClick();
        assertEquals(List.of("拍照"), clicked);

        dialog.findViewById(R.id.text_cancle).performClick();
        // Dismissal is checked only after 1000 ms of idling, allowing for a posted or animated
        // close.
        idle(1000);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void baseUrlReadsProSettingAndFallsBackToDefaults() {
        // reset drops the cached domains so the next call reads them again.
        CoreConstants.BaseUrl.reset();
        assertEquals("https://prod-1.appdomain.example/", CoreConstants.BaseUrl.API());
        assertEquals("https://cdn.appdomain.example", CoreConstants.BaseUrl.FILE());

        // The pro preference holds JSON with the API, file and H5 domains.
        SPUtils.getInstance().put("pro", "{\"apiDomain\":\"http://127.0.0.1:8080/\","
                + "\"fileDomain\":\"http://127.0.0.1:8080/file\",\"h5Domain\":\"http://127.0.0.1:8080/h5/\"}");
        // the cached domain stays until reset
        assertEquals("https://prod-1.appdomain.example/", CoreConstants.BaseUrl.API());
        CoreConstants.BaseUrl.reset();
        assertEquals("http://127.0.0.1:8080/", CoreConstants.BaseUrl.API());
        assertEquals("http://127.0.0.1:8080/file", CoreConstants.BaseUrl.FILE());
        assertEquals("http://127.0.0.1:8080/h5/", CoreConstants.BaseUrl.H5());

        // A value that cannot be read as the domain JSON falls back to the built-in defaults.
        SPUtils.getInstance().put("pro", "NULL");
        CoreConstants.BaseUrl.reset();
        assertEquals("https://web.appdomain.example/h5/", CoreConstants.BaseUrl.H5());
        // Cleared again so later tests do not inherit a cached domain.
        CoreConstants.BaseUrl.reset();
    }

    private static CoreResponse<String> response(int ret, String msg, String data) {
        // The header is built from JSON, so the msg text must not contain a double quote.
        CoreHeader head = CoreJsonUtil.toObject("{\"ret\":" + ret + ",\"msg\":\"" + msg + "\"}", CoreHeader.class);
        return new CoreResponse<>(head, data);
    }

    @Test
    public void handleResultUnwrapsDataAndTurnsRetIntoOnFail() {
        List<String> results = new ArrayList<>();
        ResponseSubscriber<String> subscriber = new ResponseSubscriber<String>() {
            @Override
            public void onSuccess(String data) {
                results.add("ok:" + data);
            }

            @Override
            public void onFail(int code, String msg) {
                results.add(code + ":" + msg);
            }
        };
        // one subscriber serves several requests
        Observable.just(response(0, "", "user")).compose(RxSchedulersHelper.handleResult()).subscribe(subscriber);
        Observable.just(response(15, "短信超过次数", null)).compose(RxSchedulersHelper.handleResult()).subscribe(subscriber);
        Observable.just(response(2, "非法的token", null)).compose(RxSchedulersHelper.handleResult()).subscribe(subscriber);
        // A network exception becomes onFail(-1) with the connection message.
        Observable.<CoreResponse<String>>error(new java.io.IOException("timeout"))
                .compose(RxSchedulersHelper.handleResult()).subscribe(subscriber);
        assertEquals(List.of("ok:user", "15:短信超过次数", "2:非法的token", "-1:网络异常，请检查网络连接"), results);
        // a rejected token makes the next request refresh it first (TokenInterceptor)
        assertTrue(CoreApplication.isTokenInvalid());
        CoreApplication.setToken("t");
        assertFalse(CoreApplication.isTokenInvalid());
    }

    public static class Listener {
        final List<String> events = new ArrayList<>();

        /**
         * Each method takes the String payload posted under its tag.
         */
        @Subscribe(tags = {@Tag("PAGE_RELOAD")})
        public void onReload(String param) {
            events.add("reload:" + param);
        }

        @Subscribe(tags = {@Tag("DEVICE_START_SCAN")})
        public void onScan(String param) {
            events.add("scan:" + param);
        }
    }

    @Test
    public void rxBusPostsReachTaggedSubscribers() {
        Listener listener = new Listener();
        RxBus.register(listener);
        // Registering twice still gives single delivery, as the two events below show.
        RxBus.register(listener);
        assertTrue(RxBus.isRegister(listener));
        RxBus.post("PAGE_RELOAD", "{\"a\":1}");
        // A post with no payload reaches the subscriber as an empty string, hence "scan:".
        RxBus.post("DEVICE_START_SCAN");
        // A tag with no subscriber is dropped without error.
        RxBus.post("OTHER", "x");
        idle(10);
        assertEquals(List.of("reload:{\"a\":1}", "scan:"), listener.events);

        RxBus.unregister(listener);
        // A second unregister is tolerated and does not throw.
        RxBus.unregister(listener);
        assertFalse(RxBus.isRegister(listener));
        RxBus.post("PAGE_RELOAD", "again");
        idle(10);
        // Nothing new arrives after unregistering, so the count stays at 2.
        assertEquals(2, listener.events.size());
    }
}
