/*
 * Binds a list of community feed posts into RecyclerView rows. Each row shows the author's avatar
 * and name, a formatted time, content with highlighted #label# tags and a thumbnail grid. It also
 * shows up to three comment lines plus a view-all line, like and download counts, and follow and
 * delete controls. The adapter only holds the list and passes each position to
 * ViewHolder.bindData, which stores the bean as the holder's item; the click handlers then read
 * that item. Like, follow and delete call AppApiService and change the FeedBean when the reply
 * succeeds, redrawing the row only if it still shows that bean. Delete also removes the entry from
 * the shared list, and follow changes are posted on RxBus.
 */
package com.torvevel.lyprint.ui.community.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.TimeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.core.CoreConstants;
import com.core.base.BaseRecyclerViewHolder;
import com.core.http.ResponseSubscriber;
import com.core.http.response.CoreResponse;
import com.core.rxjava.RxBus;
import com.core.rxjava.RxViewHelper;
import com.core.util.CoreJsonUtil;
import com.core.util.CoreUtil;
import com.core.widget.CommonAlertDialog;
import com.core.widget.imageloader.CoreImageLoader;
import com.google.gson.JsonObject;
import com.torvevel.lyprint.ApexmicApp;
import com.torvevel.lyprint.AppConstants;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.api.AppApiService;
import com.torvevel.lyprint.ui.community.bean.CommentBean;
import com.torvevel.lyprint.ui.community.bean.FeedBean;
import com.torvevel.lyprint.ui.community.bean.FeedPicBean;
import com.torvevel.lyprint.ui.home.bean.AttentionStatusBean;
import com.torvevel.lyprint.widget.ShareDialog;
import com.router.Router;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;
import com.umeng.socialize.media.UMWeb;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class FeedItemAdapter extends RecyclerView.Adapter<FeedItemAdapter.ViewHolder> {

    /**
     * Held by reference from the constructor, not copied, so the remove in deleteFeed also changes
     * the caller's list.
     */
    private List<FeedBean> data;
    /**
     * Read once in the constructor. Rows whose author id equals it get a delete button and no
     * follow button.
     */
    private String currentUserId;

    //是否显示关注按钮
    private boolean isShowAttentionBtn = true;

    /**
     * Only read in bindData, so rows that are already bound keep their old state until they are
     * bound again.
     */
    public void setIsShowAttentionBtn(boolean isShowAttentionBtn) {
        this.isShowAttentionBtn = isShowAttentionBtn;
    }

    public FeedItemAdapter(List<FeedBean> data) {
        this.data = data;
        currentUserId = ApexmicApp.getCurrentUserId();
    }

    //是否在个人主页中使用
    private boolean isPersonalHome = false;

    /**
     * When true, tapping the avatar does nothing instead of routing to /app/personalhome.
     */
    public void setPersonalHome(boolean personalHome) {
        isPersonalHome = personalHome;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_feed_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.bindData(position, getItem(position));
    }

    @Override
    public int getItemCount() {
        // A null list and an empty list both count as zero rows.
        return ObjectUtils.isEmpty(data) ? 0 : data.size();
    }

    /**
     * Returns null for any position outside 0 to size-1, for example -1 or size, instead of
     * throwing.
     */
    public FeedBean getItem(int position) {
        if (position > -1 && position < getItemCount()) {
            return data.get(position);
        }
        return null;
    }

    /**
     * The bound FeedBean lives in the base class's item field and is replaced on every rebind, so
     * async callbacks compare it against the bean they captured.
     */
    class ViewHolder extends BaseRecyclerViewHolder<FeedBean> {

        public ViewHolder(View view) {
            super(view);
        }

        //用户头像
        ImageView imgUserpic;
        //用户名称
        TextView textNickname;
        //时间
        TextView textTime;
        //动态内容
        TextView textContent;
        //图片
        RecyclerView recyclerViewPic;
        //点赞按钮
        TextView btnLike;
        //下载按钮
        TextView btnDownload;
        //删除按钮
        View btnDelete;

        //评论列表
        LinearLayout layoutComment;
        //我来说一句
        View viewSendComment;
        //分享按钮
        View btnShare;
        //关注按钮
        TextView addAttention;

        /**
         * Looks up each child view once; the fields are reused on every rebind of this holder.
         */
        @Override
        public void initView() {
            super.initView();
            imgUserpic = findViewById(R.id.img_userpic);
            textNickname = findViewById(R.id.text_nickname);
            textTime = findViewById(R.id.text_time);
            textContent = findViewById(R.id.text_content);
            recyclerViewPic = findViewById(R.id.recyclerView_pic);
            btnLike = findViewById(R.id.btn_like);
            btnDownload = findViewById(R.id.btn_download);
            btnDelete = findViewById(R.id.btn_delete);

            layoutComment = findViewById(R.id.layout_comment);

            viewSendComment = findViewById(R.id.view_send_comment);

            btnShare = findViewById(R.id.btn_share);

            addAttention = findViewById(R.id.add_attention);
        }

        /**
         * One click handler dispatches by view id for the six views listed at the end. btnDelete
         * and itemView get their listeners in bindData instead. The lambda reads holder.item at
         * click time, so it acts on the most recently bound bean.
         */
        @Override
        public void setListener() {
            super.setListener();
            ViewHolder holder = this;

            RxViewHelper.setRxViewClicks(v -> {
                switch (v.getId()) {
                    case R.id.img_userpic:
                        //跳转到个人主页
                        if (!isPersonalHome) {
                            Router.build("/app/personalhome")
                                    .withString("userId", holder.item.getUserId())
                                    .navigation();
                        }
                        break;
                    case R.id.btn_like:
                        addLikeFeed();
                        break;
                    case R.id.btn_download:
                        showPic();
                        break;
                    case R.id.btn_share:
                        showShareDialog();
                        break;
                    case R.id.add_attention:
                        showFollowDialog();
                        break;

                    // Forwards to the row's own click, so the comment prompt opens the same detail
                    // page as tapping the row.
                    case R.id.view_send_comment:
                        //我来说一句
                        holder.itemView.performClick();
                        break;
                }
            }, viewSendComment, btnShare, addAttention, btnLike, imgUserpic, btnDownload);
        }

        /**
         * Previews from the first picture and passes the full picDto paths, not the small
         * thumbnails the grid shows. Does nothing when the feed has no pictures.
         */
        private void showPic() {

            if (ObjectUtils.isEmpty(item.getPicDto())) {
                return;
            }

            List<FeedPicBean> picDto = item.getPicDto();
            ArrayList<String> paths = new ArrayList<>();
            for (FeedPicBean bean : picDto) {
                paths.add(bean.getPic());
            }
            Router.build("/imgpicker/imageprivew")
                    .withInt("currentIndex", 0)
                    .withStringArrayList("paths", paths)
                    .withString("feedid", item.getFeedId())
                    .navigation();
        }

        /**
         * Order matters: super.bindData sets item, which bindComments, setContent,
         * refreshAttentionBtn and getPics all read.
         */
        @Override
        public void bindData(int position, FeedBean bean) {
            super.bindData(position, bean);

            // Writes the adapter position into the bean itself.
            item.setIndex(position);
            bindComments();

            CoreImageLoader.loadCirecle(bean.getUserPic(),R.mipmap.common_ic_defaultavatar, imgUserpic);
            textNickname.setText(bean.getUserName());
            // Parses createDate and formats it again with the year-month-day-hour-minute pattern
            // from AppConstants.
            textTime.setText(TimeUtils.date2String(TimeUtils.string2Date(bean.getCreateDate()), AppConstants.TIME.DATE_FORMAT_YYYY_MM_DD_HH_MM));

            setContent();

            //删除按钮控制
            if (bean.getUserId().equals(currentUserId)) {
                btnDelete.getLayoutParams().width = ViewGroup.LayoutParams.WRAP_CONTENT;
                // The listener captures the position at bind time; deleteFeed checks that the list
                // still holds this feed there before removing it.
                btnDelete.setOnClickListener(v -> {
                    showDeleteDialog(bean.getFeedId(), position);
                });
            } else {
                btnDelete.getLayoutParams().width = 0;

                refreshAttentionBtn();

            }

            //关注按钮控制
            if (isShowAttentionBtn && !bean.getUserId().equals(currentUserId)) {
                addAttention.setVisibility(View.VISIBLE);
            } else {
                addAttention.setVisibility(View.GONE);
            }

            // Both counts come from the bean; addLikeFeed keeps likeNum and isLike in step, so a
            // later rebind shows the same state.
            btnLike.setText(String.format(Locale.CHINA, "%d", item.getLikeNum()));
            btnLike.setCompoundDrawablesWithIntrinsicBounds(bean.getIsLike() == 1 ? R.mipmap.community_ic_like_sel : R.mipmap.common_ic_like, 0, 0, 0);

            btnDownload.setText(String.format(Locale.CHINA, "%d", item.getDownLoadNum()));

            // The row opens the bundled detail page for this feed id, but only when the feed has
            // an htmlUrl. The htmlUrl itself is not passed.
            itemView.setOnClickListener(v -> {
                //詳情
                if (ObjectUtils.isNotEmpty(bean.getHtmlUrl())) {
                    Router.build("/app/commonweb")
                            .withString("url", "file:///android_asset/index.html#pages/community/pages/feed-detail/index?feedid=" + bean.getFeedId())
                            .withString("title", "动态详情")
                            .navigation();
                }
            });


            // The grid adapter is built once per holder with a three-column layout. Later binds
            // reuse it and only swap the bean and the thumbnail list.
            List<FeedPicBean> pics = getPics();
            recyclerViewPic.setVisibility(ObjectUtils.isEmpty(pics) ? View.GONE : View.VISIBLE);
            if (recyclerViewPic.getAdapter() == null) {
                FeedPicAdapter adapter = new FeedPicAdapter(pics);
                adapter.setFeedBean(bean);
                GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
                gridLayoutManager.setOrientation(RecyclerView.VERTICAL);
                recyclerViewPic.setLayoutManager(gridLayoutManager);
                recyclerViewPic.setAdapter(adapter);
            } else {
                FeedPicAdapter adapter = (FeedPicAdapter) recyclerViewPic.getAdapter();
                adapter.setFeedBean(bean);
                adapter.refreshData(getPics());
            }
        }

        //绑定评论
        private void bindComments() {
            if (ObjectUtils.isEmpty(item.getFeedCommentDto())) {
                layoutComment.setVisibility(View.GONE);
                layoutComment.removeAllViews();
            } else {
                layoutComment.removeAllViews();
                List<CommentBean> commentDtos = item.getFeedCommentDto();
                int commentColor = getContext().getResources().getColor(R.color.text_content);

                // This one params object is used for every comment line.
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.bottomMargin = SizeUtils.dp2px(8);
                int count = 0;
                for (CommentBean commentBean : commentDtos) {
                    // At most three comment lines are added. With five comments, the loop stops
                    // when count reaches 3.
                    if (count == 3) {
                        break;
                    }
                    TextView commentText = new TextView(getContext());
                    // The commenter's name, wrapped in a font tag, is joined to the content, and
                    // the whole string goes through Html.fromHtml, so tags in either part are
                    // rendered as markup.
                    String commentHtml = "<font color='#000000'>" + commentBean.getCommentUserName() + "：</font>" + commentBean.getContent();
                    commentText.setSingleLine(true);
                    commentText.setTextSize(14);
                    commentText.setGravity(Gravity.CENTER_VERTICAL);
                    commentText.setTextColor(commentColor);
                    commentText.setText(Html.fromHtml(commentHtml));
                    layoutComment.addView(commentText, layoutParams);

                    ++count;
                }

                //添加查看更多评论
                if (item.getCommentNum() > 0) {
                    TextView commentText = new TextView(getContext());
                    commentText.setSingleLine(true);
                    commentText.setTextSize(14);
                    commentText.setTextColor(commentColor);
                    commentText.setCompoundDrawablePadding(SizeUtils.dp2px(2));
                    commentText.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.mipmap.shequ_ic_more, 0);
                    commentText.setText(String.format(Locale.getDefault(), getContext().getString(R.string.view_all_comments), item.getCommentNum()));

                    layoutComment.addView(commentText, layoutParams);
                }

                layoutComment.setVisibility(View.VISIBLE);
            }
        }

        /**
         * For each labelMap key, only the first #key# in the text is colored. For key art in "see
         * #art# and #art#", indexOf gives 4, so chars 4 to 9 are colored and the second tag is
         * not. Keys not found in the text are skipped.
         */
        private void setContent() {
            String content = item.getContent();
            if (!ObjectUtils.isEmpty(item.getLabelMap())) {
                SpannableString spannableString = new SpannableString(content);
                for (Map.Entry<String, String> entry : item.getLabelMap().entrySet()) {
                    String highlightWord = "#" + entry.getKey() + "#";
                    int index = content.indexOf(highlightWord);
                    if (index != -1) {
                        ForegroundColorSpan colorSpan = new ForegroundColorSpan(Color.parseColor("#8e8e93"));
                        spannableString.setSpan(colorSpan, index, index + highlightWord.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                    }

                }
                textContent.setText(spannableString);
            } else {
                textContent.setText(content);
            }
        }

        private void addLikeFeed() {
            // Sends true to like when the feed is not liked yet, and false to unlike otherwise. The
            // reply changes this feed, and the row only while it still shows it.
            FeedBean feed = item;
            AppApiService.addFeedLike(feed.getIsLike() == 0, feed.getFeedId())
                    .subscribe(new ResponseSubscriber<CoreResponse>() {
                        @Override
                        public void onSuccess(CoreResponse response) {
                            if (response.isSuccess()) {
                                if (feed.getIsLike() == 0) {
                                    feed.setIsLike(1);
                                    feed.setLikeNum(feed.getLikeNum() + 1);
                                } else {
                                    feed.setIsLike(0);
                                    feed.setLikeNum(feed.getLikeNum() - 1);
                                }
                                // A rebind may have given this holder another bean before the
                                // reply arrives. The captured bean is still updated, so it shows
                                // the new state when next bound.
                                if (item != feed) return;
                                btnLike.setText(String.valueOf(item.getLikeNum()));
                                btnLike.setCompoundDrawablesWithIntrinsicBounds(item.getIsLike() == 1 ? R.mipmap.community_ic_like_sel : R.mipmap.common_ic_like, 0, 0, 0);

                            }
                        }

                        // On failure nothing changes: the bean keeps its state and no message is
                        // shown.
                        @Override
                        public void onFail(int errorCode, String msg) {

                        }
                    });
        }

        /**
         * Maps states 0, 1 and 2 to the follow, followed and mutual-follow labels, each padded
         * with two spaces per side, and sets the matching background. Any other value keeps the
         * previous text and background but still makes the button visible.
         */
        private void refreshAttentionBtn() {
            int status = item.getStates();
            if (status == 0) {
//                未关注, 需要展示关注按钮
                addAttention.setText("  " + getContext().getString(R.string.add_follow) + "  ");
                addAttention.setBackgroundResource(R.drawable.bg_btn_attention);
            } else if (status == 1) {
//                已关注
                addAttention.setBackgroundResource(R.drawable.btn_secondary);
                addAttention.setText("  " + getContext().getString(R.string.followed) + "  ");
            } else if (status == 2) {
//                互相关注
                addAttention.setText("  " + getContext().getString(R.string.mutual_follow) + "  ");
                addAttention.setBackgroundResource(R.drawable.btn_secondary);
            }
            addAttention.setVisibility(View.VISIBLE);
        }

        //已关注时先确认取消关注
        private void showFollowDialog() {
            int attentionStatus = item.getStates();
            if ((attentionStatus != 0)) {
                CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(getContext());
                builder.setMessage(getContext().getString(R.string.cancel_follow_tip));
                builder.setLeftBtn(getContext().getString(R.string.cancel));
                builder.setRightBtn(getContext().getString(R.string.confirm), (dialog, which) -> {
                    dialog.dismiss();
                    addAttention();
                });
                builder.show();
            } else {
                addAttention();
            }
        }

        private void addAttention() {
            // isFriend is 1 for any non-zero state and 0 otherwise. The same flag picks the toast,
            // cancle_follow for 1 and followed for 0.
            int isFriend = item.getStates() == 0 ? 0 : 1;
            FeedBean feed = item;
            AppApiService.addFriend(isFriend, feed.getUserId())
                    .subscribe(new ResponseSubscriber<CoreResponse<JsonObject>>() {
                        @Override
                        public void onSuccess(CoreResponse<JsonObject> response) {
                            if (response.isSuccess()) {
                                //status 0-未关注 1-已关注 2-互相关注
                                int status = response.getData().get("status").getAsInt();

                                if (isFriend == 1) {
                                    ToastUtils.showShort(R.string.cancle_follow);
                                } else {
                                    ToastUtils.showShort(R.string.followed);
                                }

                                // The followed feed, and the row only while it still shows it.
                                feed.setStates(status);
                                if (item == feed) refreshAttentionBtn();

                                // Posts the user id and new state as JSON under
                                // ATTENTION_STATUS_CHANGE. It is posted even when this row already
                                // shows another feed.
                                AttentionStatusBean statusBean = new AttentionStatusBean();
                                statusBean.setUserId(feed.getUserId());
                                statusBean.setStatus(feed.getStates());
                                RxBus.post("ATTENTION_STATUS_CHANGE", CoreJsonUtil.toString(statusBean));

                            }
                        }

                        @Override
                        public void onFail(int errorCode, String msg) {
                            ToastUtils.showShort(R.string.operation_failed);

                        }
                    });
        }

        /**
         * Sharing needs the holder's context to be an Activity; otherwise the chosen target is
         * dropped without a message. "wx" selects WEIXIN and any other value WEIXIN_CIRCLE.
         */
        private void showShareDialog() {
            ShareDialog dialog = new ShareDialog(getContext());
            dialog.setOnShareFromListener(from -> {
                Activity activity = null;
                if (getContext() instanceof Activity) {
                    activity = (Activity) getContext();
                }
                if (ObjectUtils.isEmpty(activity)) {
                    return;
                }
                SHARE_MEDIA share_media = "wx".equals(from) ? SHARE_MEDIA.WEIXIN : SHARE_MEDIA.WEIXIN_CIRCLE;
                // The share image is the first small picture, or R.mipmap.logo when there is none.
                // An htmlUrl starting with http is used as it is; otherwise it is appended to the
                // file base url and the h5 index path.
                String imgUrl = ObjectUtils.isEmpty(item.getSmallPicDto()) ? "" : item.getSmallPicDto().get(0).getPic();
                String shareUrl = item.getHtmlUrl().startsWith("http") ? item.getHtmlUrl() : CoreConstants.BaseUrl.FILE() + "/apexmic/h5/index.html#/" + item.getHtmlUrl();
                UMImage umImage = new UMImage(ActivityUtils.getTopActivity(), R.mipmap.logo);
                UMWeb umWeb = new UMWeb(shareUrl, item.getContent(), item.getUserName() + "分享了一条动态", ObjectUtils.isNotEmpty(imgUrl) ? new UMImage(ActivityUtils.getTopActivity(), imgUrl) : umImage);

                new ShareAction(activity).setPlatform(share_media)
                        .withMedia(umWeb)
                        .share();

            });
            dialog.show();
        }

        //删除
        private void showDeleteDialog(String feedId, int position) {
            CommonAlertDialog.Builder builder = new CommonAlertDialog.Builder(getContext());
            builder.setMessage(getContext().getString(R.string.confirm_delete_feed));
            builder.setLeftBtn(getContext().getString(R.string.cancel));
            builder.setSuppotCancle(true);
            builder.setRightBtn(getContext().getString(R.string.confirm), (dialog, which) -> {
                dialog.dismiss();
                deleteFeed(feedId, position);
            });
            builder.show();
        }

        //请求网络删除
        private void deleteFeed(String feedid, int position) {
            AppApiService.deleteFeed(feedid)
                    .subscribe(new ResponseSubscriber<CoreResponse>() {
                        @Override
                        public void onSuccess(CoreResponse response) {
                            if (response.isSuccess()) {
                                ToastUtils.showShort(R.string.delete_success);

                                // position is the one captured at bind time, and earlier changes
                                // may have shifted the list, so the feed id is compared first. If
                                // that slot now holds another feed or is out of range, nothing is
                                // removed.
                                FeedBean bean = CoreUtil.getListItem(position, data);
                                //该位置已不是要删除的动态时不移除
                                if (bean == null || !bean.getFeedId().equals(feedid)) {
                                    return;
                                }
                                data.remove(position);
                                notifyItemRemoved(position);
                            }
                        }

                        @Override
                        public void onFail(int errorCode, String msg) {

                        }
                    });
        }

        /**
         * Copies smallPicDto into a new list, which is empty when there are no thumbnails, so the
         * grid adapter never receives null.
         */
        private List<FeedPicBean> getPics() {
            int size = ObjectUtils.isEmpty(item.getSmallPicDto()) ? 0 : item.getSmallPicDto().size();
            List<FeedPicBean> pics = new ArrayList<>(size);

            if (size > 0) {
                pics.addAll(item.getSmallPicDto());
            }
            return pics;
        }
    }
}
