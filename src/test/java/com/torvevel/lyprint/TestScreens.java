package com.torvevel.lyprint;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.android.arouter.facade.Postcard;
import com.alibaba.android.arouter.facade.enums.RouteType;
import com.alibaba.android.arouter.facade.model.RouteMeta;
import com.alibaba.android.arouter.facade.service.PretreatmentService;
import com.alibaba.android.arouter.launcher.ARouter;

import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * What the screens show or where they go, read the same way by several test classes.
 */
public final class TestScreens {

    /** Records each route the code navigates to (ARouter's pretreatment hook), then lets it go on. */
    public static class Routes implements PretreatmentService {
        public static final List<Postcard> seen = new ArrayList<>();

        /** Registers the hook with ARouter and forgets the routes seen before. */
        public static void record() throws ClassNotFoundException {
            Map<String, RouteMeta> providers = ReflectionHelpers.getStaticField(
                    Class.forName("com.alibaba.android.arouter.core.Warehouse"), "providersIndex");
            RouteMeta routes = RouteMeta.build(RouteType.PROVIDER, Routes.class, "/test/routes", "test", null, -1, Integer.MIN_VALUE);
            ARouter.getInstance().addRouteGroup(atlas -> atlas.put("/test/routes", routes));
            providers.put(PretreatmentService.class.getName(), routes);
            seen.clear();
        }

        @Override
        public boolean onPretreatment(Context context, Postcard postcard) {
            seen.add(postcard);
            return true;
        }

        @Override
        public void init(Context context) {
        }
    }

    /** The text of the latest toast, plain or with ToastUtils' own view. */
    public static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) return null;
        String plain = ShadowToast.getTextOfLatestToast();
        if (plain != null && !plain.isEmpty()) return plain;
        StringBuilder out = new StringBuilder();
        collect(toast.getView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (view instanceof TextView) out.append(((TextView) view).getText());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
        }
    }
}
