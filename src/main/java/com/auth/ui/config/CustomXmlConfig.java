/*
 * Sets up the UMVerify one-key login page on the helper and context held by the BaseUIConfig
 * superclass. It first clears any earlier custom registrations, then registers a full-screen
 * portrait layout whose switch button closes the SDK page. After that it applies a UI config that
 * hides the navigation bar, logo, slogan and switch-account entry, shows two app privacy links
 * with an unchecked checkbox, and styles the number and login button. LoginActivity calls
 * configAuthPage before getLoginToken.
 */
package com.auth.ui.config;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;

import com.auth.R;
import com.umeng.umverify.UMVerifyHelper;
import com.umeng.umverify.view.UMAbstractPnsViewDelegate;
import com.umeng.umverify.view.UMAuthRegisterXmlConfig;
import com.umeng.umverify.view.UMAuthUIConfig;

public class CustomXmlConfig extends BaseUIConfig {


    /**
     * Keeps no state of its own; mContext and mAuthHelper used below are inherited from
     * BaseUIConfig, which receives both arguments.
     */
    public CustomXmlConfig(Activity context, UMVerifyHelper umVerifyHelper) {
        super(context, umVerifyHelper);
    }

    @Override
    public void configAuthPage() {

        // Earlier XML and view registrations are removed first, so calling configAuthPage again
        // replaces the custom layout instead of adding a second one.
        mAuthHelper.removeAuthRegisterXmlConfig();
        mAuthHelper.removeAuthRegisterViewConfig();
        // Layout custom_full_port is inflated by the SDK, and the delegate's onViewCreated is
        // where its child views can be wired.
        mAuthHelper.addAuthRegisterXmlConfig(new UMAuthRegisterXmlConfig.Builder()
                .setLayout(R.layout.custom_full_port, new UMAbstractPnsViewDelegate() {
                    @Override
                    public void onViewCreated(View view) {
                        // The delegate's findViewById searches the inflated custom layout, so
                        // tv_switch must exist in custom_full_port or this line throws a
                        // NullPointerException.
                        findViewById(R.id.tv_switch).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // 当前页面销毁
                                mAuthHelper.quitLoginPage();
                            }
                        });
                    }
                })
                .build());
        // Both agreement names are wrapped in 《》, matching the vendor privacy prefix and suffix
        // set further down. setPrivacyState(false) with a visible checkbox starts the agreement
        // unchecked. The orientation is chosen by exact API level: on SDK_INT 26 (O) it is
        // SCREEN_ORIENTATION_BEHIND, and on 25 or 28 it is SENSOR_PORTRAIT.
        mAuthHelper.setAuthUIConfig(new UMAuthUIConfig.Builder()
                .setAppPrivacyOne("《" + mContext.getResources().getString(R.string.user_agreement) + "》", mContext.getResources().getString(R.string.user_agreement_url))
                .setAppPrivacyTwo("《" + mContext.getResources().getString(R.string.privacy_policy) + "》", mContext.getResources().getString(R.string.privacy_policy_url))
                .setAppPrivacyColor(Color.parseColor("#AAAAAA"), mContext.getResources().getColor(R.color.colorPrimary))
                .setNavHidden(true)
                .setLogoHidden(true)
                .setProtocolGravity(Gravity.LEFT)
                .setLogBtnText(mContext.getResources().getString(R.string.one_key_login))
                .setSloganHidden(true)
                .setLogBtnToastHidden(false)
                .setSwitchAccHidden(true)
                .setPrivacyState(false)
                .setCheckboxHidden(false)
                .setLightColor(true)
                .setLogBtnBackgroundPath("login_btn_bg")
                .setWebNavTextSize(20)
                .setNumberSize(20)
                .setNumberColor(Color.BLACK)
                .setAuthPageActIn("in_activity", "out_activity")
                .setAuthPageActOut("in_activity", "out_activity")
                .setVendorPrivacyPrefix("《")
                .setVendorPrivacySuffix("》")
                .setPageBackgroundPath("page_background_color")
                .setLogoImgPath("mytel_app_launcher")
                .setLogBtnBackgroundPath("login_btn_bg")
                .setScreenOrientation(Build.VERSION.SDK_INT == Build.VERSION_CODES.O ? ActivityInfo.SCREEN_ORIENTATION_BEHIND : ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT)
                .create());


    }
}
