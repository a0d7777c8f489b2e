/*
 * Hosts the help center reached through the "/app/helperCenter" route. A ViewPager gets one page
 * per manual fragment, and the TabLayout builds its tabs from that pager's adapter. Tab titles and
 * fragments are matched by index, so getFragments and mTabTitles must list them in the same order.
 */
package com.torvevel.lyprint.ui.mine;

import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.facade.annotation.Route;
import com.core.base.BaseFragmentPagerAdapter;
import com.core.base.CoreActivity;
import com.google.android.material.tabs.TabLayout;
import com.torvevel.lyprint.R;

import java.util.ArrayList;
import java.util.List;

@Route(path = "/app/helperCenter")
public class HelperCenterActivity extends CoreActivity {

    private TabLayout tapLayout;
    private ViewPager viewPager;


    private ImageView imgBack;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_helper_center;
    }

    /**
     * Index 0 titles the first fragment in getFragments and index 1 the second, so both arrays
     * must stay the same length.
     */
    private String[] mTabTitles = {"软件使用说明", "打印机使用说明"};


    @Override
    protected void initView() {
        viewPager = findViewById(R.id.viewPager);
        tapLayout = findViewById(R.id.tab_layout);

        imgBack = findViewById(R.id.im_switching_device);

        viewPager.setAdapter(new BaseFragmentPagerAdapter(getSupportFragmentManager(), getFragments(), mTabTitles));
        tapLayout.setupWithViewPager(viewPager);
        // The back icon behaves like the system back key.
        imgBack.setOnClickListener(v->{
            onBackPressed();
        });
    }


    private List<Fragment> getFragments() {
        List<Fragment> fragmentList = new ArrayList<>(2);
        // 软件使用说明
        fragmentList.add(AppUserManualFragment.newInstance());
        // 打印机使用说明
        fragmentList.add(PrinterUserManualFragment.newInstance());
        return fragmentList;
    }

}
