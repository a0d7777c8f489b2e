/*
 * Shows one user's profile page: avatar, nickname, follow and fan counts, a follow button, a
 * shield toggle and a paged list of that user's feeds. init reads the target userId from the
 * intent, then starts three independent loads: user info, statistics and the first feed page.
 * currentUser is shared state. It is set by loadUserInfo and then changed by the follow and shield
 * responses and by bus events, and the title icons and follow button are redrawn from it. The app
 * bar's scroll offset drives the title bar's opacity and icon colours. Bus handlers are live from
 * initView until onDestroy.
 */
package com.torvevel.lyprint.ui.community;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.tellenex.bean.UserBean;
import com.tellenex.bean.UserLoginBean;
import com.core.base.CoreActivity;
import com.core.http.ResponseSubscriber;
import com.core.http.response.CoreResponse;
import com.core.rxjava.RxBus;
import com.core.rxjava.RxViewHelper;
import com.core.util.CoreJsonUtil;
import com.core.util.CoreUtil;
import com.core.util.list.ListPageHelper;
import com.core.widget.CommonAlertDialog;
import com.core.widget.imageloader.CoreImageLoader;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.JsonObject;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.jaeger.library.StatusBarUtil;
import com.torvevel.lyprint.ApexmicApp;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.api.AppApiService;
import com.torvevel.lyprint.ui.community.adapter.FeedItemAdapter;
import com.torvevel.lyprint.ui.community.bean.FeedBean;
import com.torvevel.lyprint.ui.home.bean.AttentionStatusBean;
import com.torvevel.lyprint.ui.mine.bean.StatisticsInfoBean;
import com.router.Router;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.List;

/**
 * 个人首页
 */
@Route(path = "/app/personalhome")
public class PersonalHomeActivity extends CoreActivity implements View.OnClickListener, ListPageHelper.OnDataLoadListener {

    private TextView textTitle;
    private ImageView mImgAvatar;
    private TextView mTextNickname;
    private TextView mTextSexCodeid;
    private TextView mTextFollowerNum;
    private LinearLayout mLayoutFollowers;
    private TextView mTextFansNum;
    private LinearLayout mLayoutFans;
    private TextView mTextFeedNum;
    private LinearLayout mLayoutFeed;
    private TextView mTextFavoriteNum;
    private LinearLayout mLayoutFavorite;
    private AppBarLayout layoutAppbar;
    private RecyclerView recyclerView;
    private TextView addAttention;
    private View titleBar;
    private View viewTitleBg;
    private ImageView titleRight;
    private ImageView titleLeft;
    /**
     * Stays empty when the intent carries no "userId" extra; every request and the own-profile
     * check use this value.
     */
    private String userId = "";
    private ListPageHelper<FeedBean> listPageHelper;
    /**
     * Feed paging cursor holding the id of the last feed received; loadData resets it on the first
     * page and advances it on each non-empty page.
     */
    private String lastId = "";

    /**
     * The same list instance is handed to the adapter and the list helper, and the bus handlers
     * below edit it in place, so it must never be reassigned.
     */
    private List<FeedBean> data = new ArrayList<>();
    private UserBean currentUser;
    /**
     * Collapse distance in pixels at which the title bar becomes fully opaque; it is set in
     * setListener before the offset listener can fire.
     */
    private int mHeaderHeight;
    /**
     * 12dp gap above the feed list, applied as padding or as margin by setListTopPadding.
     */
    private int padding = SizeUtils.dp2px(12);

    @Override
    protected int getLayoutId() {
        return R.layout.activity_personal_home;
    }

