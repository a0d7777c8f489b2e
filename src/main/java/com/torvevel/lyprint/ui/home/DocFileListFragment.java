/*
 * Lists document files of one category, found by a MediaStore query over external storage, in a
 * pull-to-refresh list with an empty view. Each load runs getFilesByType on an IO thread, where
 * the type picks a mime_type filter from SELECTIONS. The files are delivered to resultSubscriber
 * on the main thread. That subscriber drops temporary files and text files outside three folder
 * paths, refills the data list the adapter holds, and shows the empty view when nothing remains.
 */
package com.torvevel.lyprint.ui.home;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.core.base.CoreFragment;
import com.core.http.ResponseSubscriber;
import com.core.rxjava.RxSchedulersHelper;
import com.torvevel.lyprint.ApexmicApp;
import com.torvevel.lyprint.AppConstants;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.ui.home.adapter.DocListAdapter;
import com.router.Router;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;
import io.reactivex.disposables.Disposable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DocFileListFragment extends CoreFragment implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * These values index SELECTIONS, so their order must match its entries; TYPE_ALL selects the
     * union of the other four filters.
     */
    public static final int TYPE_ALL = 0;
    public static final int TYPE_PDF = 1;
    public static final int TYPE_WORD = 2;
    public static final int TYPE_TXT = 3;
    public static final int TYPE_EXCEL = 4;
    /**
     * Each entry is the SQL selection on the mime_type column passed to the MediaStore query; the
     * Word and Excel entries accept both the legacy types and the OpenXML types.
     */
    public static final String[] SELECTIONS = new String[]{
            "mime_type = 'application/pdf' or mime_type = 'application/msword' or mime_type = 'application/vnd.openxmlformats-officedocument.wordprocessingml.document' or mime_type = 'text/plain' or mime_type = 'application/x-excel' or mime_type = 'application/vnd.ms-excel' or mime_type = 'application/vnd.openxmlformats-officedocument.spreadsheetml.sheet'",
            "mime_type = 'application/pdf'",
            "mime_type = 'application/msword' or mime_type = 'application/vnd.openxmlformats-officedocument.wordprocessingml.document'",
            "mime_type = 'text/plain'",
            "mime_type = 'application/x-excel' or mime_type = 'application/vnd.ms-excel' or mime_type = 'application/vnd.openxmlformats-officedocument.spreadsheetml.sheet'"
    };
    /**
     * Path fragments matched with contains, not as prefixes, when text files are filtered.
     */
    public static final String WX_FILEPATH = "Tencent/MicroMsg/Download";
    public static final String QQ_FILEPATH = "Tencent/QQfile_recv";
    public static final String DOWNLOAD_FILEPATH = "Download";

    private RecyclerView recyclerView;
    private SwipeRefreshLayout layoutRefresh;
    /**
     * Held by the adapter once it is created; onSuccess clears and refills it in place.
     */
    private List<File> data = new ArrayList<>();
    private DocListAdapter adapter;
    private View view_empty;
    private View text_import;
    /**
     * Category index into SELECTIONS; init restores it from the arguments.
     */
    private int type = 0;

    /**
     * type is stored on the instance and in the arguments, which survive re-creation; it must be 0
     * to 4 to index SELECTIONS.
     */
    public static DocFileListFragment newInstance(int type) {
        Bundle args = new Bundle();
        args.putInt("type", type);
        DocFileListFragment fragment = new DocFileListFragment();
        fragment.type = type;
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_doc_file_list;
    }

    @Override
    public void initView() {
        super.initView();
        recyclerView = findViewById(R.id.recyclerView);
        layoutRefresh = findViewById(R.id.layout_refresh);
        view_empty = findViewById(R.id.view_empty);
        text_import = findViewById(R.id.text_import);
        layoutRefresh.setColorSchemeColors(layoutRefresh.getResources().getColor(R.color.colorPrimary));
        LinearLayoutManager layoutManager = new LinearLayoutManager(recyclerView.getContext(), RecyclerView.VERTICAL, false);
        layoutManager.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(layoutManager);
    }

    @Override
    protected void setListener() {
        super.setListener();
        layoutRefresh.setOnRefreshListener(this);
        text_import.setOnClickListener(view -> {
            // Opens the bundled help page on importing documents through the common web route.
            Router.build("/app/commonweb").withString("url", "file:///android_asset/index.html#pages/mine/pages/doc-import-help/index").navigation();
        });
    }

    @Override
    public void init() {
        super.init();
        // Reading from the arguments covers a fragment the system re-creates, where the field set
        // in newInstance is back to 0.
        type = getArguments().getInt("type");
        loadData();
    }

    @Override
    public void onRefresh() {
        loadData();
    }

    private void loadData() {
        // The spinner is turned on here and turned off only by onSuccess or onFail.
        layoutRefresh.setRefreshing(true);
        // The query runs on an IO thread and the result arrives on the main thread through
        // io_main; every load subscribes the same resultSubscriber.
        Observable.create((ObservableOnSubscribe<List<File>>) emitter -> {
            emitter.onNext(getFilesByType(type));
            emitter.onComplete();
        }).compose(RxSchedulersHelper.io_main())
                .subscribe(resultSubscriber);
    }

    public List<File> getData() {
        return data;
    }

    private ResponseSubscriber<List<File>> resultSubscriber = new ResponseSubscriber<List<File>>() {
        @Override
        public void onSubscribe(Disposable d) {
            super.onSubscribe(d);
            // The subscription is passed to the base fragment's addDisposable.
            addDisposable(d);
        }

        @Override
        public void onSuccess(List<File> result) {
            layoutRefresh.setRefreshing(false);
            data.clear();
            for (int i = 0; i < result.size(); i++) {
                File file = result.get(i);
                // Any path containing the app's temporary folder is skipped.
                if (file.getAbsolutePath().contains(AppConstants.PATH.TEMP)) {
                    continue;
                }
                // Because the checks use contains, /storage/emulated/0/Download/a.txt and
                // /storage/emulated/0/MyDownloads/b.txt are kept, while
                // /storage/emulated/0/Notes/c.txt is dropped; files with other extensions pass
                // this check.
                String extension = FileUtils.getFileExtension(file);
                String filePath = file.getAbsolutePath();
                // Text files are only listed when they come from the QQ, WeChat or download folders
                if (extension.equals("txt") && !filePath.contains(QQ_FILEPATH) && !filePath.contains(WX_FILEPATH) && !filePath.contains(DOWNLOAD_FILEPATH)) {
                    continue;
                }
                data.add(file);
            }
            // The adapter is created once over data; later loads only notify it.
            if (ObjectUtils.isEmpty(adapter)) {
                adapter = new DocListAdapter(data);
                recyclerView.setAdapter(adapter);
            } else {
                adapter.notifyDataSetChanged();
            }
            // The empty view follows the count after filtering, not the raw query size.
            if (adapter.getItemCount() == 0) {
                view_empty.setVisibility(View.VISIBLE);
            } else {
                view_empty.setVisibility(View.GONE);
            }
        }

        @Override
        public void onFail(int errorcode, String msg) {
            // On failure only the spinner stops; the previous list stays as it was.
            layoutRefresh.setRefreshing(false);
        }
    };

    public List<File> getFilesByType(int type) {
        List<File> files = new ArrayList<>();
        // Rows come back newest-modified first, so the returned list keeps that order; only the
        // DATA path column is read below.
        Cursor cursor = ApexmicApp.getInstance().getContentResolver().query(MediaStore.Files.getContentUri("external"), new String[]{MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.SIZE}, SELECTIONS[type], null, "date_modified DESC");
        // A null cursor leaves the list empty.
        if (ObjectUtils.isNotEmpty(cursor)) {
            try {
                // getActivity() must still be attached here, or this line throws before the cursor
                // is read; the cursor is closed either way.
                String activityName = getActivity().getClass().getName();
                // Stop reading once the user has left the hosting activity
                while (ActivityUtils.getTopActivity().getClass().getName().equals(activityName) && cursor.moveToNext()) {
                    // Each row's DATA path becomes a File; whether that file still exists is not
                    // checked.
                    String path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA));
                    files.add(new File(path));
                }
            } finally {
                cursor.close();
            }
        }
        return files;
    }
}
