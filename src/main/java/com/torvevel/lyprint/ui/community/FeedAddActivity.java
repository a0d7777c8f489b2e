/*
 * Lets the user compose a feed post from text of up to 120 characters, up to nine pictures and
 * labels loaded from the server, then publishes it. Picking a label in the flow layout inserts it
 * into the TagEditText, and deleting it from the text deselects the chip, so the two stay in sync.
 * Pictures live in a three-column grid whose cells can be dragged to reorder. Publishing first
 * uploads every local picture and swaps each path for the returned URL, then calls addFeed again,
 * which now finds nothing left to upload and submits the post. The activity is registered on RxBus
 * from onCreate to onDestroy so it can receive picture deletions.
 */
package com.torvevel.lyprint.ui.community;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.core.CoreConstants;
import com.core.base.CoreActivity;
import com.core.http.ResponseSubscriber;
import com.core.http.response.CoreResponse;
import com.core.rxjava.RxBus;
import com.core.rxjava.RxViewHelper;
import com.core.widget.TitleBar;
import com.google.gson.JsonObject;
import com.hwangjr.rxbus.annotation.Subscribe;
import com.hwangjr.rxbus.annotation.Tag;
import com.hwangjr.rxbus.thread.EventThread;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.api.AppApiService;
import com.torvevel.lyprint.ui.community.adapter.FeedAddLabelAdapter;
import com.torvevel.lyprint.ui.community.adapter.FeedAddPicAdapter;
import com.torvevel.lyprint.ui.community.bean.LabelBean;
import com.torvevel.lyprint.widget.TagEditText;
import com.router.Router;
import com.zhy.view.flowlayout.TagFlowLayout;

import io.reactivex.disposables.Disposable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

@Route(path = "/app/feedadd")
public class FeedAddActivity extends CoreActivity implements View.OnClickListener {

