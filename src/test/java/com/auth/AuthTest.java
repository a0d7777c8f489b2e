/*
 * Robolectric tests for the account screens. They drive real activities and fragments by typing
 * into fields and clicking, then check toasts, started intents and stored session data. The main
 * looper is paused, so helpers advance virtual time with idle before reading results. Tests that
 * reach the network start a local BackendServer through TestServer and wait on its state with
 * TestServer.idleUntil. They then read SMS codes, captchas and user records straight from that
 * server.
 */
package com.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.auth.ui.account.AccountInfoActivity;
import com.auth.ui.login.LoginActivity;
import com.torvevel.lyprint.ui.MainActivity;
import com.torvevel.lyprint.ui.WebviewActivity;
import com.auth.ui.login.fragment.PasswordLoginFragment;
import com.auth.ui.login.fragment.QuickLoginFragment;
import com.auth.ui.mobile.BindMobileActivity;
import com.auth.ui.mobile.UpdateMobileActivity;
import com.auth.ui.mobile.VerifyMobileActivity;
import com.auth.ui.password.ResetPasswordActivity;
import com.auth.ui.password.UpdatePasswordActivity;
import com.auth.ui.picverification.PicVerificationActivity;
import com.core.CoreConstants;
import com.core.base.CoreApplication;
import com.core.util.CoreJsonUtil;
import com.flyco.tablayout.CommonTabLayout;
import com.tellenex.bean.AccountInfoBean;
import com.tellenex.bean.ThirdPartUserInfo;
import com.tellenex.bean.UserBean;
import com.torvevel.lyprint.TestServer;
import com.torvevel.lyprint.server.BackendServer;

import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Account screens: login, SMS and picture codes, passwords, mobile binding.
 */
@RunWith(RobolectricTestRunner.class)
public class AuthTest {

    /**
     * Advances the paused main looper by virtual time, running every task posted with a delay
     * inside that window.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Idles 10 ms first so that a toast posted by a click has been shown; returns null when no
     * toast exists.
     */
    private static String toast() {
        idle(10);
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        View view = toast.getView();
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        // A custom toast layout that is not a TextView is expected to hold the standard message
        // view.
        if (view != null) return ((TextView) view.findViewById(android.R.id.message)).getText().toString();
        return ShadowToast.getTextOfLatestToast();
    }

    private static String string(int id) {
        return RuntimeEnvironment.getApplication().getString(id);
    }

    /**
     * Pops the next started intent, so each intent is returned once; returns null when nothing was
     * started.
     */
    private static Intent nextStarted() {
        idle(10);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /**
     * The one-element array lets the lambda store the popped intent, since a local variable
     * captured by a lambda must be effectively final.
     */
    private static Intent awaitStarted() {
        Intent[] next = new Intent[1];
        TestServer.idleUntil(() -> (next[0] = nextStarted()) != null);
        return next[0];
    }

    /**
     * Uses setText, so TextWatchers on the field fire just as they would for typed input.
     */
    private static void type(View root, int id, String text) {
        ((TextView) root.findViewById(id)).setText(text);
    }

    /** 手指只能点到可用的控件 */
    private static void click(View root, int id) {
        // performClick calls the listener even on a disabled view, so this check stands in for a
        // real tap. performClick returns true only when a click listener is set.
        assertTrue(root.findViewById(id).isEnabled());
        assertTrue(root.findViewById(id).performClick());
        idle(10);
    }

    /**
     * setup runs create, start, resume and visible; the 100 ms idle lets the work the screen posts
     * during setup finish.
     */
    private static LoginActivity login() {
        LoginActivity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle(100);
        return activity;
    }

    /**
     * Returns the view of the first fragment of that class. It throws with the class name if the
     * ViewPager has not attached such a fragment.
     */
    private static View tab(FragmentActivity activity, Class<? extends Fragment> cls) {
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (cls.isInstance(fragment)) return fragment.getView();
        }
        throw new AssertionError(cls.getSimpleName());
    }

