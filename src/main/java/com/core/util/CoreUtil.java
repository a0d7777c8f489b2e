/*
 * Gathers static helpers for login state in the app's shared preferences, the manifest channel,
 * device and installed-app checks, cache-directory files and FileProvider URIs, the clipboard, and
 * bitmaps. The methods do not depend on each other except through directories: saveBitmap and
 * getCacheDirectory both resolve through getExternalCacheDirectory. The nested BitmapUtil draws
 * views into bitmaps and reduces images to pure black and white, either by a plain threshold or by
 * error-diffusion dithering, and both paths share one alpha-aware grey function.
 */
package com.core.util;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.view.View;
import android.widget.ScrollView;

import androidx.core.content.FileProvider;
import androidx.core.view.ViewCompat;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.DeviceUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.StringUtils;
import com.blankj.utilcode.util.Utils;
import com.core.CoreConstants;
import com.core.base.CoreApplication;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.io.File;
import java.util.List;

/**
 * 公共工具
 */
public class CoreUtil {

    /**
     * 有用户id即为已登录（token可能已失效，由TokenInterceptor刷新）
     */
    public static boolean isLogin() {
        // Only the user id is checked, so a stored token without a user id still counts as logged
        // out.
        return !StringUtils.isEmpty(CoreApplication.sp().getString(CoreConstants.SPKEY.USERID));
    }

    /**
     * 退出登录：清除token、用户和账号信息
     */
    public static void clearLoginInfo() {
        // Each login key is removed separately, and isLogin turns false as soon as USERID is gone.
        CoreApplication.sp().remove(CoreConstants.SPKEY.TOKEN);
        CoreApplication.sp().remove(CoreConstants.SPKEY.REFRESH_TOKEN);
        CoreApplication.sp().remove(CoreConstants.SPKEY.USERID);
        CoreApplication.sp().remove(CoreConstants.SPKEY.USERINFO);
        CoreApplication.sp().remove(CoreConstants.SPKEY.ACCOUNTINFO);
        CoreApplication.sp().remove(CoreConstants.SPKEY.LOGINWAY);
    }

    /**
     * 渠道名，取manifest中meta-data "CHANNEL"，没有时为 official
     */
    public static String getAppENChannel() {
        try {
            ApplicationInfo info = Utils.getApp().getPackageManager()
                    .getApplicationInfo(Utils.getApp().getPackageName(), PackageManager.GET_META_DATA);
            // A missing metaData bundle, a missing key and an empty value all fall through to the
            // default.
            if (info.metaData != null && !StringUtils.isEmpty(info.metaData.getString("CHANNEL"))) {
                return info.metaData.getString("CHANNEL");
            }
        } catch (PackageManager.NameNotFoundException e) {
            // A lookup failure for the app's own package is only logged, and the default is
            // returned.
            e.printStackTrace();
        }
        return "official";
    }

    public static String getDeviceId() {
        return DeviceUtils.getAndroidID();
    }

    /**
     * 第三方应用是否已安装
     */
    public static boolean isInstall(Activity activity, SHARE_MEDIA platform) {
        String packageName;
        // Any platform not matched by the first two branches falls back to the last package name.
        if (platform == SHARE_MEDIA.WEIXIN || platform == SHARE_MEDIA.WEIXIN_CIRCLE) {
            packageName = "com.tencent.mm";
        } else if (platform == SHARE_MEDIA.SINA) {
            packageName = "com.sina.weibo";
        } else {
            packageName = "com.tencent.mobileqq";
        }
        return AppUtils.isAppInstalled(packageName);
    }

    public static void setElevationDp(View view, float dp) {
        // dp is converted to pixels first, because ViewCompat.setElevation takes pixels.
        ViewCompat.setElevation(view, SizeUtils.dp2px(dp));
    }

    /**
     * 越界（包括-1）时返回null
     */
    public static <T> T getListItem(int index, List<T> list) {
        // A null list is treated like an out-of-range index. For example, index 3 on a three-item
        // list returns null.
        if (list == null || index < 0 || index >= list.size()) {
            return null;
        }
        return list.get(index);
    }

    /**
     * 保存为缓存目录下的新png文件，返回路径，失败返回空字符串
     */
    public static String saveBitmap(Bitmap bitmap) {
        // The millisecond time plus nanoTime makes a name clash between quick successive saves
        // unlikely, so each call writes a new file.
        File file = new File(getCacheDirectory("images"), System.currentTimeMillis() + "_" + System.nanoTime() + ".png");
        // A null bitmap skips saving and yields the empty string, the same as a failed write.
        if (bitmap != null && ImageUtils.save(bitmap, file, Bitmap.CompressFormat.PNG)) {
            return file.getAbsolutePath();
        }
        return "";
    }

