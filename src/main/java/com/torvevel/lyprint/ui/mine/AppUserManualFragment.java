/*
 * Shows the software tutorial list in a tab page. The view is inflated, and a one-column
 * RecyclerView gets a CustomAdapter holding a loading item. A request for the "SOFTWARE" tutorials
 * then starts at once. Its callbacks replace the adapter's data with either the tutorial list or
 * an error item, and change the column count to match. The layout manager and adapter fields are
 * shared between initView and those callbacks, so initView must assign them before the request can
 * answer.
 */
package com.torvevel.lyprint.ui.mine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.core.http.ResponseSubscriber;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.api.AppApiService;
import com.torvevel.lyprint.api.ResponseBean;
import com.torvevel.lyprint.ui.mine.adapters.CustomAdapter;
import com.torvevel.lyprint.ui.mine.bean.TutorialBean;

import java.util.List;

public class AppUserManualFragment extends Fragment {
    private View view;

    public static AppUserManualFragment newInstance() {
        return new AppUserManualFragment();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_user_manual, container, false);
        initView(view);
        return view;
    }


    private RecyclerView recyclerView;
    private StaggeredGridLayoutManager layout;
    private CustomAdapter customAdapter;


    /**
     * Starts with one span so the single loading item fills the width; only the response callbacks
     * change the span count later.
     */
    protected void initView(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);
        layout = new StaggeredGridLayoutManager(1, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layout);

        ResponseBean.LoadingBean loadingBean = new ResponseBean.LoadingBean();
        loadingBean.setText("\u52a0\u8f7d\u4e2d");

        customAdapter = new CustomAdapter(loadingBean);
        recyclerView.setAdapter(customAdapter);


        // Called last because both callbacks use layout and customAdapter, which are assigned
        // above.
        getTutorialList();

    }

    private void getTutorialList() {
        AppApiService.getTutorialList("SOFTWARE").subscribe(new ResponseSubscriber<List<TutorialBean>>() {
            @Override
            public void onSuccess(List<TutorialBean> tutorialBeans) {
                ResponseBean.DataResponseBean dataResponseBean = new ResponseBean.DataResponseBean<>(tutorialBeans);
                // Tutorials are shown in two columns once loaded
                layout.setSpanCount(2);
                customAdapter.updateData(dataResponseBean);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                // On failure the list drops back to one column so the lone error item is laid out
                // like the loading state, whatever span count was set before.
                ResponseBean.NoResponseBean noResponseBean = new ResponseBean.NoResponseBean();
                noResponseBean.setText("\u7f51\u7edc\u51fa\u9519");
                layout.setSpanCount(1);
                customAdapter.updateData(noResponseBean);
            }
        });
    }


}