    /**
     * A null extras argument starts the screen with no extras; otherwise every extra is copied
     * onto the launch intent.
     */
    private static <T extends Activity> T start(Class<T> cls, Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        if (extras != null) intent.putExtras(extras);
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle(10);
        return activity;
    }

    // the one-key environment is unavailable, so the page closes and the two tabs stay
    @Test
    public void oneKeyLoginFallsBackToTheTabs() {
        // The controller is kept so the test can pause and resume the same instance later.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        idle(100);
        LoginActivity activity = controller.get();
        assertFalse(activity.isFinishing());
        // The tab strip and the pager adapter must agree, with one page per tab.
        assertEquals(2, ((CommonTabLayout) activity.findViewById(R.id.register_login_tabs)).getTabCount());
        assertEquals(2, ((ViewPager) activity.findViewById(R.id.viewpager)).getAdapter().getCount());
        // the released page config still takes onResume
        controller.pause().resume();
        // Resuming must not start any other screen.
        assertNull(nextStarted());
    }

    // 登录 needs a mobile and a password; the agreement toast comes before any request
    @Test
    public void passwordLoginChecksFieldsAndAgreement() {
        View tab = tab(login(), PasswordLoginFragment.class);
        // The login button stays disabled while only the mobile is filled.
        assertFalse(tab.findViewById(R.id.btn_login).isEnabled());
        type(tab, R.id.edit_mobile, "13800138000");
        assertFalse(tab.findViewById(R.id.btn_login).isEnabled());
        type(tab, R.id.edit_password, "secret1");
        // layout_check is not tapped here, so the agreement toast is expected; the later login
        // tests tap it first.
        click(tab, R.id.btn_login);
        assertEquals("请先阅读《用户协议》和《隐私政策》", toast());
    }

    // WeChat is not installed, so the button does nothing
    @Test
    public void wechatLoginWithoutWechatDoesNothing() {
        LoginActivity activity = login();
        // The decor view is searched because the WeChat button sits outside both tab fragments.
        click(activity.getWindow().getDecorView(), R.id.view_wx_login);
        assertNull(nextStarted());
        // ShadowToast returns null here, so the tap showed no toast at all.
        assertNull(ShadowToast.getLatestToast());
        assertFalse(activity.isFinishing());
    }

    // the agreement links open /app/commonweb with their titles and URLs
    @Test
    public void agreementLinksOpenCommonWeb() {
        LoginActivity activity = login();
        // The agreement link is taken from the quick tab and the privacy link from the password
        // tab, so both tabs are checked.
        click(tab(activity, QuickLoginFragment.class), R.id.text_user_agreement);
        Intent agreement = nextStarted();
        assertEquals(WebviewActivity.class.getName(), agreement.getComponent().getClassName());
        assertTrue(agreement.getBooleanExtra("showTitle", false));
        assertEquals("用户协议", agreement.getStringExtra("title"));
        assertEquals(string(R.string.user_agreement_url), agreement.getStringExtra("url"));
        click(tab(activity, PasswordLoginFragment.class), R.id.text_privacy_policy);
        assertEquals(string(R.string.privacy_policy_url), nextStarted().getStringExtra("url"));
    }