    @Override
    protected void initView() {
        super.initView();
        // Registration here is paired with the unregister in onDestroy; after this the @Subscribe
        // handlers below can run.
        RxBus.register(this);
        titleBar = findViewById(R.id.title_bar);
        viewTitleBg = findViewById(R.id.view_title_bg);
        titleLeft = findViewById(R.id.title_left);
        titleRight = findViewById(R.id.title_right);
        textTitle = findViewById(R.id.text_title);
        mImgAvatar = findViewById(R.id.img_avatar);
        mTextNickname = findViewById(R.id.text_nickname);
        mTextSexCodeid = findViewById(R.id.text_sex_codeid);
        mTextFollowerNum = findViewById(R.id.text_follower_num);
        mLayoutFollowers = findViewById(R.id.layout_followers);
        mTextFansNum = findViewById(R.id.text_fans_num);
        mLayoutFans = findViewById(R.id.layout_fans);
        mTextFeedNum = findViewById(R.id.text_feed_num);
        mLayoutFeed = findViewById(R.id.layout_feed);
        mTextFavoriteNum = findViewById(R.id.text_favorite_num);
        mLayoutFavorite = findViewById(R.id.layout_favorite);
        layoutAppbar = findViewById(R.id.layout_appbar);
        recyclerView = findViewById(R.id.recyclerView);
        addAttention = findViewById(R.id.add_attention);
    }

