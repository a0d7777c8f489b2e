/*
 * Shows a swipeable set of image paths, starting at a given index, with an "n/total" title that
 * follows paging and deletion. When allowed, delete removes the current path from the list and
 * announces it on RxBus as "DELETE_PIC". Download, shown only when a feed id is given, posts a
 * count-change event, records the download through CoreApi and saves the current image. The pager,
 * adapter, reset and save helpers come from BaseImagePriewActivity.
 */
package com.imagepicker;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.ObjectUtils;
import com.core.http.CoreApi;
import com.core.rxjava.RxBus;
import com.core.widget.BottomAlertDialog;

import java.util.ArrayList;
import java.util.Locale;

@Route(path = "/imgpicker/imageprivew")
public class ImagePrivewActivity extends BaseImagePriewActivity implements View.OnClickListener {
    private ArrayList<String> paths;
    private int currentIndex;
    private View btnBack;
    private TextView textTitle;
    private View btnDownload;
    private View btnDelete;
    private boolean allowDelete;
    private String feedid;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_image_priew;
    }

    @Override
    protected void initView() {
        super.initView();
        btnBack = findViewById(R.id.btn_back);
        textTitle = findViewById(R.id.text_title);
        btnDownload = findViewById(R.id.btn_download);
        btnDelete = findViewById(R.id.btn_delete);
    }

    @Override
    protected void setListener() {
        super.setListener();
        btnDownload.setOnClickListener(this);
        btnDelete.setOnClickListener(this);
        btnBack.setOnClickListener(this);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            paths = bundle.getStringArrayList("paths");
            currentIndex = bundle.getInt("currentIndex", 0);
            allowDelete = bundle.getBoolean("allowDelete", false);
            feedid = bundle.getString("feedid");
        }
        // With no paths the pager is never filled, and the buttons and title keep their layout
        // defaults.
        if (ObjectUtils.isEmpty(paths)) return;
        btnDelete.setVisibility(allowDelete ? View.VISIBLE : View.GONE);
        btnDownload.setVisibility(ObjectUtils.isEmpty(feedid) ? View.GONE : View.VISIBLE);
        // The title is one-based: index 2 of 5 shows "3/5".
        textTitle.setText(String.format(Locale.getDefault(), "%d/%d", currentIndex + 1, paths.size()));
        picAdapter.setData(paths);
        viewpager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                currentIndex = position;
                textTitle.setText(String.format(Locale.getDefault(), "%d/%d", currentIndex + 1, paths.size()));
            }
        });
        viewpager.setCurrentItem(currentIndex);
        showFullScreen(false);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.btn_delete) {
            showDeleteDialog();
        } else if (id == R.id.btn_download) {
            downloadHandle();
        } else {
            // Any other clicked view, which here is the back button, closes the screen.
            finish();
        }
    }

    private void downloadHandle() {
        if (ObjectUtils.isNotEmpty(feedid)) {
            RxBus.post("FEED_DOWNLOAD_NUM_CHANGE", feedid);
            // Fire-and-forget: the call's result and errors are not handled.
            CoreApi.addDownload(feedid).subscribe();
        }
        saveImage(getItemPath(currentIndex));
    }

    private void showDeleteDialog() {
        final BottomAlertDialog alertDialog = new BottomAlertDialog(this);
        alertDialog.setItems(new String[]{"删除"}, v -> {
            alertDialog.dismissWithAnima();
            deletePic();
        });
        alertDialog.show();
    }

    private void deletePic() {
        // With several images the current one is removed and the view steps back one place, but
        // never below 0. Deleting index 2 of 3 shows index 1 and "2/2"; deleting index 0 of 3
        // stays at 0, which now holds the former second image.
        if (picAdapter.getCount() > 1) {
            String path = paths.get(currentIndex);
            paths.remove(currentIndex);
            currentIndex = Math.max(0, currentIndex - 1);
            resetViewPager(paths);
            viewpager.setCurrentItem(currentIndex);
            textTitle.setText(String.format(Locale.getDefault(), "%d/%d", currentIndex + 1, paths.size()));
            RxBus.post("DELETE_PIC", path);
        } else {
            // Deleting the only image announces its path and closes the screen.
            RxBus.post("DELETE_PIC", getItemPath(0));
            finish();
        }
    }

    @Override
    protected boolean swipeBackEnable() {
        return false;
    }

    @Override
    public String getItemPath(int index) {
        // Any index outside the list returns an empty string instead of throwing.
        if (ObjectUtils.isEmpty(index)) return "";
        if (index > -1 && index < paths.size())
            return paths.get(index);
        return "";
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