    // Router reaches the auth group: 忘记密码 starts /auth/resetpassword
    @Test
    public void routerStartsAuthActivity() {
        // The click itself asserts the button is enabled, which needs no typed input.
        click(tab(login(), PasswordLoginFragment.class), R.id.btn_forget_password);
        assertEquals(ResetPasswordActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    // length, empty confirm and mismatch are checked before the request
    @Test
    public void resetPasswordChecksLengthAndMatch() {
        View root = start(ResetPasswordActivity.class, null).getWindow().getDecorView();
        type(root, R.id.edit_mobile, "13800138000");
        type(root, R.id.edit_code, "1234");
        type(root, R.id.edit_password, "12345");
        // The button is enabled with the confirm field still empty, so the length and match checks
        // happen in the click handler.
        assertTrue(root.findViewById(R.id.btn_ok).isEnabled());
        // "12345" has 5 characters, and the 17-character value below also fails; 6 characters
        // passes the length check.
        click(root, R.id.btn_ok);
        assertEquals(string(R.string.password_format_tip), toast());
        type(root, R.id.edit_password, "12345678901234567");
        click(root, R.id.btn_ok);
        assertEquals(string(R.string.password_format_tip), toast());
        type(root, R.id.edit_password, "123456");
        click(root, R.id.btn_ok);
        // With a valid length the next check is the empty confirm field, then the mismatch 123456
        // versus 123457.
        assertEquals(string(R.string.please_confirm_pwd), toast());
        type(root, R.id.edit_confirm_password, "123457");
        click(root, R.id.btn_ok);
        assertEquals(string(R.string.password_no_eq), toast());
    }

    // OK can be tapped only while a picture code is typed
    @Test
    public void picVerificationNeedsTheCode() {
        // Both extras are the ones the code request in smsCodeCountdownThenPictureCode passes to
        // this screen.
        Intent extras = new Intent().putExtra("mobile", "13800138000").putExtra("from", 0);
        PicVerificationActivity activity = start(PicVerificationActivity.class, extras);
        View root = activity.getWindow().getDecorView();
        assertFalse(root.findViewById(R.id.btn_ok).isEnabled());
        type(root, R.id.edit_img_code, "ab12");
        assertTrue(root.findViewById(R.id.btn_ok).isEnabled());
        // Clearing the field disables the button again, so enabling follows the text and is not a
        // one-way switch.
        type(root, R.id.edit_img_code, "");
        assertFalse(root.findViewById(R.id.btn_ok).isEnabled());
    }

    // the stored bindings fill the account page, whose rows open the mobile and password screens
    @Test
    public void accountPageShowsBindings() {
        // Only userId and codeId are set; the account page reads the ID from codeId.
        UserBean user = CoreJsonUtil.toObject("{\"userId\":\"u1\",\"codeId\":\"100001\"}", UserBean.class);
        CoreApplication.setUser(user);
        // Bindings are read from the stored ACCOUNT_INFO JSON: a mobile entry with isSetupPwd 1
        // and a WeChat entry.
        CoreApplication.spPut("ACCOUNT_INFO", "[{\"loginway\":\"bymobile\",\"account\":\"13800138000\",\"name\":\"13800138000\",\"isSetupPwd\":1},"
                + "{\"loginway\":\"byweixin\",\"account\":\"o1_sadais_wx\",\"name\":\"微信昵称\"}]");
        AccountInfoActivity activity = start(AccountInfoActivity.class, new Intent().putExtra("idName", "打印机ID"));
        View root = activity.getWindow().getDecorView();
        assertEquals("打印机ID", ((TextView) root.findViewById(R.id.text_id_name)).getText().toString());
        assertEquals("100001", ((TextView) root.findViewById(R.id.text_code_id)).getText().toString());
        assertEquals("13800138000", ((TextView) root.findViewById(R.id.text_mobile)).getText().toString());
        // isSetupPwd 1 on the mobile entry is what makes the password row show 修改.
        assertEquals("修改", ((TextView) root.findViewById(R.id.btn_set_password)).getText().toString());
        assertEquals("微信昵称", ((TextView) root.findViewById(R.id.text_wx_name)).getText().toString());
        // No entry has the Weibo or QQ login way, so both rows fall back to 未绑定.
        assertEquals("未绑定", ((TextView) root.findViewById(R.id.text_weibo_name)).getText().toString());
        assertEquals("未绑定", ((TextView) root.findViewById(R.id.text_qq_name)).getText().toString());
        // Both rows pass on the mobile taken from the bindings, not from the user object.
        click(root, R.id.btn_update_mobile);
        Intent verify = nextStarted();
        assertEquals(VerifyMobileActivity.class.getName(), verify.getComponent().getClassName());
        assertEquals("13800138000", verify.getStringExtra("mobile"));
        click(root, R.id.btn_set_password);
        Intent password = nextStarted();
        assertEquals(UpdatePasswordActivity.class.getName(), password.getComponent().getClassName());
        assertEquals("13800138000", password.getStringExtra("mobile"));
    }

    // the code request starts the 60 s countdown; past the limit, ret 15 opens the picture-code screen
    @Test
    public void smsCodeCountdownThenPictureCode() throws Exception {
        // Each of the three rounds checks the full countdown: 59s at once, then 发送 again after 60
        // s of virtual time.
        BackendServer server = TestServer.start();
        View tab = tab(login(), QuickLoginFragment.class);
        TextView send = tab.findViewById(R.id.btn_code);
        type(tab, R.id.edit_mobile, "13700000006");
        for (int i = 0; i < 3; i++) {
            assertTrue(send.isEnabled());
            // The previous code is kept so the wait below needs a new one; after the first round
            // an earlier code is already stored.
            String before = server.smsCode("13700000006");
            click(tab, R.id.btn_code);
            assertEquals("59s", send.getText().toString());
            assertFalse(send.isEnabled());
            TestServer.idleUntil(() -> server.smsCode("13700000006") != null && !server.smsCode("13700000006").equals(before));
            // Idles 60 s of virtual time, so the whole countdown runs without real waiting.
            idle(60_000);
            assertEquals("发送", send.getText().toString());
        }
        // The fourth request goes past the limit, and the picture-code screen is opened instead of
        // a new countdown.
        click(tab, R.id.btn_code);
        // The intent is peeked so it is not consumed; nextStarted pops it on the following line.
        TestServer.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent pic = nextStarted();
        assertEquals(PicVerificationActivity.class.getName(), pic.getComponent().getClassName());
        assertEquals("13700000006", pic.getStringExtra("mobile"));
        // The default of -1 proves the from extra was actually set to 0 and not simply missing.
        assertEquals(0, pic.getIntExtra("from", -1));
        assertEquals("短信发送过于频繁，请输入图片验证码", toast());
    }

    // an SMS-code login stores the session and goes to /app/main
    @Test
    public void smsCodeLoginStoresSession() throws Exception {
        BackendServer server = TestServer.start();
        LoginActivity activity = login();
        View tab = tab(activity, QuickLoginFragment.class);
        type(tab, R.id.edit_mobile, "13700000004");
        click(tab, R.id.btn_code);
        // The code is read back from the server, so the test never needs a real SMS.
        TestServer.idleUntil(() -> server.smsCode("13700000004") != null);
        type(tab, R.id.edit_code, server.smsCode("13700000004"));
        // Ticks the agreement; without it the click would only show the agreement toast.
        click(tab, R.id.layout_check);
        click(tab, R.id.btn_login);
        assertLoggedIn(server, activity, "13700000004");
    }

    /**
     * Shared checks for a finished login: MainActivity is started, the login screen finishes, and
     * tokens, codeId and the login way are stored. The server record reached through the current
     * user ID has this phone.
     */
    private static void assertLoggedIn(BackendServer server, Activity activity, String phone) {
        assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // The server's user map is keyed by the same ID the app stored as its current user.
        BackendServer.User user = server.users.get(CoreApplication.getCurrentUserId());
        assertEquals(phone, user.phone);
        assertFalse(CoreApplication.getToken().isEmpty());
        assertFalse(CoreApplication.sp().getString(CoreConstants.SPKEY.REFRESH_TOKEN).isEmpty());
        assertEquals(user.codeId, CoreApplication.getCurrentUser().getCodeId());
        assertEquals(CoreConstants.LOGINWAY.MOBILE, CoreApplication.sp().getString(CoreConstants.SPKEY.LOGINWAY));
        // The first stored account entry is the mobile one after a mobile login.
        assertEquals(phone, accounts().get(0).getAccount());
    }

    /**
     * Parses the ACCOUNT_INFO JSON kept in shared preferences, as the app stores it.
     */
    private static List<AccountInfoBean> accounts() {
        return CoreJsonUtil.toList(CoreApplication.sp().getString("ACCOUNT_INFO"), AccountInfoBean.class);
    }

    // a password login with the stored password
    @Test
    public void passwordLoginStoresSession() throws Exception {
        BackendServer server = TestServer.start();
        // Creates the account on the server so that a password can be attached to its record.
        TestServer.login("13700000005");
        server.users.get(CoreApplication.getCurrentUserId()).password = "secret1";
        // Blanks the token, so assertLoggedIn's non-empty token check proves the password login
        // stored a new one.
        CoreApplication.setToken("");
        LoginActivity activity = login();
        View tab = tab(activity, PasswordLoginFragment.class);
        type(tab, R.id.edit_mobile, "13700000005");
        type(tab, R.id.edit_password, "secret1");
        click(tab, R.id.layout_check);
        click(tab, R.id.btn_login);
        assertLoggedIn(server, activity, "13700000005");
    }

    // the picture code sends the SMS code and closes the screen
    @Test
    public void picVerificationSendsSmsCode() throws Exception {
        BackendServer server = TestServer.start();
        // Reads the server's private captcha map, keyed by mobile, to learn which code the screen
        // was shown.
        Map<String, String> captchas = ReflectionHelpers.getField(server, "captchas");
        Intent extras = new Intent().putExtra("mobile", "13700000007").putExtra("from", 0);
        PicVerificationActivity activity = start(PicVerificationActivity.class, extras);
        // Waits until the screen has asked for a captcha for this mobile, so the map entry exists
        // before it is typed.
        TestServer.idleUntil(() -> captchas.containsKey("13700000007"));
        View root = activity.getWindow().getDecorView();
        type(root, R.id.edit_img_code, captchas.get("13700000007"));
        click(root, R.id.btn_ok);
        // The screen closes by itself after a successful send; the toast is read only after that.
        TestServer.idleUntil(activity::isFinishing);
        assertEquals("已发送验证码", toast());
        assertNotNull(server.smsCode("13700000007"));
    }

    // a reset with the SMS code sets the password on the server
    @Test
    public void resetPasswordSetsThePassword() throws Exception {
        BackendServer server = TestServer.start();
        // Logging in first means CoreApplication.getCurrentUserId points at the account whose
        // password is checked.
        TestServer.login("13700000008");
        ResetPasswordActivity activity = start(ResetPasswordActivity.class, null);
        View root = activity.getWindow().getDecorView();
        type(root, R.id.edit_mobile, "13700000008");
        click(root, R.id.btn_code);
        TestServer.idleUntil(() -> server.smsCode("13700000008") != null);
        type(root, R.id.edit_code, server.smsCode("13700000008"));
        type(root, R.id.edit_password, "newpass1");
        type(root, R.id.edit_confirm_password, "newpass1");
        click(root, R.id.btn_ok);
        TestServer.idleUntil(activity::isFinishing);
        assertEquals(string(R.string.set_success), toast());
        assertEquals("newpass1", server.users.get(CoreApplication.getCurrentUserId()).password);
    }

    // binding a phone to a WeChat profile logs in and goes to /app/main
    @Test
    public void bindMobileForThirdPartProfile() throws Exception {
        BackendServer server = TestServer.start();
        Map<String, String> profile = new HashMap<>();
        profile.put("uid", "wxunion10");
        profile.put("openid", "wxopen10");
        profile.put("name", "微信用户");
        profile.put("access_token", "wxtoken");
        // The WeChat profile is built from the same keys a login SDK profile map carries, then
        // handed to the screen as JSON.
        ThirdPartUserInfo info = new ThirdPartUserInfo(profile);
        info.setLoginway("byweixin");
        BindMobileActivity activity = start(BindMobileActivity.class, new Intent().putExtra("thirdPartUserInfo", CoreJsonUtil.toString(info)));
        View root = activity.getWindow().getDecorView();
        type(root, R.id.edit_mobile, "13700000010");
        click(root, R.id.btn_code);
        TestServer.idleUntil(() -> server.smsCode("13700000010") != null);
        type(root, R.id.edit_code, server.smsCode("13700000010"));
        click(root, R.id.btn_ok);
        assertEquals(MainActivity.class.getName(), awaitStarted().getComponent().getClassName());
        BackendServer.User user = server.users.get(CoreApplication.getCurrentUserId());
        assertEquals("13700000010", user.phone);
        // The bound account is the openid plus a suffix: wxopen10 becomes wxopen10_sadais_wx,
        // matching the WeChat entry in accountPageShowsBindings.
        assertEquals("wxopen10_sadais_wx", user.thirdParty.get(0).get("account").getAsString());
        assertEquals("byweixin", CoreApplication.sp().getString(CoreConstants.SPKEY.LOGINWAY));
        // Index 1 because the mobile entry comes first and the third-party entry second.
        assertEquals("微信用户", accounts().get(1).getName());
    }

    // verify the current number, then bind the new one
    @Test
    public void changeMobileInTwoSteps() throws Exception {
        BackendServer server = TestServer.start();
        TestServer.login("13700000012");
        // Step one sends the code to the current number, which comes in through the mobile extra.
        VerifyMobileActivity verify = start(VerifyMobileActivity.class, new Intent().putExtra("mobile", "13700000012"));
        View root = verify.getWindow().getDecorView();
        click(root, R.id.btn_code);
        TestServer.idleUntil(() -> server.smsCode("13700000012") != null);
        type(root, R.id.edit_code, server.smsCode("13700000012"));
        click(root, R.id.btn_ok);
        TestServer.idleUntil(verify::isFinishing);
        assertEquals(UpdateMobileActivity.class.getName(), nextStarted().getComponent().getClassName());

        // Robolectric does not launch the started intent, so the test opens step two itself.
        UpdateMobileActivity update = start(UpdateMobileActivity.class, null);
        root = update.getWindow().getDecorView();
        type(root, R.id.edit_mobile, "13700000112");
        click(root, R.id.btn_code);
        TestServer.idleUntil(() -> server.smsCode("13700000112") != null);
        type(root, R.id.edit_code, server.smsCode("13700000112"));
        click(root, R.id.btn_ok);
        TestServer.idleUntil(update::isFinishing);
        assertEquals("13700000112", server.users.get(CoreApplication.getCurrentUserId()).phone);
        // The stored mobile entry is rewritten too, not just the server record.
        assertEquals("13700000112", accounts().get(0).getAccount());
    }

    // set a password with the SMS code; the stored mobile entry is marked
    @Test
    public void setPasswordMarksTheAccount() throws Exception {
        BackendServer server = TestServer.start();
        TestServer.login("13700000013");
        UpdatePasswordActivity activity = start(UpdatePasswordActivity.class, new Intent().putExtra("mobile", "13700000013"));
        View root = activity.getWindow().getDecorView();
        // The number is masked to its first 3 and last 4 digits: 13700000013 shows as 137****0013.
        assertEquals("当前绑定手机号：137****0013", ((TextView) root.findViewById(R.id.text_current_mobile)).getText().toString());
        click(root, R.id.btn_code);
        TestServer.idleUntil(() -> server.smsCode("13700000013") != null);
        type(root, R.id.edit_code, server.smsCode("13700000013"));
        type(root, R.id.edit_password, "mypass1");
        type(root, R.id.edit_confirm_password, "mypass2");
        click(root, R.id.btn_ok);
        // A mismatch is refused before any request, so the server password is still unset at this
        // point.
        assertEquals(string(R.string.password_no_eq), toast());
        type(root, R.id.edit_confirm_password, "mypass1");
        click(root, R.id.btn_ok);
        TestServer.idleUntil(activity::isFinishing);
        assertEquals(string(R.string.set_success), toast());
        assertEquals("mypass1", server.users.get(CoreApplication.getCurrentUserId()).password);
        // After success the stored mobile entry is marked with isSetupPwd 1, which the account
        // page shows as 修改.
        assertEquals(1, accounts().get(0).getIsSetupPwd());
    }
}
