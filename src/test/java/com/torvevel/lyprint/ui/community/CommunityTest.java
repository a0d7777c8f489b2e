/*
 * Robolectric tests that drive the community screens against a BackendServer: feed lists, label
 * tabs, likes, follows, deleting, saving pictures, sharing, publishing, reordering pictures and
 * personal pages. Each test checks both the views and the server's in-memory feeds, users and
 * files. setUp gives every test an empty feed list and two fresh users with no follows or shields.
 * Tests seed feeds through feed(), open screens through start() or show(), and wait with until(),
 * because server answers arrive asynchronously. Every activity started goes into one list, which
 * tearDown shuts down.
 */
package com.torvevel.lyprint.ui.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.torvevel.lyprint.TestScreens.toast;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.core.CoreConstants;
import com.core.base.CoreApplication;
import com.imagepicker.BaseImagePriewActivity;
import com.imagepicker.ImagePickerActivity;
import com.imagepicker.ImagePrivewActivity;
import com.core.rxjava.RxBus;
import com.flyco.tablayout.SlidingTabLayout;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.TestServer;
import com.torvevel.lyprint.server.BackendServer;
import com.torvevel.lyprint.ui.community.adapter.FeedItemAdapter;
import com.torvevel.lyprint.ui.community.fragment.CommunityFragment;
import com.torvevel.lyprint.ui.community.fragment.FeedListFragment;
import com.torvevel.lyprint.ui.community.fragment.LabelFeedFragment;
import com.torvevel.lyprint.widget.ShareDialog;
import com.zhy.view.flowlayout.TagFlowLayout;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

/**
 * Community screens against the backend stand-in, signed in as "me".
 */