    /**
     * 图片完整显示在 viewW × viewH 中的缩放比例
     */
    public static float getInitImageScale(String path, int viewW, int viewH) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A bounds-only decode reads the width and height without allocating pixel memory.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // A missing or unreadable file leaves the sizes non-positive. Returning 1 avoids dividing
        // by zero.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return 1f;
        }
        // The smaller ratio makes both sides fit. For example, a 2000×1000 image in a 1000×1000
        // view gives min(0.5, 1.0) = 0.5.
        return Math.min(viewW * 1f / options.outWidth, viewH * 1f / options.outHeight);
    }

    public static Uri getUriForFile(File file) {
        Context context = Utils.getApp();
        // The authority must match a provider declared with packageName + ".fileprovider".
        // FileProvider throws if the file lies outside the paths configured for it.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    /**
     * 外部缓存目录下的type目录（不可用时用内部缓存），不存在时创建
     */
    public static File getExternalCacheDirectory(String type) {
        File cacheDir = Utils.getApp().getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, and in that case
        // internal cache is used.
        if (cacheDir == null) {
            cacheDir = Utils.getApp().getCacheDir();
        }
        File dir = StringUtils.isEmpty(type) ? cacheDir : new File(cacheDir, type);
        // The mkdirs result is ignored because it is also false when the directory already exists,
        // and the File is returned either way.
        dir.mkdirs();
        return dir;
    }

    /**
     * 缓存目录，type为空时为缓存根目录
     */
    public static File getCacheDirectory(String type) {
        // This only delegates, so it returns the same directory as getExternalCacheDirectory for
        // the same type.
        return getExternalCacheDirectory(type);
    }

    /**
     * 复制到剪贴板
     */
    public static void copy(Context context, String text) {
        ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.setPrimaryClip(ClipData.newPlainText("text", text));
    }

    /**
     * 图片处理
     */
    public static class BitmapUtil {

        /**
         * 把view画成白底图片，ScrollView画其完整内容
         */
        public static Bitmap getViewBitmap(View view) {
            // A ScrollView's own size is only its visible window, so its first child is drawn
            // instead to capture the full scrolled content.
            if (view instanceof ScrollView && ((ScrollView) view).getChildCount() > 0) {
                view = ((ScrollView) view).getChildAt(0);
            }
            // Width and height are clamped to at least 1 because createBitmap throws on zero, for
            // example for a view that has not been laid out yet.
            Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // Filling with white first makes transparent areas of the view come out white.
            canvas.drawColor(Color.WHITE);
            view.draw(canvas);
            return bitmap;
        }

        /**
         * Floyd-Steinberg抖动，灰度图转为黑白点
         */
        public static Bitmap convertGreyImgByFloyd(Bitmap img) {
            int width = img.getWidth();
            int height = img.getHeight();
            // Pixels are read row by row, so index = y * width + x.
            int[] pixels = new int[width * height];
            img.getPixels(pixels, 0, width, 0, 0, width, height);
            // Grey values live in a separate int array, so diffused error can push them below 0 or
            // above 255 without clipping.
            int[] gray = new int[width * height];
            for (int i = 0; i < pixels.length; i++) {
                gray[i] = grey(pixels[i]);
            }
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    int index = y * width + x;
                    // Grey 100 becomes black with error 100. That error sends 43 right, 18
                    // down-left, 31 down and 6 down-right; integer division truncates, so the
                    // small remainder is lost.
                    int newValue = gray[index] < 128 ? 0 : 255;
                    int error = gray[index] - newValue;
                    pixels[index] = newValue == 0 ? Color.BLACK : Color.WHITE;
                    // The edge checks drop any error that would land outside the image rather than
                    // let it wrap onto the next row.
                    if (x + 1 < width) {
                        gray[index + 1] += error * 7 / 16;
                    }
                    if (y + 1 < height) {
                        if (x > 0) {
                            gray[index + width - 1] += error * 3 / 16;
                        }
                        gray[index + width] += error * 5 / 16;
                        if (x + 1 < width) {
                            gray[index + width + 1] += error / 16;
                        }
                    }
                }
            }
            // The result is a new bitmap, and the source is left unchanged.
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        }

        /**
         * 二值化：灰度小于128为黑，否则为白
         */
        public static Bitmap convertToBMW(Bitmap img) {
            int width = img.getWidth();
            int height = img.getHeight();
            int[] pixels = new int[width * height];
            img.getPixels(pixels, 0, width, 0, 0, width, height);
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = grey(pixels[i]) < 128 ? Color.BLACK : Color.WHITE;
            }
            return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888);
        }

        /**
         * 灰度值，透明部分按白色计算
         */
        private static int grey(int color) {
            int alpha = Color.alpha(color);
            // Luminance uses the weights 0.299, 0.587 and 0.114 for red, green and blue.
            int grey = (int) (Color.red(color) * 0.299 + Color.green(color) * 0.587 + Color.blue(color) * 0.114);
            // Blends grey toward white by transparency: alpha 0 gives 255 and alpha 255 keeps the
            // grey value. For example, grey 0 at alpha 128 gives 255*127/255 = 127.
            return (grey * alpha + 255 * (255 - alpha)) / 255;
        }
    }
}
