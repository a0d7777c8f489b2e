/*
 * Study tab screen. Four entry tiles each open a bundled HTML page through the /app/commonweb
 * route with a title, and three language buttons store a language choice before returning to the
 * main screen. All eight clickable views are wired in setListener to the single onClick, which
 * dispatches on the view id.
 */
package com.torvevel.lyprint.ui.study;

import android.view.View;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.core.base.CoreApplication;
import com.core.base.CoreFragment;
import com.core.rxjava.RxViewHelper;
import com.core.util.CoreActivityManager;
import com.core.util.LanguageUtil;
import com.torvevel.lyprint.R;
import com.router.Router;

public class StudyFragment extends CoreFragment implements View.OnClickListener{

    private View mLayoutTestPaper, mLayoutWordPractice, mLayoutOralCalculation, mLayoutTemplate;
    private View btn_system, btn_cn, btn_en,btn_debugger;

    /**
     * Plain factory with no arguments; the fragment reads no arguments bundle.
     */
    public static StudyFragment newInstance() {
        return new StudyFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_study;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onUserVisible() {
        super.onUserVisible();

    }

    @Override
    public void initView() {
        super.initView();
        mLayoutTestPaper = findViewById(R.id.layout_test_paper);
        mLayoutWordPractice = findViewById(R.id.layout_word_practice);
        mLayoutOralCalculation = findViewById(R.id.layout_oral_calculation);
        mLayoutTemplate = findViewById(R.id.layout_template);

        btn_system = findViewById(R.id.btn_system);
        btn_cn = findViewById(R.id.btn_cn);
        btn_en = findViewById(R.id.btn_en);
        btn_debugger=findViewById(R.id.btn_debugger);
        // The debug entry is shown only in a debuggable build, not in a normal one.
        btn_debugger.setVisibility(AppUtils.isAppDebug() ? View.VISIBLE : View.GONE);
    }


    @Override
    protected void setListener() {
        super.setListener();
        // All eight views share this fragment as their click handler, so onClick has to tell them
        // apart by id; a view added to the layout but not listed here gets no clicks.
        RxViewHelper.setRxViewClicks(this, mLayoutTestPaper, mLayoutWordPractice, mLayoutOralCalculation, mLayoutTemplate,
                btn_system, btn_cn, btn_en,btn_debugger);
    }

    @Override
    public void onClick(View v) {
        int id=v.getId();
        // btn_system stores 0, btn_cn 1 and btn_en 2 through LanguageUtil. Each branch then calls
        // finishActivity on the activity manager and navigates to /app/main, so the main screen is
        // opened only after the setting is stored.
        if(id==R.id.btn_system){

            LanguageUtil.getInstance(getActivity()).setLanguage(0);
            CoreActivityManager.getInstance().finishActivity();
            Router.navigation("/app/main");
        }else if(id==R.id.btn_cn){

            LanguageUtil.getInstance(getActivity()).setLanguage(1);
            CoreActivityManager.getInstance().finishActivity();
            Router.navigation("/app/main");

        }else if(id==R.id.btn_en){
            LanguageUtil.getInstance(getActivity()).setLanguage(2);
            CoreActivityManager.getInstance().finishActivity();
            Router.navigation("/app/main");
        }
        else if (id==R.id.layout_test_paper) {
            // Every tile opens the same /app/commonweb route, and only the hash route inside the
            // bundled index.html and the title string differ. Adding a tile therefore means adding
            // an id branch with its own url and title pair.
            Router.build("/app/commonweb")
                    .withString("url", "file:///android_asset/index.html#pages/study/pages/test-paper-list/index")
                    .withString("title", "真题试卷").navigation();

        } else if (id==R.id.layout_word_practice) {
            Router.build("/app/commonweb")
                    .withString("url", "file:///android_asset/index.html#pages/study/pages/word-practice/index")
                    .withString("title", "单词练习").navigation();

        } else if (id==R.id.btn_debugger) {
            // Debuggable builds only (see initView): sets a fixed token, then opens an external
            // http page. No title is passed for this one.
            CoreApplication.setToken("112233");
            Router.build("/app/commonweb")
                    .withString("url", "http://debugx5.qq.com").navigation();
        }  else if (id==R.id.layout_template) {
            Router.build("/app/commonweb")
                    .withString("url", "file:///android_asset/index.html#pages/study/pages/template/index")
                    .withString("title", "模板广场").navigation();
        }  else if (id==R.id.layout_oral_calculation) {
            Router.build("/app/commonweb")
                    .withString("url", "file:///android_asset/index.html#pages/study/pages/oral-calculation/index")
                    .withString("title", "口算练习").navigation();
        }else{
            // Reached only for a clicked view whose id matches none of the branches above; it
            // shows a short toast and navigates nowhere.
            ToastUtils.showShort("點擊了切換語言");
        }
    }
}