@RunWith(RobolectricTestRunner.class)
public class CommunityTest {
    /**
     * Tests read and change this server's feeds, users and files lists directly to set up cases
     * and check results.
     */
    private BackendServer server;
    /**
     * other logs in first and me second. The tests treat me as the signed-in user, so likes,
     * follows and shields from the UI are expected under me.
     */
    private String me, other;
    // 每个手机号的短信次数有限，每个测试用新的号码
    private static int phones = 9000;
    /**
     * Per instance, so ids restart at t0 in each test; they only need to be unique within one
     * test.
     */
    private int nextFeed;
    /**
     * Holds every controller opened through start(), including fragment hosts, so tearDown can
     * shut each one down.
     */
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        server = TestServer.start();
        // Several assertions compare lists against all of server.feeds or expect it to be empty,
        // so it must start with no feeds.
        server.feeds.clear();
        other = TestServer.login("1380000" + phones++).getUserInfoDto().getUserId();
        me = TestServer.login("1380000" + phones++).getUserInfoDto().getUserId();
        // Clears follows and shields for every user, including ones added by earlier tests, so
        // follow buttons start at "+关注" and no feed is hidden.
        for (BackendServer.User u : server.users.values()) {
            u.follows.clear();
            u.shields.clear();
        }
    }

    @After
    public void tearDown() {
        for (ActivityController<?> c : started) {
            // ActivityController needs the lifecycle steps in this order: pause, then stop, then
            // destroy.
            c.pause().stop().destroy();
        }
    }

    // ------------------------------------------------------------------ helpers

    /** A feed on the server, newest first as the server keeps them. */
    private BackendServer.Feed feed(String userId, String content, String... labelIds) {
        // Fills only the fields the screens show; likers, pics, labelIds and downloads start as
        // the class leaves them.
        BackendServer.Feed f = new BackendServer.Feed();
        f.feedId = "t" + nextFeed++;
        f.userId = userId;
        f.content = content;
        f.createDate = "2024-05-01 10:00:00";
        f.labelIds.addAll(List.of(labelIds));
        // Inserting at index 0 keeps the newest feed first. After 25 calls, the 25th feed is at
        // index 0 and the first is at 24.
        server.feeds.add(0, f);
        return f;
    }

    /**
     * Polls the condition until it holds, failing after 1501 failed checks.
     */
    private static void until(BooleanSupplier condition) {
        // Each round runs due main-looper tasks, such as posted UI updates, and also sleeps 5 ms
        // of real time so work on other threads can progress. Both are needed, since server
        // answers come back asynchronously.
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

    private <A extends Activity> A start(Class<A> type, Intent intent) {
        // setup() takes the activity through create, start and resume and makes it visible, so its
        // views exist when this returns.
        ActivityController<A> c = Robolectric.buildActivity(type, intent).setup();
        started.add(c);
        return c.get();
    }

    /**
     * Hosts the fragment in a plain AppCompatActivity through start(), so tearDown also ends the
     * host.
     */
    private <F extends Fragment> F show(F fragment) {
        AppCompatActivity host = start(AppCompatActivity.class, null);
        // commitNow instead of commit makes getView() non-null as soon as this returns.
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        return fragment;
    }

    private static RecyclerView list(View root) {
        return root.findViewById(R.id.recyclerView);
    }

    /** The feed ids in the list once it shows count rows. */
    private static List<String> feedIds(RecyclerView rv, int count) {
        // Waits for both the adapter type and the exact count. Reading earlier could catch an
        // adapter that has not been set yet, or a page still loading.
        until(() -> rv.getAdapter() instanceof FeedItemAdapter && rv.getAdapter().getItemCount() == count);
        FeedItemAdapter adapter = (FeedItemAdapter) rv.getAdapter();
        List<String> ids = new ArrayList<>();
        // Reads ids from the adapter rather than from views, so rows not laid out are still
        // counted.
        for (int i = 0; i < count; i++) ids.add(adapter.getItem(i).getFeedId());
        return ids;
    }

    private static List<String> ids(List<BackendServer.Feed> feeds) {
        return feeds.stream().map(f -> f.feedId).collect(Collectors.toList());
    }

    private static View row(RecyclerView rv, int position) {
        // A holder exists only for laid-out positions, so the list is scrolled first and then
        // polled until the row is bound.
        rv.scrollToPosition(position);
        until(() -> rv.findViewHolderForAdapterPosition(position) != null);
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View root, int id) {
        // Trimmed so whitespace around a button's label doesn't break the equality checks.
        return ((TextView) root.findViewById(id)).getText().toString().trim();
    }

    private static void confirmDialog() {
        // Only the most recent dialog is checked, and btn_right is clicked as its confirm button.
        until(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_right).performClick();
    }

    private RecyclerView newestList() {
        // Each call opens a new host activity with its own 最新 list. The empty second argument
        // means no filter is passed.
        return list(show(FeedListFragment.newInstance(FeedListFragment.TYPE_NEWEST, "")).getView());
    }

    // ------------------------------------------------------------------ tests

    // 最新 pages 20 + more on scrolling down; 热门 全部 is ordered by likes;
    // a published feed switches Community to 最新 and refreshes it
    @Test
    public void newestAndHotListsShowServerFeedsWithPaging() {
        // 25 feeds are more than one page of 20, so paging can be seen.
        for (int i = 0; i < 25; i++) feed(other, "动态" + i);
        // Index 20 holds the fifth-oldest feed, "动态4", which is outside the first 20 of 最新. Two
        // likes make it first in 热门 全部 only if that list is ordered by likes.
        BackendServer.Feed liked = server.feeds.get(20);
        liked.likers.add(me);
        liked.likers.add(other);

        CommunityFragment community = show(CommunityFragment.newInstance());
        ViewPager pager = community.getView().findViewById(R.id.viewpager);
        // Community builds its two child fragments asynchronously, so the test waits for both
        // before looking them up.
        until(() -> community.getChildFragmentManager().getFragments().size() == 2);
        FeedListFragment newest = (FeedListFragment) community.getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof FeedListFragment).findFirst().get();
        RecyclerView newestList = list(newest.getView());

        assertEquals(ids(server.feeds.subList(0, 20)), feedIds(newestList, 20));
        // Scrolling to the last row of the first page makes the list fetch the next page: 20 plus
        // the 5 remaining gives all 25.
        newestList.scrollToPosition(19);
        assertEquals(ids(server.feeds), feedIds(newestList, 25));

        // Index 0 of the child fragments is taken to be the 热门 tab, and the FeedListFragment found
        // above to be 最新.
        LabelFeedFragment hot = (LabelFeedFragment) community.getChildFragmentManager().getFragments().get(0);
        ViewPager labels = hot.getView().findViewById(R.id.viewpager);
        until(() -> labels.getAdapter() != null);
        // instantiateItem returns the fragment the pager already holds for page 0, the 全部 label.
        RecyclerView all = list(((Fragment) labels.getAdapter().instantiateItem(labels, 0)).getView());
        assertEquals(liked.feedId, feedIds(all, 20).get(0));

        BackendServer.Feed fresh = feed(me, "刚发布的");
        // The event a finished publish sends; Community must switch to page 1 (最新) and reload it.
        RxBus.post("APP_ADD_FEED_COMPLETED");
        until(() -> pager.getCurrentItem() == 1);
        // After the reload the first page is 20 rows again, even though there are 26 feeds, and
        // the new one comes first.
        assertEquals(fresh.feedId, feedIds(newestList, 20).get(0));
    }

    // Label tabs come from the server; a label's tab lists only that label's feeds
    @Test
    public void labelTabShowsOnlyThatLabelsFeeds() {
        // Label ids are strings; "2" is the label these two feeds share.
        BackendServer.Feed study1 = feed(other, "#学习# 单词", "2");
        feed(other, "#手账# 贴纸", "1");
        BackendServer.Feed study2 = feed(me, "#学习# 错题", "2");

        LabelFeedFragment fragment = show(LabelFeedFragment.newInstance());
        SlidingTabLayout tabs = fragment.getView().findViewById(R.id.tabs_label);
        // Four tabs: "全部" plus three labels from the server, with "学习" at index 2.
        until(() -> tabs.getTabCount() == 4);
        assertEquals("全部", tabs.getTitleView(0).getText().toString());
        assertEquals("学习", tabs.getTitleView(2).getText().toString());

        ((View) tabs.getTitleView(2).getParent()).performClick();
        ViewPager pager = fragment.getView().findViewById(R.id.viewpager);
        assertEquals(2, pager.getCurrentItem());
        RecyclerView rv = list(((Fragment) pager.getAdapter().instantiateItem(pager, 2)).getView());
        // Newest first, so study2, added last, comes before study1; the "1" feed is left out.
        assertEquals(List.of(study2.feedId, study1.feedId), feedIds(rv, 2));
    }

    // Like and unlike move the count on the server and in the row
    @Test
    public void likeAndUnlikeChangeTheCountOnTheServer() {
        BackendServer.Feed f = feed(other, "点赞我");
        View row = row(newestList(), 0);
        assertEquals("0", text(row, R.id.btn_like));

        row.findViewById(R.id.btn_like).performClick();
        until(() -> "1".equals(text(row, R.id.btn_like)));
        // The server must record the like under me, the signed-in user.
        assertTrue(f.likers.contains(me));

        row.findViewById(R.id.btn_like).performClick();
        until(() -> "0".equals(text(row, R.id.btn_like)));
        // Unliking removes me, the only liker, so the set is empty again.
        assertTrue(f.likers.isEmpty());
    }

    // Following someone who follows back gives 相互关注 (2); unfollowing asks first, then 0
    @Test
    public void followAndUnfollowFromAFeedRow() {
        feed(other, "关注我");
        // other already follows me, so following back makes the row read "相互关注" instead of "已关注".
        server.users.get(other).follows.add(me);
        View row = row(newestList(), 0);
        assertEquals("+关注", text(row, R.id.add_attention));

        row.findViewById(R.id.add_attention).performClick();
        until(() -> "相互关注".equals(text(row, R.id.add_attention)));
        assertTrue(server.users.get(me).follows.contains(other));
        assertEquals("已关注", toast());

        row.findViewById(R.id.add_attention).performClick();
        // The second click only opens a confirm dialog; the follow stays on the server until it is
        // confirmed.
        assertTrue(server.users.get(me).follows.contains(other));
        confirmDialog();
        until(() -> "+关注".equals(text(row, R.id.add_attention)));
        assertFalse(server.users.get(me).follows.contains(other));
        assertEquals("已取消关注", toast());
    }

    // One's own feed has a delete button; confirming removes it on the server and in the list
    @Test
    public void deletingOwnFeedAfterConfirm() {
        feed(other, "别人的");
        BackendServer.Feed mine = feed(me, "我的");
        RecyclerView rv = newestList();
        View own = row(rv, 0);
        // Your own feed hides the follow button.
        assertEquals(View.GONE, own.findViewById(R.id.add_attention).getVisibility());
        // On someone else's feed the delete button is hidden by zero width, not by GONE, so width
        // is what is checked.
        assertEquals(0, row(rv, 1).findViewById(R.id.btn_delete).getLayoutParams().width);

        own.findViewById(R.id.btn_delete).performClick();
        confirmDialog();
        // The row goes away without a reload, so the count drops from 2 to 1.
        until(() -> rv.getAdapter().getItemCount() == 1);
        assertFalse(server.feeds.contains(mine));
        assertEquals("删除成功", toast());
    }

    // A feed's download opens its pictures in the preview; saving one counts a download on
    // the server and in the row, and writes the picture to the album
    @Test
    public void savingAFeedPictureCountsTheDownload() {
        Application app = RuntimeEnvironment.getApplication();
        // Saving to the album needs storage permissions, which Robolectric does not grant by
        // default.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // on a device the album lies under the external storage root of the FileProvider's paths
        ShadowEnvironment.setExternalStorageDirectory(BaseImagePriewActivity.getAlbumStorageDir().getParentFile().getParentFile().toPath());
        // Clears FileProvider's cached path mappings so they are built again against the external
        // storage directory set just above.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        BackendServer.Feed f = feed(other, "有图");
        // The picture URL points at a file the server serves, so the preview can download real
        // bytes.
        f.pics.add(server.baseUrl() + "banner/index1.png");
        View row = row(newestList(), 0);
        assertEquals("0", text(row, R.id.btn_download));

        row.findViewById(R.id.btn_download).performClick();
        // Robolectric only records the intent, so the preview is launched by hand with start() and
        // that same intent.
        Intent preview = shadowOf(app).getNextStartedActivity();
        assertEquals(ImagePrivewActivity.class.getName(), preview.getComponent().getClassName());
        assertEquals(f.feedId, preview.getStringExtra("feedid"));
        Activity activity = start(ImagePrivewActivity.class, preview);
        activity.findViewById(R.id.btn_download).performClick();

        // Each save must add one to the server's download count and then to the row's label, which
        // still belongs to the list opened earlier.
        until(() -> f.downloads == 1);
        until(() -> "1".equals(text(row, R.id.btn_download)));
        until(() -> "保存成功".equals(toast()));
        File[] saved = BaseImagePriewActivity.getAlbumStorageDir().listFiles();
        // The newest file in the album must be as large as the served file, showing the whole
        // picture was written.
        assertEquals(server.files.get("banner/index1.png").length, saved[saved.length - 1].length());
    }

    // 微信 in the share sheet reaches the share stand-in, which has no WeChat to hand to
    @Test
    public void sharingWhenWeChatIsMissing() throws Exception {
        feed(other, "分享我");
        row(newestList(), 0).findViewById(R.id.btn_share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The share button must open a ShareDialog, not another kind of dialog.
        assertTrue(dialog instanceof ShareDialog && dialog.isShowing());

        dialog.findViewById(R.id.view_weixin).performClick();
        // With no app to share to, the share sheet shows this toast and then closes.
        assertEquals("未安装微信", toast());
        until(() -> !dialog.isShowing());
        // 分享的链接是文件域名 + "/apexmic/h5/index.html#/…"，服务器上打得开
        URL link = new URL(CoreConstants.BaseUrl.FILE() + "/apexmic/h5/index.html");
        // Catches a doubled slash where FILE() and the fixed path are joined.
        assertFalse(link.getPath().contains("//"));
        // The page must exist on the server, not just form a valid URL.
        assertEquals(200, ((HttpURLConnection) link.openConnection()).getResponseCode());
    }

    // Text, a label chip and a local picture uploaded to the server, then the feed
    @Test
    public void publishingAFeedUploadsThePictureAndSendsTheLabel() throws Exception {
        byte[] bytes = new byte[3000];
        // The fixed seed makes the 3000 bytes the same on every run. Only the length is compared
        // after upload.
        new Random(59).nextBytes(bytes);
        File pic = new File(CoreApplication.getInstance().getCacheDir(), "feed.png");
        Files.write(pic.toPath(), bytes);

        FeedAddActivity activity = start(FeedAddActivity.class,
                new Intent().setClassName("com.torvevel.lyprint", FeedAddActivity.class.getName()).putExtra("path", pic.getAbsolutePath()));
        TagFlowLayout labels = activity.findViewById(R.id.layout_label);
        // Label chips load from the server; three are expected.
        until(() -> labels.getChildCount() == 3);
        // Clicking the first chip puts "#手账# " at the start of the text, with the caret after it.
        labels.getChildAt(0).performClick();
        EditText edit = activity.findViewById(R.id.edit_content);
        edit.getText().insert(edit.getSelectionStart(), "今天的手账");
        assertEquals("#手账# 今天的手账", edit.getText().toString());
        // The counter shows length over a limit of 120. "#手账# " is 5 characters and "今天的手账" is 5,
        // so 10/120.
        assertEquals("10/120", text(activity.getWindow().getDecorView(), R.id.text_num));
        // a character typed before the label and deleted again with the caret at the label's start
        edit.getText().insert(0, "嗨");
        edit.setSelection(1);
        // Both down and up are sent, as a real key press would send them. Only "嗨" may be deleted,
        // leaving the label whole.
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
        edit.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        assertEquals("#手账# 今天的手账", edit.getText().toString());

        // title_right publishes the feed. The activity finishes only once publishing succeeds.
        activity.findViewById(R.id.title_right).performClick();
        until(activity::isFinishing);
        BackendServer.Feed f = server.feeds.get(0);
        assertEquals("#手账# 今天的手账", f.content);
        // The first chip maps to label id "1", which is sent with the feed.
        assertEquals(List.of("1"), f.labelIds);
        String url = f.pics.get(0);
        assertTrue(url.startsWith(server.baseUrl()));
        // The part of the URL after baseUrl is the key the server stored the upload under.
        assertEquals(bytes.length, server.files.get(url.substring(server.baseUrl().length())).length);
        assertEquals("发布成功", toast());
    }

    // Nothing entered → 请编辑动态内容 and nothing is sent
    @Test
    public void publishingNothingAsksForContent() {
        // A null intent opens the form with no picture and no text.
        FeedAddActivity activity = start(FeedAddActivity.class, null);
        until(() -> ((TagFlowLayout) activity.findViewById(R.id.layout_label)).getChildCount() == 3);
        activity.findViewById(R.id.title_right).performClick();
        assertEquals("请编辑动态内容", toast());
        assertTrue(server.feeds.isEmpty());
        // The activity stays open so the user can still enter content.
        assertFalse(activity.isFinishing());
    }

    // A long press and a drag puts a picture after the next one; a tap then previews it at its new place
    @Test
    public void draggingAPictureReordersThem() {
        FeedAddActivity activity = start(FeedAddActivity.class,
                new Intent().setClassName("com.torvevel.lyprint", FeedAddActivity.class.getName()).putExtra("path", "/sdcard/a.png"));
        RecyclerView grid = activity.findViewById(R.id.recyclerView_pic);
        // Tapping the add cell starts the picker, whose intent is then answered with one more
        // picture, b.
        tapCell(grid, 1);
        Intent picker = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // receiveResult hands the result to the activity as if the picker had returned it.
        shadowOf(activity).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("pics", new ArrayList<>(List.of("/sdcard/b.png"))));

        // Cell 2 is the add cell, which exists only once b has been added after a.
        until(() -> grid.findViewHolderForAdapterPosition(2) != null);
        // Dragging a past b makes the order b, a.
        dragRight(grid, 0);
        tapCell(grid, 1);
        Intent preview = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(List.of("/sdcard/b.png", "/sdcard/a.png"), preview.getStringArrayListExtra("paths"));
        // The preview must open on a at its new index, 1, not on its old index, 0.
        assertEquals(1, preview.getIntExtra("currentIndex", -1));

        // onto the add cell: it stays last and still opens the picker
        dragRight(grid, 1);
        tapCell(grid, 2);
        assertEquals(ImagePickerActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    /** Holds the cell at position, drags it right past the next cell's middle, lets go. */
    private static void dragRight(RecyclerView grid, int position) {
        View cell = grid.findViewHolderForAdapterPosition(position).itemView;
        // Starts from the cell's centre in grid coordinates.
        float x = cell.getLeft() + cell.getWidth() / 2f, y = cell.getTop() + cell.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Holding past the long-press timeout, plus a margin of 100 ms, starts the drag before any
        // move is sent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        // Thirteen moves of 10 px each take the finger 130 px to the right in total, so the drag
        // follows step by step.
        for (int dx = 10; dx <= 130; dx += 10) {
            grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, x + dx, y, 0));
        }
        grid.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x + 130, y, 0));
        // Lets the drop and any move animation finish before the next tap.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static void tapCell(RecyclerView grid, int position) {
        until(() -> grid.findViewHolderForAdapterPosition(position) != null);
        View cell = grid.findViewHolderForAdapterPosition(position).itemView;
        // A disabled cell would ignore the click without an error, so this fails early instead.
        assertTrue(cell.isEnabled());
        cell.performClick();
    }

    // With a feed count → 我的动态 (own feeds); without → 我的喜欢 (liked feeds)
    @Test
    public void myPostsAndMyLikes() {
        BackendServer.Feed likedFeed = feed(other, "喜欢的");
        feed(other, "没喜欢的");
        BackendServer.Feed mine1 = feed(me, "我的一");
        BackendServer.Feed mine2 = feed(me, "我的二");
        likedFeed.likers.add(me);

        // A feedCount extra selects 我的动态; the value 2 is shown as the count.
        Intent posts = new Intent().setClassName("com.torvevel.lyprint", MyFavoriteFeedActivity.class.getName()).putExtra("feedCount", 2);
        Activity myPosts = start(MyFavoriteFeedActivity.class, posts);
        View root = myPosts.getWindow().getDecorView();
        assertEquals("我的动态", text(root, R.id.title_text));
        assertEquals("2", text(root, R.id.text_feed_num));
        // Only me's two feeds, newest first; the liked feed from other is left out.
        assertEquals(List.of(mine2.feedId, mine1.feedId), feedIds(list(root), 2));

        // With no extra the same activity shows 我的喜欢, with the count row hidden.
        Activity myLikes = start(MyFavoriteFeedActivity.class, null);
        root = myLikes.getWindow().getDecorView();
        assertEquals("我的喜欢", text(root, R.id.title_text));
        assertEquals(View.GONE, root.findViewById(R.id.layout_feed_num).getVisibility());
        assertEquals(List.of(likedFeed.feedId), feedIds(list(root), 1));
    }

    // Another user's page: profile, counts, feeds, follow (1) and shield after the confirm;
    // one's own page has neither control
    @Test
    public void anotherUsersPageWithFollowAndShield() {
        BackendServer.Feed theirs = feed(other, "TA的动态");
        feed(me, "我的动态");
        Intent intent = new Intent().setClassName("com.torvevel.lyprint", PersonalHomeActivity.class.getName()).putExtra("userId", other);
        Activity page = start(PersonalHomeActivity.class, intent);
        View root = page.getWindow().getDecorView();
        // The profile loads asynchronously, so the test waits for the server's nickname before
        // checking anything else.
        until(() -> server.users.get(other).nickName.equals(text(root, R.id.text_nickname)));
        until(() -> "1".equals(text(root, R.id.text_feed_num)));
        assertEquals(List.of(theirs.feedId), feedIds(list(root), 1));
        assertEquals("+关注", text(root, R.id.add_attention));

        // following a third user from the feed list leaves this page's button as it is
        BackendServer.User third = new BackendServer.User();
        third.userId = "uThird";
        third.nickName = "第三人";
        // The third user exists only on the server, so the test needs no new login.
        server.users.put(third.userId, third);
        feed(third.userId, "第三人的动态");
        View row = row(newestList(), 0);
        row.findViewById(R.id.add_attention).performClick();
        // third does not follow me, so the row reads "已关注", not "相互关注".
        until(() -> "已关注".equals(text(row, R.id.add_attention)));
        // Runs any pending broadcasts or posts so a wrong update to the other page would already
        // have landed.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("+关注", text(root, R.id.add_attention));

        root.findViewById(R.id.add_attention).performClick();
        // other no longer follows me in this test, so this page reads "已关注".
        until(() -> "已关注".equals(text(root, R.id.add_attention)));
        assertTrue(server.users.get(me).follows.contains(other));

        // title_right asks to shield this user; the shield is sent only after the confirm.
        root.findViewById(R.id.title_right).performClick();
        confirmDialog();
        until(() -> "已屏蔽".equals(toast()));
        assertTrue(server.users.get(me).shields.contains(other));

        Intent own = new Intent().setClassName("com.torvevel.lyprint", PersonalHomeActivity.class.getName()).putExtra("userId", me);
        View ownRoot = start(PersonalHomeActivity.class, own).getWindow().getDecorView();
        // On me's own page both the shield button and the follow button are hidden.
        assertEquals(View.GONE, ownRoot.findViewById(R.id.title_right).getVisibility());
        assertEquals(View.GONE, ownRoot.findViewById(R.id.add_attention).getVisibility());
    }
}
