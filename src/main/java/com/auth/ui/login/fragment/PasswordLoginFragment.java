/*
 * Runs the mobile-and-password login screen: it checks the typed number and password, enables the
 * login button only when both are usable, toggles password visibility, opens the agreement and
 * privacy pages, and hands the login to the hosting LoginActivity. The phone number moves between
 * fragment and activity in both directions: every edit pushes it through setMobile, and becoming
 * visible reads the activity's value back with getMobile. Clicks reach onClick once setListener
 * binds them. Login goes ahead only after the empty-field checks and the agreement checkbox pass.
 */
package com.auth.ui.login.fragment;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.auth.R;
import com.auth.ui.login.LoginActivity;
import com.blankj.utilcode.util.RegexUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.core.base.CoreFragment;
import com.core.rxjava.RxViewHelper;
import com.core.util.CoreUtil;
import com.router.Router;

public class PasswordLoginFragment extends CoreFragment implements View.OnClickListener {

    private EditText editMobile;
    private EditText editPassword;
    private Button btnLogin;
    private ImageButton btnShowPassword;
    private TextView btnForgetPassword;
    private TextView text_user_agreement;
    private TextView text_privacy_policy;
    private CheckBox checkBox;
    private View layout_check;

    /**
     * True selects the masked password input type; the first tap on the eye button passes false
     * and switches to the visible-password variation.
     */
    private boolean isShowPassword = true;

    public static PasswordLoginFragment newInstance() {
        return new PasswordLoginFragment();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_password_login;
    }

    @Override
    public void onUserVisible() {
        super.onUserVisible();
        // Setting the text fires textWatcher, which re-runs setButtonEnabled and writes the same
        // number back to the activity; the selection then puts the cursor after the last
        // character.
        if (getActivity() instanceof LoginActivity) {
            String mobile = ((LoginActivity) getActivity()).getMobile();
            editMobile.setText(mobile);
            editMobile.setSelection(editMobile.getText().toString().length());
        }
    }

    @Override
    protected void initView() {
        editMobile = findViewById(R.id.edit_mobile);
        editPassword = findViewById(R.id.edit_password);
        btnLogin = findViewById(R.id.btn_login);
        btnShowPassword = findViewById(R.id.btn_show_password);
        btnForgetPassword = findViewById(R.id.btn_forget_password);

        text_user_agreement = findViewById(R.id.text_user_agreement);
        text_privacy_policy = findViewById(R.id.text_privacy_policy);
        checkBox = findViewById(R.id.checkbox);
        layout_check = findViewById(R.id.layout_check);

    }

    @Override
    protected void setListener() {
        // The click bindings are registered through addDisposables with the fragment's other
        // subscriptions; each view listed here needs a matching branch in onClick.
        addDisposables(RxViewHelper.setRxViewClicks(this, btnForgetPassword, btnLogin, text_user_agreement, text_privacy_policy, btnShowPassword,layout_check));

        editMobile.addTextChangedListener(textWatcher);
        editPassword.addTextChangedListener(textWatcher);
    }

    /**
     * Shared by both fields, so an edit to either one recomputes the login button state.
     */
    private TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            setButtonEnabled();
        }
    };

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_login) {
            login();
        } else if (R.id.btn_forget_password == id) {
            Router.navigation("/auth/resetpassword");
        } else if (id == R.id.text_user_agreement) {
            // Both agreement links open the same web route, differing only in the title and URL
            // string resources passed.
            Router.build("/app/commonweb").withBoolean("showTitle", true).withString("title", getResources().getString(R.string.user_agreement)).withString("url", getResources().getString(R.string.user_agreement_url)).navigation();
        } else if (id == R.id.text_privacy_policy) {
            Router.build("/app/commonweb").withBoolean("showTitle", true).withString("title", getResources().getString(R.string.privacy_policy)).withString("url", getResources().getString(R.string.privacy_policy_url)).navigation();
        } else if (id == R.id.btn_show_password) {
            showPassword(!isShowPassword);
        } else if (id == R.id.layout_check) {
            // The whole row toggles the checkbox, so a tap beside the box also accepts or
            // withdraws the agreement.
            checkBox.setChecked(!checkBox.isChecked());
        }
    }

    /**
     * 显示或隐藏密码
     */
    private void showPassword(boolean isShow) {
        isShowPassword = isShow;
        if (isShowPassword) {
            editPassword.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            btnShowPassword.setImageResource(R.mipmap.denglu_ic_bukanmima);
        } else {
            editPassword.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD | InputType.TYPE_CLASS_TEXT);
            btnShowPassword.setImageResource(R.mipmap.denglu_ic_chakanmima);
        }
        // Puts the cursor back after the last character once the input type has been switched.
        editPassword.setSelection(editPassword.getText().toString().length());
    }

    private void login() {
        // Empty fields are reported first, then the unchecked agreement; only the trimmed password
        // is passed on, since the activity receives the mobile through setMobile on each edit.
        if (!checkNull()) return;
        if (!checkBox.isChecked()) {
            ToastUtils.showShort("请先阅读《用户协议》和《隐私政策》");
            return;
        }
        if (getActivity() instanceof LoginActivity) {
            ((LoginActivity) getActivity()).passwordLogin(editPassword.getText().toString().trim());
        }
    }

    /**
     * Returns false at the first empty field after trimming, with one toast for it; a password of
     * only spaces enables the button, because setButtonEnabled does not trim, but is rejected
     * here.
     */
    private boolean checkNull() {
        if (StringUtils.isEmpty(editMobile.getText().toString().trim())) {
            ToastUtils.showShort(R.string.modile_tip);
            return false;
        }

        if (StringUtils.isEmpty(editPassword.getText().toString().trim())) {
            ToastUtils.showShort(R.string.password_tip);
            return false;
        }
        return true;
    }

    private void setButtonEnabled() {
        String mobile = editMobile.getText().toString();
        String password = editPassword.getText().toString();
        if (getActivity() instanceof LoginActivity) {
            ((LoginActivity) getActivity()).setMobile(mobile);
        }
        // Login enables only for a number matching the simple mobile pattern plus a non-empty
        // password; the elevation follows the number alone, so a matching number with no password
        // gives a disabled button at 4dp.
        boolean isPhone = RegexUtils.isMobileSimple(mobile);
        boolean isPassword = !StringUtils.isEmpty(password);
        btnLogin.setEnabled(isPhone && isPassword);
        CoreUtil.setElevationDp(btnLogin, isPhone ? 4f : 0f);
    }

}
