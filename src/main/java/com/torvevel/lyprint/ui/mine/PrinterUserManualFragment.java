/*
 * Shows the printer tutorial list in the help center's second tab, following the same flow as the
 * software tab. The adapter starts with a loading item, then a request for the "HARDWARE"
 * tutorials runs and its callbacks replace the adapter data. Unlike the software tab, the grid
 * starts with two columns and keeps them on success.
 */
package com.torvevel.lyprint.ui.mine;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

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

public class PrinterUserManualFragment extends Fragment {
    private View view;

    public static PrinterUserManualFragment newInstance() {
        return new PrinterUserManualFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_user_manual, container, false);
        initView(view);
        return view;
    }


    private RecyclerView recyclerView;
    private CustomAdapter customAdapter;
    private StaggeredGridLayoutManager layout;

    protected void initView(View view) {
        recyclerView = view.findViewById(R.id.recyclerView);

        ResponseBean.LoadingBean loadingBean = new ResponseBean.LoadingBean();
        loadingBean.setText("\u52a0\u8f7d\u4e2d");

        customAdapter = new CustomAdapter(loadingBean);
        // The grid already has two spans while the loading item is shown, and the success callback
        // leaves that count unchanged.
        layout = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layout);
        recyclerView.setAdapter(customAdapter);

        // Called after layout and customAdapter are assigned, since both callbacks use them.
        getTutorialList();
    }

    private void getTutorialList() {
        AppApiService.getTutorialList("HARDWARE").subscribe(new ResponseSubscriber<List<TutorialBean>>() {
            @Override
            public void onSuccess(List<TutorialBean> tutorialBeans) {
                ResponseBean.DataResponseBean dataResponseBean = new ResponseBean.DataResponseBean<>(tutorialBeans);
                customAdapter.updateData(dataResponseBean);
            }

            @Override
            public void onFail(int errorCode, String errorMsg) {
                ResponseBean.NoResponseBean noResponseBean = new ResponseBean.NoResponseBean();
                noResponseBean.setText("\u7f51\u7edc\u51fa\u9519");
                // Failure is the only path here that changes the span count, dropping to one
                // column for the single error item.
                layout.setSpanCount(1);
                customAdapter.updateData(noResponseBean);
            }
        });
    }


}
