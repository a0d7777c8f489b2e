/*
 * Fetches a list of web print entries from AppApiService and shows them in a grid, with a search
 * area that opens the web print screen. The fetch starts in init, and its subscription is
 * registered with addDisposable. The grid's layout manager, spacing decoration and adapter are all
 * built inside the success callback, so nothing is shown until data arrives.
 */
package com.torvevel.lyprint.ui.home;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.core.base.CoreActivity;
import com.core.http.ResponseSubscriber;
import com.core.rxjava.RxViewHelper;
import com.core.widget.TitleBar;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.api.AppApiService;
import com.torvevel.lyprint.ui.home.adapter.WebPrintIndexAdapter;
import com.torvevel.lyprint.ui.home.bean.WebPrintIndexBean;
import com.torvevel.lyprint.widget.SpacesItemDecoration;
import com.router.Router;

import io.reactivex.disposables.Disposable;

import java.util.List;

/**
 * 网页打印首页
 */
@Route(path = "/app/webprintindex")
public class WebPrintIndexActivity extends CoreActivity implements View.OnClickListener {

    private FrameLayout layoutSearch;
    private TitleBar titleBar;
    /**
     * Has no layout manager or adapter until the fetch succeeds.
     */
    private RecyclerView recyclerView;

    @Override
    public void initView() {
        titleBar = findViewById(R.id.title_bar);
        layoutSearch = findViewById(R.id.layout_search);
        recyclerView = findViewById(R.id.recyclerView);
    }

    @Override
    protected void setListener() {
        super.setListener();
        RxViewHelper.setRxViewClicks(this, titleBar.getLeftView(), layoutSearch);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        super.init(savedInstanceState);
        AppApiService.getWebPrintIndex().subscribe(new ResponseSubscriber<List<WebPrintIndexBean>>() {
            @Override
            public void onSubscribe(Disposable d) {
                super.onSubscribe(d);
                // Registered so that the request is held with the activity's other subscriptions
                // through addDisposable.
                addDisposable(d);
            }

            @Override
            public void onSuccess(List<WebPrintIndexBean> data) {
                // One column per item, up to four: 3 items give 3 columns and 7 give 4, while a
                // null or empty list gives 0 here and is raised to 1 below.
                int spanCount = ObjectUtils.isEmpty(data) ? 0 : data.size();
                if (spanCount > 4) {
                    spanCount = 4;
                }
                // GridLayoutManager requires at least one span
                if (spanCount < 1) {
                    spanCount = 1;
                }
                WebPrintIndexAdapter printIndexAdapter = new WebPrintIndexAdapter(data);
                // The 16dp spacing is converted to pixels before it reaches SpacesItemDecoration.
                SpacesItemDecoration spacesItemDecoration = new SpacesItemDecoration(SizeUtils.dp2px(16));
                GridLayoutManager gridLayoutManager = new GridLayoutManager(WebPrintIndexActivity.this, spanCount);
                recyclerView.addItemDecoration(spacesItemDecoration);
                recyclerView.setLayoutManager(gridLayoutManager);
                recyclerView.setAdapter(printIndexAdapter);
            }

            // A failed fetch is ignored, so the grid stays without an adapter.
            @Override
            public void onFail(int errCode, String errorMsg) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.title_left:
                finish();
                break;
            case R.id.layout_search:
                // Opens /app/webprint without a url extra.
                Router.navigation("/app/webprint");
                break;
        }
    }


    @Override
    protected int getLayoutId() {
        return R.layout.activity_web_print_index;
    }

}