    @Override
    protected void setListener() {
        super.setListener();
        RxViewHelper.setRxViewClicks(this, mLayoutFans, mLayoutFollowers, titleLeft, titleRight, addAttention);
        // With 56dp, the title bar fades in over the first 56dp of app bar collapse.
        mHeaderHeight = SizeUtils.dp2px(56);

        layoutAppbar.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> {
            // verticalOffset is zero or negative as the bar collapses, so abs is used. Example: an
            // offset of half the header height gives alpha 0.5, and any offset past the header
            // height is clamped to 1.
            float alpha = Math.min(1f, Math.abs(verticalOffset) * 1.0f / mHeaderHeight);
            viewTitleBg.setAlpha(alpha);
            textTitle.setAlpha(alpha);
            // Dark icons are used only at full opacity; every partly transparent state keeps the
            // white icons.
            if (alpha == 1) {
                titleLeft.setImageResource(R.mipmap.common_ic_back);
                titleRight.setImageResource(getReportIconBlack());
            } else {
                titleLeft.setImageResource(R.mipmap.common_ic_back_white);
                titleRight.setImageResource(getReportIconWhite());
            }
            // The blue status bar colour appears only when the app bar is fully expanded; any
            // scroll at all switches it to white.
            if (alpha == 0)
                StatusBarUtil.setColorNoTranslucent(PersonalHomeActivity.this, Color.parseColor("#3c78ff"));
            else
                StatusBarUtil.setColorNoTranslucent(PersonalHomeActivity.this, Color.WHITE);
        });
    }
    
    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        // userId must be set before the loads below, because each of them sends it and
        // loadUserInfo compares it with the logged-in user.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null && bundle.containsKey("userId"))
            userId = bundle.getString("userId");
        loadUserInfo();
        loadStaticInfo();

        // Feed items hide their own follow button and use the personal-home layout mode, since
        // every item belongs to this one user.
        FeedItemAdapter adapter = new FeedItemAdapter(data);
        adapter.setIsShowAttentionBtn(false);
        adapter.setPersonalHome(true);
        listPageHelper = new ListPageHelper<>(recyclerView);
        listPageHelper.setEmptyView(R.mipmap.common_bg_blank, "暂无发布动态");
        listPageHelper.with(this)
                .with(data)
                .with(adapter)
                .init();
        // Starts the first page; the helper was given this activity as its OnDataLoadListener, so
        // requests go through loadData.
        listPageHelper.onRefresh();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_fans:      //粉丝
                handleToUserList("fans");
                break;
            case R.id.layout_followers: //关注
                handleToUserList("follow");
                break;
            case R.id.add_attention:    //加关注
                addAttention();
                break;
            case R.id.title_left:
                finish();
                break;
            case R.id.title_right:
                showShieldDialog();
                break;
        }
    }

    /**
     * The title depends on whose page this is and on the type: for another user, "follow" gives
     * "TA的关注", and any type other than "fans" counts as follows. The list itself is a bundled web
     * page opened through the router, with type and userid passed in the hash query.
     */
    private void handleToUserList(String type) {
        String title = (userId.equals(ApexmicApp.getCurrentUserId()) ? "我的" : "TA的") + ("fans".equals(type) ? "粉丝" : "关注");
        Router.build("/app/commonweb")
                .withString("url", "file:///android_asset/index.html#pages/community/pages/fans-list/index?type=" + type + "&userid=" + userId)
                .withString("title", title)
                .navigation();
    }


    /**
     * Any followed state (1 or 2) is sent as 1 and only 0 is sent as 0. The toast text is chosen
     * from this state before the request, and the new follow state comes from the response's
     * "status" field.
     */
    private void addAttention() {
        int isFriend = currentUser.getIsFriend() == 0 ? 0 : 1;
        AppApiService.addFriend(isFriend, currentUser.getUserId())
                .subscribe(new ResponseSubscriber<CoreResponse<JsonObject>>() {
                    @Override
                    public void onSuccess(CoreResponse<JsonObject> response) {
                        if (response.isSuccess()) {
                            int status = response.getData().get("status").getAsInt();
                            if (isFriend == 1) ToastUtils.showShort("已取消关注");
                            else ToastUtils.showShort("已关注");
                            currentUser.setIsFriend(status);
                            refreshAttentionBtn();
                            // Two events go out: a generic reload, and the new status as JSON.
                            // This activity also subscribes to ATTENTION_STATUS_CHANGE, so
                            // onAttentionStatusChange applies the same status again here.
                            RxBus.post("PAGE_RELOAD");

                            AttentionStatusBean attentionStatusBean = new AttentionStatusBean();
                            attentionStatusBean.setUserId(currentUser.getUserId());
                            attentionStatusBean.setStatus(status);
                            RxBus.post("ATTENTION_STATUS_CHANGE", CoreJsonUtil.toString(attentionStatusBean));
                        }
                    }

                    // A failed request leaves currentUser and the button unchanged.
                    @Override
                    public void onFail(int errCode, String errorMsg) {

                    }
                });
    }

    /**
     * Maps 0 to follow, 1 to followed and 2 to mutual. Any other value keeps the previous text and
     * background but still makes the button visible.
     */
    private void refreshAttentionBtn() {
        int isFriend = currentUser.getIsFriend();
        if (isFriend == 0) {  //未关注
            addAttention.setText(" +关注 ");
            addAttention.setBackgroundResource(R.drawable.bg_btn_attention);
        } else if (isFriend == 1) {//已关注
            addAttention.setText(" 已关注 ");
            addAttention.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            addAttention.setBackgroundResource(R.drawable.btn_secondary);
        } else if (isFriend == 2) {//相互关注
            addAttention.setText(" 相互关注 ");
            addAttention.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            addAttention.setBackgroundResource(R.drawable.btn_secondary);
        }
        addAttention.setVisibility(View.VISIBLE);
    }

    /**
     * Only shielding asks for confirmation; when the user is already shielded, unshielding runs at
     * once.
     */
    private void showShieldDialog() {
        if (currentUser.getIsShield() == 0) {
            CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(this);
            builder.setTitle(getString(R.string.shutoff_user));
            builder.setMessage(getString(R.string.shutoff_user_content));
            builder.setLeftBtn(getString(R.string.cancel));
            builder.setSuppotCancle(true);
            builder.setMessageGravity(Gravity.LEFT);
            builder.setRightBtn(getString(R.string.confirm), (dialog, which) -> {
                dialog.dismiss();
                shieldUser();
            });
            builder.show();
        } else {
            shieldUser();
        }
    }

    /**
     * The boolean is true when the user should become shielded. The local flag is flipped only
     * after the server reports success, so a failed call leaves both the flag and the icon as they
     * were.
     */
    private void shieldUser() {
        AppApiService.shieldUser(currentUser.getIsShield() == 0, userId)
                .subscribe(new ResponseSubscriber<CoreResponse>() {
                    @Override
                    public void onSuccess(CoreResponse response) {
                        if(response.isSuccess()){
                            if(currentUser.getIsShield() == 0) {
                                currentUser.setIsShield(1);
                                ToastUtils.showShort("已屏蔽");
                            }
                            else {
                                currentUser.setIsShield(0);
                                ToastUtils.showShort("已取消屏蔽");
                            }
                            // The int cast truncates, so only a fully opaque background (alpha
                            // 1.0) counts as 1; for example 0.99 becomes 0 and selects the white
                            // icon. This matches the scroll listener's rule.
                            if((int)viewTitleBg.getAlpha() == 1){
                                titleRight.setImageResource(getReportIconBlack());
                            }
                            else{
                                titleRight.setImageResource(getReportIconWhite());
                            }
                        }
                    }

                    @Override
                    public void onFail(int errCode, String errorMsg) {

                    }
                });
    }

    /**
     * Returns 0, so setImageResource shows no icon, on one's own page or before currentUser has
     * loaded. Otherwise the icon reflects the shield state.
     */
    private int getReportIconWhite() {
        if (ApexmicApp.getCurrentUserId().equals(userId)) return 0;
        if (ObjectUtils.isEmpty(currentUser)) return 0;
        return currentUser.getIsShield() == 1 ? R.mipmap.gerenzhuye_ic_yipingbi : R.mipmap.gerenzhuye_ic_weipingbi;
    }

    /**
     * Same rules as getReportIconWhite, but returns the dark variants used on the opaque title
     * bar.
     */
    private int getReportIconBlack() {
        if (ApexmicApp.getCurrentUserId().equals(userId)) return 0;
        if (ObjectUtils.isEmpty(currentUser)) return 0;
        return currentUser.getIsShield() == 1 ? R.mipmap.gerenzhuye_ic_yipingbi_black : R.mipmap.gerenzhuye_ic_weipingbi_black;
    }

    /**
     * On one's own page the cached logged-in user is shown and no request is sent; the shield icon
     * and follow button are hidden. For another user the profile is fetched, and only then is the
     * follow button shown.
     */
    private void loadUserInfo() {
        if (ApexmicApp.getCurrentUserId().equals(userId)) {
            titleRight.setVisibility(View.GONE);
            addAttention.setVisibility(View.GONE);
            currentUser = ApexmicApp.getCurrentUser();
            updateUserUI();
            return;
        }

        AppApiService.getUserInfo(userId).subscribe(new ResponseSubscriber<UserLoginBean>() {
            @Override
            public void onSubscribe(Disposable d) {
                super.onSubscribe(d);
                // Registering the subscription with the activity ties its lifetime to the screen,
                // as in the other requests below.
                addDisposable(d);
            }

            @Override
            public void onSuccess(UserLoginBean response) {
                currentUser = response.getUserInfoDto();
                updateUserUI();
                refreshAttentionBtn();
            }

            @Override
            public void onFail(int errCode, String errorMsg) {

            }
        });
    }

    /**
     * Fetched for every profile, including one's own. The like count fills the favorite counter.
     */
    private void loadStaticInfo() {
        AppApiService.getStatisticsInfo(userId)
                .subscribe(new ResponseSubscriber<StatisticsInfoBean>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        addDisposable(d);
                    }

                    @Override
                    public void onSuccess(StatisticsInfoBean response) {
                        mTextFansNum.setText(String.valueOf(response.getFansCount()));
                        mTextFollowerNum.setText(String.valueOf(response.getFollowCount()));
                        mTextFeedNum.setText(String.valueOf(response.getFeedCount()));
                        mTextFavoriteNum.setText(String.valueOf(response.getLikeCount()));
                    }

                    @Override
                    public void onFail(int errCode, String errorMsg) {

                    }
                });
    }

    @Override
    public void loadData(boolean isLoadMore) {
        // The request carries both the helper's page index and the lastId cursor. The first page
        // starts with an empty cursor, so a refresh does not continue from the old last id.
        if (listPageHelper.getPageIndex() == listPageHelper.getFirstPage()) {
            lastId = "";
        }
        // Sends the helper's current page index and page size along with the cursor.
        AppApiService.getFeedByUserId(userId, listPageHelper.getPageIndex(), listPageHelper.getPageSize(), lastId)
                .subscribe(new ResponseSubscriber<List<FeedBean>>() {
                    @Override
                    public void onSubscribe(Disposable d) {
                        super.onSubscribe(d);
                        addDisposable(d);
                    }

                    @Override
                    public void onSuccess(List<FeedBean> response) {
                        // lastId is a cursor: the id of the last feed in the newest page. An empty
                        // page leaves it as it was.
                        if (ObjectUtils.isNotEmpty(response))
                            lastId = response.get(response.size() - 1).getFeedId();
                        // The helper takes the new page; the failure branch passes null instead.
                        listPageHelper.ensureList(response);
                        // The gap is re-applied after each page, because the adapter attached to
                        // the RecyclerView decides whether padding or margin is used.
                        setListTopPadding();
                    }

                    @Override
                    public void onFail(int errCode, String errorMsg) {
                        listPageHelper.ensureList(null);
                    }
                });
    }

    /**
     * With FeedItemAdapter attached, the 12dp gap is inner top padding and the margin is removed.
     * Any other adapter gets the gap as a top margin, and a layout pass is requested so the new
     * margin takes effect.
     */
    private void setListTopPadding() {
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) recyclerView.getLayoutParams();
        if (recyclerView.getAdapter() instanceof FeedItemAdapter) {
            params.topMargin = 0;
            recyclerView.setPadding(0, padding, 0, 0);
        } else {
            params.topMargin = padding;
            recyclerView.setPadding(0, 0, 0, 0);
            recyclerView.requestLayout();
            recyclerView.postInvalidate();
        }
    }

    /**
     * Expects currentUser to be set. The second line combines sex and code id through the "%s
     * ID：%s" pattern.
     */
    private void updateUserUI() {
        CoreImageLoader.loadCirecle(currentUser.getUserPic(), R.mipmap.common_ic_defaultavatar, mImgAvatar);
        mTextNickname.setText(currentUser.getNickName());
        mTextSexCodeid.setText(String.format("%s ID：%s", currentUser.getSex(), currentUser.getCodeId()));
    }

    @Override
    protected void onDestroy() {
        // Unregisters before the base teardown so no bus event reaches this activity while it is
        // being destroyed.
        RxBus.unregister(this);
        super.onDestroy();
    }

    /**
     * Receives a feed id as a string and adds one to that feed's download count, for example 7
     * becomes 8.
     */
    @Subscribe(thread = EventThread.MAIN_THREAD, tags = {
            @Tag("FEED_DOWNLOAD_NUM_CHANGE")
    })
    public void feedDownLoadNumChange(String feedId) {
        // A probe bean carrying only the feed id is matched against the list by indexOf, which
        // uses FeedBean equality.
        FeedBean feedBean = new FeedBean();
        feedBean.setFeedId(feedId);
        if (ObjectUtils.isEmpty(feedBean))
            return;
        int index = data.indexOf(feedBean);
        FeedBean item = CoreUtil.getListItem(index, data);
        // If no item exists at that index, for example when the feed is not on this page, nothing
        // changes.
        if (ObjectUtils.isEmpty(item))
            return;
        item.setDownLoadNum(item.getDownLoadNum() + 1);
        data.set(index, item);
        // Only the changed row is redrawn.
        recyclerView.getAdapter().notifyItemChanged(index);
    }

    @Subscribe(thread = EventThread.MAIN_THREAD, tags = {
            @Tag("FEED_LIST_DATA_CHANGE")
    })
    public void dataChange(String json) {
        // The JSON carries the full updated feed along with its position in the list.
        FeedBean feedBean = CoreJsonUtil.toObject(json, FeedBean.class);
        if (ObjectUtils.isEmpty(feedBean))
            return;
        int index = feedBean.getIndex();
        FeedBean item = CoreUtil.getListItem(index, data);
        if (ObjectUtils.isEmpty(item))
            return;
        // The item is replaced only if the ids match, so a stale index cannot overwrite a
        // different feed; the row is redrawn in either case.
        if (feedBean.getFeedId().equals(item.getFeedId()))
            data.set(index, feedBean);
        recyclerView.getAdapter().notifyItemChanged(index);
    }

    @Subscribe(thread = EventThread.MAIN_THREAD, tags = {
            @Tag("ATTENTION_STATUS_CHANGE")
    })
    public void onAttentionStatusChange(String json) {
        // This handler also receives the status posted by this activity's own addAttention.
        AttentionStatusBean attentionStatus = CoreJsonUtil.toObject(json, AttentionStatusBean.class);
        // Events that arrive before the user has loaded, or are about another user, are ignored.
        if (ObjectUtils.isNotEmpty(currentUser) && currentUser.getUserId().equals(attentionStatus.getUserId())) {
            currentUser.setIsFriend(attentionStatus.getStatus());
            refreshAttentionBtn();
        }
    }
}
