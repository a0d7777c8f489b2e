package com.torvevel.lyprint;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.auth.AuthConstant;
import com.auth.api.AuthService;
import com.blankj.utilcode.util.SPUtils;
import com.core.CoreConstants;
import com.core.base.CoreApplication;
import com.tellenex.bean.UserLoginBean;
import com.torvevel.lyprint.server.BackendServer;

import io.reactivex.Observable;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

/**
 * The backend stand-in in-process on a free loopback port, the app pointed at it, and a login.
 */
public final class TestServer {
    private static BackendServer server;

    /** The running server (one per test sandbox); the "pro" domain setting points at it. */
    public static synchronized BackendServer start() throws Exception {
        if (server == null) {
            server = new BackendServer(0);
        }
        SPUtils.getInstance().put(CoreConstants.BaseUrl.TYPE, server.domainJson());
        CoreConstants.BaseUrl.reset();
        return server;
    }


    /** Logs the phone in by SMS code and stores the session as LoginActivity does. */
    public static UserLoginBean login(String phone) throws Exception {
        AuthService auth = new AuthService();
        await(auth.getSmsCode(AuthConstant.GET_SMSCODE_FROM.LOGIN, phone, ""));
        UserLoginBean bean = await(auth.loginBySmsCode(phone, start().smsCode(phone)));
        CoreApplication.setToken(bean.getTokenDto().getAccesstoken());
        CoreApplication.setRefreshToken(bean.getTokenDto().getRefreshtoken());
        CoreApplication.setUserId(bean.getUserInfoDto().getUserId());
        CoreApplication.setLoginWay(CoreConstants.LOGINWAY.MOBILE);
        CoreApplication.setUser(bean.getUserInfoDto());
        CoreApplication.spPut(CoreConstants.SPKEY.ACCOUNTINFO, bean.getAccountInfoDto());
        return bean;
    }

    /** The first item of an observable that delivers on the main looper; an error fails. */
    @SuppressWarnings("unchecked")
    public static <T> T await(Observable<T> observable) {
        AtomicReference<Object> box = new AtomicReference<>();
        observable.subscribe(box::set, box::set);
        idleUntil(() -> box.get() != null);
        if (box.get() instanceof Throwable) {
            throw new AssertionError((Throwable) box.get());
        }
        return (T) box.get();
    }

    /** Runs the main looper until the condition holds (10 s at most). */
    public static void idleUntil(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