    private TitleBar titleBar;
    private TagEditText editContent;
    private List<LabelBean> allLabels = new ArrayList<>();
    /**
     * Label ids sent with the post; inputCheck rebuilds this list from the labels embedded in the
     * text just before each submit.
     */
    private List<String> selectedLabelIds = new ArrayList<>();
    private RecyclerView recyclerViewPic;
    private FeedAddPicAdapter picAdapter;
    private FeedAddLabelAdapter feedAddLabelAdapter;
    private TagFlowLayout layoutLabel;
    private TextView textNum;
    /**
     * Cap on pictures per post; the picker is asked only for the remaining slots.
     */
    private static final int MAX_SELECT_COUNT = 9;
    private ItemTouchHelper.Callback helperCallback;
    // 上传图片起始计数
    private int uploadCount = 0;
    /**
     * Set when any upload in the current round fails, so the round ends with a toast instead of
     * publishing.
     */
    private boolean uploadFail = false;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // Registered before super.onCreate and unregistered in onDestroy so the DELETE_PIC
        // subscription lasts for the whole activity lifetime.
        RxBus.register(this);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_feed_add;
    }

    @Override
    protected void initView() {
        super.initView();
        titleBar = findViewById(R.id.title_bar);
        editContent = findViewById(R.id.edit_content);
        recyclerViewPic = findViewById(R.id.recyclerView_pic);
        layoutLabel = findViewById(R.id.layout_label);
        textNum = findViewById(R.id.text_num);
    }

    @Override
    protected void setListener() {
        super.setListener();
        // When a label is deleted from the text, its position in allLabels is the same index the
        // flow layout uses, so removing it from the selected set and resetting it unchecks the
        // matching chip.
        editContent.setDeleteListener(label -> {
            int index = allLabels.indexOf(label);

            Set<Integer> selectedList = layoutLabel.getSelectedList();
            selectedList.remove(index);
            layoutLabel.getAdapter().setSelectedList(selectedList);
        });

        editContent.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Keeps the counter in the form "n/120", where n is the current length of the
                // whole text including inserted labels.
                int length = editContent.getText().toString().length();
                textNum.setText(length + "/120");
            }
        });
        // Both title bar buttons are routed to onClick below.
        RxViewHelper.setRxViewClicks(this, titleBar.getLeftView(), titleBar.getRightView());
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        // Runs asynchronously; the label adapter is only attached once the list arrives.
        loadLables();
        // A tap on the add cell opens the picker, and a tap on any picture opens a preview with
        // deletion allowed, starting at the tapped position.
        picAdapter = new FeedAddPicAdapter((position, path) -> {
            if (FeedAddPicAdapter.isAddItem(path)) {
                showPicSelectDialog();
            } else {
                Router.build("/imgpicker/imageprivew")
                        .withBoolean("allowDelete", true)
                        .withStringArrayList("paths", (ArrayList<String>) picAdapter.getPaths())
                        .withInt("currentIndex", position)
                        .navigation();
            }
        });

        helperCallback = new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // 设置可拖动的方向，这里是上下左右都可以拖动
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN | ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT, 0);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder source, @NonNull RecyclerView.ViewHolder target) {
                // 在拖动时回调，更新数据源并通知适配器
                if (picAdapter != null) {
                    // The add cell stays last: it is neither moved nor a drop target.
                    if (FeedAddPicAdapter.isAddItem(picAdapter.getItem(source.getAdapterPosition()))
                            || FeedAddPicAdapter.isAddItem(picAdapter.getItem(target.getAdapterPosition()))) {
                        return false;
                    }
                    picAdapter.onMove(source.getAdapterPosition(), target.getAdapterPosition());
                }
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                // 不支持滑动删除，不需要处理
            }

            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                super.onSelectedChanged(viewHolder, actionState);
                // 选中拖动时放大显示
                if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                    viewHolder.itemView.setScaleX(1.1f);
                    viewHolder.itemView.setScaleY(1.1f);
                }
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                viewHolder.itemView.setScaleX(1.0f);
                viewHolder.itemView.setScaleY(1.0f);
            }
        };
        // Three columns in a vertical grid, with drag handling attached through the callback
        // above.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerViewPic.setLayoutManager(layoutManager);
        recyclerViewPic.setAdapter(picAdapter);
        new ItemTouchHelper(helperCallback).attachToRecyclerView(recyclerViewPic);

        // 启动时传入的图片路径
        Bundle extras = getIntent().getExtras();
        // A caller can seed the post with one picture through the "path" extra.
        if (ObjectUtils.isNotEmpty(extras) && extras.containsKey("path")) {
            String path = extras.getString("path");
            picAdapter.addPaths(Arrays.asList(path));
        }
    }

    private void showPicSelectDialog() {
        // With nine pictures the add cell does nothing; with four it opens the picker allowing
        // five more.
        if (picAdapter.getRealCount() >= MAX_SELECT_COUNT) {
            return;
        }
        Router.build("/imgpicker/imagepicker")
                .withBoolean("isSingle", false)
                .withInt("maxCount", MAX_SELECT_COUNT - picAdapter.getRealCount())
                .navigation(this, CoreConstants.ACTIVITY_REQUEST_CODE.IMAGEPICKER);
    }

    private void loadLables() {
        showProgress("加载中...");
        AppApiService.getLabelList(2).subscribe(new ResponseSubscriber<List<LabelBean>>() {
            @Override
            public void onSubscribe(Disposable disposable) {
                super.onSubscribe(disposable);
                addDisposable(disposable);
            }

            @Override
            public void onSuccess(List<LabelBean> data) {
                dismissProgress();
                allLabels.addAll(data);
                // Labels are checked and unchecked by index into allLabels, which matches the
                // order the flow layout renders them.
                feedAddLabelAdapter = new FeedAddLabelAdapter(allLabels, new FeedAddLabelAdapter.OnCheckedListener() {
                    @Override
                    public void onChecked(int index) {
                        LabelBean labelBean = allLabels.get(index);
                        int length = editContent.getText().toString().length();
                        // Rejects the label when the current length plus its name plus one would
                        // pass 120: with 115 characters a five-character label gives 121 and is
                        // refused, while a four-character one gives 120 and is accepted.
                        if (length + labelBean.getLabelName().length() + 1 > 120) {
                            // Clicking the chip again reverts the check the user just made, so the
                            // layout does not show a label the text never got.
                            layoutLabel.getChildAt(index).performClick();
                            ToastUtils.showShort("字数超过限制");
                            return;
                        }
                        editContent.setObject(labelBean);
                    }

                    @Override
                    public void unCheckd(int index) {
                        LabelBean labelBean = allLabels.get(index);
                        editContent.removeObject(labelBean);
                    }
                });
                layoutLabel.setAdapter(feedAddLabelAdapter);
            }

            @Override
            public void onFail(int errCode, String errMsg) {
                dismissProgress();
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == titleBar.getTitleLeftId()) {
            finish();
        } else if (v.getId() == titleBar.getTitleRightId()) {
            addFeed();
        }
    }

    /**
     * Pictures whose path starts with "http" count as already uploaded; only the rest go through
     * the upload branch.
     */
    private void addFeed() {
        if (!inputCheck()) {
            return;
        }
        showProgress("正在发布...");
        List<String> paths = picAdapter.getPaths();
        List<String> unUploadPath = new ArrayList<>();
        for (String path : paths) {
            if (!path.startsWith("http")) {
                unUploadPath.add(path);
            }
        }
        if (ObjectUtils.isEmpty(unUploadPath)) {
            // 全部是上传成功的图片
            String content = editContent.getText().toString();
            AppApiService.addFeed(paths, selectedLabelIds, content).subscribe(new ResponseSubscriber<CoreResponse>() {
                @Override
                public void onSubscribe(Disposable disposable) {
                    super.onSubscribe(disposable);
                    addDisposable(disposable);
                }

                @Override
                public void onSuccess(CoreResponse data) {
                    dismissProgress();
                    if (data.isSuccess()) {
                        ToastUtils.showShort("发布成功");
                        // Other screens can listen for this tag to refresh after a post is
                        // published.
                        RxBus.post("APP_ADD_FEED_COMPLETED");
                        finish();
                    } else {
                        ToastUtils.showShort(data.getHead().getMsg());
                    }
                }

                @Override
                public void onFail(int errCode, String errMsg) {
                    dismissProgress();
                }
            });
        } else {
            // 需要上传文件
            uploadCount = 0;
            uploadFail = false;
            for (String path : unUploadPath) {
                AppApiService.uploadFile(path).subscribe(new ResponseSubscriber<CoreResponse<JsonObject>>() {
                    @Override
                    public void onSubscribe(Disposable disposable) {
                        super.onSubscribe(disposable);
                        addDisposable(disposable);
                    }

                    @Override
                    public void onSuccess(CoreResponse<JsonObject> data) {
                        // Both success and failure report back, so the round always reaches its
                        // total even when uploads fail.
                        fileUploadComplete(path, unUploadPath.size(), data);
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        fileUploadComplete(path, unUploadPath.size(), null);
                    }
                });
            }
        }
    }

    /**
     * Counts each finished upload, success or failure, and replaces the local path with the
     * returned "url" at the same index. With three local pictures, the third call makes
     * uploadCount equal to 3, and only that call posts the final step to the main thread. There
     * the adapter gets the updated paths, and either the failure toast is shown or addFeed runs
     * again. On that second pass successful pictures already start with "http", so only failed
     * ones would be uploaded again.
     */
    private void fileUploadComplete(String path, int uploadTotal, CoreResponse<JsonObject> data) {
        uploadCount++;
        boolean uploadFinish = uploadCount == uploadTotal;
        List<String> paths = picAdapter.getPaths();
        if (ObjectUtils.isNotEmpty(data) && data.isSuccess()) {
            int index = paths.indexOf(path);
            paths.set(index, data.getData().get("url").getAsString());
        } else {
            uploadFail = true;
        }
        if (uploadFinish) {
            new Handler(getMainLooper()).post(() -> {
                picAdapter.resetPaths(paths);
                if (uploadFail) {
                    dismissProgress();
                    ToastUtils.showShort("上传失败，请重新尝试");
                } else {
                    addFeed();
                }
            });
        }
    }

    private boolean inputCheck() {
        // A post is refused only when text, pictures and selected labels are all empty; any one of
        // them is enough.
        if (StringUtils.isEmpty(editContent.getText().toString())
                && ObjectUtils.isEmpty(picAdapter.getPaths())
                && ObjectUtils.isEmpty(layoutLabel.getSelectedList())) {
            ToastUtils.showShort("请编辑动态内容");
            return false;
        }

        selectedLabelIds.clear();
        // Ids come from the labels embedded in the text rather than the chip selection, and
        // repeated labels are added only once.
        List<LabelBean> objects = editContent.getObjects();
        for (LabelBean bean : objects) {
            String labelId = bean.getId();
            if (!selectedLabelIds.contains(labelId)) {
                selectedLabelIds.add(labelId);
            }
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker leaves the picture list unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == CoreConstants.ACTIVITY_REQUEST_CODE.IMAGEPICKER) {
            ArrayList<String> paths = data.getStringArrayListExtra("pics");
            picAdapter.addPaths(paths);
        }
    }

    @Override
    protected void onDestroy() {
        RxBus.unregister(this);
        super.onDestroy();
    }

    @Subscribe(tags = {
            @Tag("DELETE_PIC")
    }, thread = EventThread.MAIN_THREAD)
    public void deletePic(String path) {
        LogUtils.e("删除FeedAdd", path);
        // The picture is found by its path, so the event must carry the same string the adapter
        // holds.
        int position = picAdapter.getPaths().indexOf(path);
        picAdapter.remove(position);
    }
}
