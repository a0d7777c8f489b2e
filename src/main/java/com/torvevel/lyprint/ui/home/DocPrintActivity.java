/*
 * Lists the documents on the phone on swipeable tabs, with one DocFileListFragment page per
 * document type. It also offers a static helper that asks, over whatever screen is on top, whether
 * to hand a file to WPS. The left title-bar button closes the screen.
 */
package com.torvevel.lyprint.ui.home;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.blankj.utilcode.util.ActivityUtils;
import com.core.base.BaseFragmentPagerAdapter;
import com.core.base.CoreActivity;
import com.core.rxjava.RxViewHelper;
import com.core.widget.TitleBar;
import com.flyco.tablayout.SlidingTabLayout;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.utils.CommonUtils;
import com.torvevel.lyprint.widget.BaseFragmentDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

//文档打印：按类型分页列出手机里的文档
@Route(path = "/app/docprint")
public class DocPrintActivity extends CoreActivity implements View.OnClickListener {
    /**
     * Page titles in tab order. The loop in initView must create exactly one fragment per title,
     * in this same order.
     */
    private static final String[] TITLES = {"全部", "PDF", "Word", "TXT", "Excel"};
    private TitleBar titleBar;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_doc_print;
    }

    @Override
    protected void initView() {
        super.initView();
        titleBar = findViewById(R.id.title_bar);
        ViewPager viewpager = findViewById(R.id.viewpager);
        SlidingTabLayout tabLayout = findViewById(R.id.tab_layout);
        List<Fragment> fragments = new ArrayList<>();
        // Creates one page for every type value from TYPE_ALL to TYPE_EXCEL inclusive.
        for (int type = DocFileListFragment.TYPE_ALL; type <= DocFileListFragment.TYPE_EXCEL; type++) {
            fragments.add(DocFileListFragment.newInstance(type));
        }
        viewpager.setAdapter(new BaseFragmentPagerAdapter(getSupportFragmentManager(), fragments, TITLES));
        // Setting the limit to the page count keeps every page alive, so switching tabs does not
        // rebuild a list.
        viewpager.setOffscreenPageLimit(TITLES.length);
        tabLayout.setViewPager(viewpager);
    }

    @Override
    protected void setListener() {
        super.setListener();
        // Only the left title-bar view is registered for clicks.
        RxViewHelper.setRxViewClicks(this, titleBar.getLeftView());
    }

    @Override
    public void onClick(View v) {
        // Any other clicked id is ignored.
        if (v.getId() == R.id.title_left) finish();
    }

    /**
     * 询问是否用 WPS 打开文件，在最上层的页面弹出；callback 为空时，确定即把文件交给 WPS
     */
    public static void showWpsDialog(String filePath, BaseFragmentDialog.Callback callback) {
        // Uses the topmost activity rather than a caller's context, so this static method can be
        // called from any screen.
        Activity activity = ActivityUtils.getTopActivity();
        if (callback == null) {
            // This default is built only when the caller passes none: confirm sends the file to
            // WPS, and cancel does nothing.
            callback = new BaseFragmentDialog.Callback() {
                @Override
                public void confirm() {
                    CommonUtils.sendFileToWps(activity, new File(filePath));
                }

                @Override
                public void cancel() {
                }
            };
        }
        CommonUtils.showWpsDialog(activity, "该文件需要用WPS打开，是否打开？", callback);
    }
}
