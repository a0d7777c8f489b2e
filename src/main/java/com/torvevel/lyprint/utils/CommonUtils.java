/*
 * Static helpers for a printing app. They fit a picture onto a fixed A4-sized canvas and cut long
 * or wide pictures into page images that are saved through CoreUtil.saveBitmap. They also turn
 * link strings with query parameters into Router navigation, copy content-URI files into
 * AppConstants.PATH.TEMP, measure and clear the cache, and read location settings. Other helpers
 * resolve FileProvider URIs to paths, show the consent and device-connection dialogs, and hand
 * documents to the app found by WpsUtil. The only shared state is the public A4 size fields.
 * Dialog helpers take their host from ActivityUtils.getTopActivity(), so an activity must be in
 * the foreground when they are called.
 */
package com.torvevel.lyprint.utils;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.print.PrintAttributes;
import android.provider.Settings;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.android.arouter.facade.Postcard;
import com.blankj.utilcode.util.ActivityUtils;
import com.blankj.utilcode.util.ConvertUtils;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.ImageUtils;
import com.blankj.utilcode.util.LogUtils;
import com.blankj.utilcode.util.ObjectUtils;
import com.blankj.utilcode.util.SPUtils;
import com.blankj.utilcode.util.SizeUtils;
import com.blankj.utilcode.util.ToastUtils;
import com.core.rxjava.RxSchedulersHelper;
import com.core.util.CoreUtil;
import com.core.widget.CommonAlertDialog;
import com.torvevel.lyprint.ApexmicApp;
import com.torvevel.lyprint.AppConstants;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.widget.BaseFragmentDialog;
import com.torvevel.lyprint.widget.ConfirmDialog;
import com.torvevel.lyprint.widget.OneTapDialog;
import com.router.Router;

import io.reactivex.Observable;
import io.reactivex.ObservableOnSubscribe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonUtils {

    // 图片缩放到 A4 纸比例的尺寸
    public static float A4_RATIO = 1.3986F;
    /**
     * A4_W and A4_H set the canvas size in scaleA4Bitmap and the page width in
     * cropA4BitmapHorizontal. The fields are public and not final, so assigning them anywhere
     * changes both methods.
     */
    public static int A4_W = 2387;
    public static int A4_H = 3270;

    /**
     * 等比缩放到 A4 纸比例的宽高
     *
     * @param bitmap
     * @return
     */
    public static Bitmap scaleA4Bitmap(Bitmap bitmap) {
        // The start time is used only to log how long the scaling took.
        long startTime = System.currentTimeMillis();
        LogUtils.e("原图宽高", bitmap.getWidth(), bitmap.getHeight());
        // Fit to width first. For a 1000x1000 source, scaledH = 2387 and fits under A4_H. For a
        // 1000x2000 source, scaledH = 4774, so the branch below refits by height.
        int scaledH = (int) (A4_W * 1.0 / bitmap.getWidth() * bitmap.getHeight());
        int scaledW = A4_W;
        if (scaledH > A4_H) {
            scaledH = A4_H;
            // Fit to height instead. For 1000x2000, scaledH = 3270 and scaledW = 3270 / 2000 * 1000 =
            // 1635.
            scaledW = (int) (A4_H * 1.0 / bitmap.getHeight() * bitmap.getWidth());
        }
        Bitmap dstbmp = ImageUtils.scale(bitmap, scaledW, scaledH);
        LogUtils.e("等比放大到A4尺寸宽高", dstbmp.getWidth(), dstbmp.getHeight());

        // The canvas has no alpha and is filled white before drawing. A width-fitted 1000x1000
        // source covers rows 0 to 2386, so the last 883 rows stay white.
        Bitmap a4Bitmap = Bitmap.createBitmap(A4_W, A4_H, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(a4Bitmap);
        Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, a4Bitmap.getWidth(), a4Bitmap.getHeight(), paint);
        // Centred horizontally and top-aligned. For scaledW = 1635 the left offset is (2387 - 1635) *
        // 0.5 = 376.
        canvas.drawBitmap(dstbmp, (A4_W - scaledW) * 0.5F, 0, paint);
        LogUtils.e("绘制到A4尺寸画布上", a4Bitmap.getWidth(), a4Bitmap.getHeight());
        LogUtils.e("scaleA4Bitmap耗时", System.currentTimeMillis() - startTime + "ms");
        return a4Bitmap;
    }

    /**
     * 裁剪图片
     *
     * @param bitmap
     * @param direction
     * @return
     */
    public static ArrayList<String> cropA4Bitmap(Bitmap bitmap, boolean direction) {
        // true selects right-to-left slicing by width, false selects top-to-bottom slicing by
        // height. Both return the saved file paths in page order.
        return direction ? cropA4BitmapHorizontal(bitmap) : cropA4BitmapVertical(bitmap);
    }

    /**
     * 横向图片裁剪方法，按照A4纸的宽高比从右向左分页裁剪
     *
     * @param bitmap
     * @return
     */
    private static ArrayList<String> cropA4BitmapHorizontal(Bitmap bitmap) {
        ArrayList<String> newImages = new ArrayList();
        int totalWidth = bitmap.getWidth();
        int totalHeight = bitmap.getHeight();
        // Page width is the share of the height that keeps the A4_W:A4_H shape. For a 5000x3270
        // source, preWidth = 2387 * 3270 / 3270 = 2387 and pageCount = ceil(5000 / 2387) = 3.
        int preWidth = (int) (A4_W * 1.0D * totalHeight / A4_H);
        int pageCount = (int) Math.ceil(1.0D * totalWidth / preWidth);
        Bitmap clip = null;
        int x = totalWidth;

        for (int i = 0; i < pageCount; ++i) {
            // Pages are taken from the right edge leftwards. For the 5000-wide example, x is 2613,
            // then 226, then -2161 on the last page.
            x = totalWidth - (i + 1) * preWidth;
            int cropW = preWidth;
            // On the last page x goes negative, so the width shrinks to what is left. For the
            // example that is 5000 - 2 * 2387 = 226, and the clip starts at 0.
            if (x < 0) {
                cropW = totalWidth - i * preWidth;
            }
            clip = ImageUtils.clip(bitmap, Math.max(0, x), 0, cropW, totalHeight, false);
            LogUtils.e("cropA4Bitmap", "共" + pageCount + "页", "第" + (i + 1) + "页", clip.getWidth(), clip.getHeight());
            if (ObjectUtils.isNotEmpty(clip)) {
                // 宽度不足一页的图片靠右绘制到整页宽度的画布上
                if (clip.getWidth() < preWidth) {
                    Bitmap page = Bitmap.createBitmap(preWidth, totalHeight, Bitmap.Config.ARGB_8888);
                    Canvas canvas = new Canvas(page);
                    Paint paint = new Paint();
                    paint.setColor(Color.WHITE);
                    canvas.drawBitmap(clip, preWidth - clip.getWidth(), 0, paint);
                    newImages.add(CoreUtil.saveBitmap(page));
                } else {
                    newImages.add(CoreUtil.saveBitmap(clip));
                }
            }
        }
        return newImages;
    }


    /**
     * 纵向图片裁剪方法，高度超过两页A4纸比例时按A4纸的ratio分页裁剪
     *
     * @param bitmap
     * @return
     */
    private static ArrayList<String> cropA4BitmapVertical(Bitmap bitmap) {
        ArrayList paths = new ArrayList<>();
        int totalWidth = bitmap.getWidth();
        int totalHeight = bitmap.getHeight();
        int preHeight = totalHeight;
        // Only pictures taller than twice A4_RATIO times their width are split. A 1000x2500
        // picture (ratio 2.5) keeps preHeight = 2500 and comes back as a single page.
        if (totalHeight * 1f / totalWidth > A4_RATIO * 2) {
            preHeight = (int) (A4_RATIO * totalWidth);
        }
        // A part page counts as a page. For height 5000 and preHeight 1398: 3.58, so 4 pages.
        int pages = (int) Math.ceil(1.0D * totalHeight / preHeight);
        Bitmap clip = null;
        int y = 0;
        for (int i = 0; i < pages; i++) {
            int h = preHeight;
            y = i * preHeight;
            // The last page takes only the remaining rows. For height 5000 and preHeight 1398,
            // page 4 starts at y = 4194 and gets h = 5000 - 3 * 1398 = 806.
            if (y + preHeight > totalHeight) {
                h = totalHeight - preHeight * (pages - 1);
            }
            LogUtils.e("cropA4Bitmap", "共" + pages + "页", "第" + (i + 1) + "页", "y:" + y, "h:" + h, "原图高：" + totalHeight, "每页高：" + preHeight);
            clip = ImageUtils.clip(bitmap, 0, y, totalWidth, h, false);
            // Only non-empty clips are saved, so the list can be shorter than pages.
            if (ObjectUtils.isNotEmpty(clip)) {
                paths.add(CoreUtil.saveBitmap(clip));
            }
        }
        return paths;
    }

    /**
     * 只适配 19 以上
     *
     * @return
     */
    static PrintAttributes.MediaSize getA4Size() {
        // Returns ISO_A4 on API 19 and above and null below, so callers must handle null.
        if (Build.VERSION.SDK_INT >= 19) {
            PrintAttributes.MediaSize defaultSize = PrintAttributes.MediaSize.ISO_A4;
            new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    // 设置分辨率，这里是 240dpi
                    .setResolution(new PrintAttributes.Resolution("id", Context.PRINT_SERVICE, 240, 240))
                    // 彩色打印
                    .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
                    // 设置边距
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS).build();
            return defaultSize;
        }
        return null;
    }


    public static boolean toDeviceConnect(boolean isLimit) {
        // Returns the current connection state. When not connected, false is returned right away,
        // whatever the user then picks in the dialog.
        if (!PrinterDeviceUtil.getInstance().isConnected()) {
            // isLimit only decides whether the prompt is shown. Without it the check fails
            // silently.
            if (isLimit) {
                CommonAlertDialog.Builder dialog = new CommonAlertDialog.Builder(ActivityUtils.getTopActivity());
                dialog.setTitle(R.string.device_connect_dialog_title);
                dialog.setMessage(R.string.device_connect_dialog_msg);
                dialog.setMessageGravity(Gravity.LEFT);
                dialog.setLeftBtn(ActivityUtils.getTopActivity().getResources().getString(R.string.cancel));
                dialog.setRightBtn(ActivityUtils.getTopActivity().getResources().getString(R.string.go_to_connect), (dialog1, which) -> {
                    dialog1.dismiss();
                    // The device list page gets form=dialog, so it can tell it was opened from
                    // this prompt.
                    Router.build("/app/devicelist").withString("form", "dialog").navigation();
                });
                dialog.show();
            }
            return false;
        }
        return true;
    }


    public static void jumpPage(String path) {
        // An empty params string means only the query inside path is forwarded.
        jumpPage(path, "");
    }

    /**
     * 路由跳转
     *
     * @param path
     * @param params
     */
    public static void jumpPage(String path, String params) {
        // A null or empty path navigates nowhere.
        if (ObjectUtils.isEmpty(path)) {
            return;
        }
        String query = "";
        if (path.contains("?")) {
            query = path.substring(path.indexOf("?") + 1);
        }
        if (ObjectUtils.isNotEmpty(query)) {
            params = (ObjectUtils.isEmpty(params) ? "" : params) + "&" + query;
        }
        // Values are URL-decoded here, and every entry is later passed to the target page as a
        // string extra.
        Map<String, String> map = urlToMap(params, true);
        Postcard post = null;
        if (path.startsWith("lymanapp://")) {
            // Only types 0 and 1 navigate, to the user agreement or the privacy policy. post stays
            // null, so the early return below skips the query extras. Any other type does nothing.
            if (path.contains("openurlbytype")) {
                int type = Integer.parseInt(map.get("type"));
                Activity topActivity = ActivityUtils.getTopActivity();
                if (type == 0) {
                    Router.build("/app/commonweb")
                            .withBoolean("showTitle", true)
                            .withString("title", topActivity.getResources().getString(R.string.user_agreement))
                            .withString("url", topActivity.getResources().getString(R.string.user_agreement_url)).navigation();
                } else if (type == 1) {
                    Router.build("/app/commonweb")
                            .withBoolean("showTitle", true)
                            .withString("title", topActivity.getResources().getString(R.string.privacy_policy))
                            .withString("url", topActivity.getResources().getString(R.string.privacy_policy_url)).navigation();
                }
            } else {
                String className = path.replace("lymanapp://", "");
                if (className.contains("?")) {
                    className = className.substring(0, className.indexOf("?"));
                }
                if (!className.startsWith("/")) {
                    className = "/" + className;
                }
                post = Router.build(className);
            }
        } else if (path.startsWith("http")) {
            // Web links keep their full query in url. Query keys are also added as extras, and a
            // key named url would replace this value in the bundle.
            post = Router.build("/app/commonweb").withString("url", path);
        } else {
            String url = "file:///android_asset/index.html#" + path;
            post = Router.build("/app/commonweb").withString("url", url);
        }
        if (ObjectUtils.isEmpty(post)) {
            return;
        }
        for (String key : map.keySet()) {
            post.withString(key, map.get(key));
        }
        post.navigation();
    }

    /***
     * url query 转map
     * @param query
     * @param decode
     * @return
     */
    public static Map<String, String> urlToMap(String query, boolean decode) {
        Map<String, String> result = new HashMap<>();

        // Null or empty input gives an empty, modifiable map.
        if (ObjectUtils.isEmpty(query)) return result;

        // One leading "?" is removed, so both "?a=1" and "a=1" parse the same way.
        query = query.startsWith("?") ? query.substring(1) : query;
        String[] params = query.split("&");

        for (String param : params) {
            String[] keyValues = param.split("=");
            // Only segments with exactly one non-empty key and value survive. "a=", "flag" and
            // "a=b=c" are dropped. A repeated key keeps its last value. Single-argument
            // URLDecoder.decode also turns "+" into a space.
            if (keyValues.length == 2) {
                result.put(keyValues[0], decode ? URLDecoder.decode(keyValues[1]) : keyValues[1]);
            }
        }

        return result;
    }

    public static Map<String, String> urlToMap(String query) {
        return urlToMap(query, false);
    }

    /**
     * 获取缓存大小
     */
    public static String getCacheSize() {
        // The size covers the parent of the cache directory, not just the cache folder, and is
        // formatted with units by byte2FitMemorySize.
        File cacheDirectory = CoreUtil.getCacheDirectory(null);
        return ConvertUtils.byte2FitMemorySize(FileUtils.getLength(cacheDirectory.getParent()));
    }

    /***
     * 清除缓存
     */
    public static boolean clearCache() {
        File cacheDirectory = CoreUtil.getCacheDirectory(null);
        // The two WebView databases are removed first. Then everything inside the same parent
        // folder that getCacheSize measures is deleted. The method returns true whatever those
        // calls report.
        ApexmicApp.getInstance().deleteDatabase("WebView.db");
        ApexmicApp.getInstance().deleteDatabase("WebViewCache.db");
        FileUtils.deleteAllInDir(cacheDirectory.getParent());
        return true;
    }

    public static String getNameFromUri(Uri uri) {
        // Takes the text after the last "/" of the whole URI string, which may still be
        // percent-encoded. Because split drops trailing empty strings, "a/b/" yields "b".
        String[] contents = uri.toString().split("/");
        return contents[contents.length - 1];
    }

    public static boolean cpoyFileFromUri(Context context, Uri uri, File file) {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            ContentResolver resolver = context.getContentResolver();
            inputStream = resolver.openInputStream(uri);
            // The method returns false only when the resolver gives no stream. Exceptions are
            // printed and still lead to true.
            if (inputStream == null) return false;
            outputStream = new FileOutputStream(file);
            // The buffer is sized from available(), capped at 1 MiB (1048576 bytes), and falls
            // back to 1 MiB when available() reports 0 or less.
            int bytesAvailable = Math.min(inputStream.available(), 1024 * 1024);
            if (bytesAvailable <= 0) {
                // 读取长度为 0 的缓冲区永远不会返回 -1
                bytesAvailable = 1024 * 1024;
            }
            byte[] buffer = new byte[bytesAvailable];
            int bytesRead = inputStream.read(buffer);
            while (bytesRead != -1) {
                outputStream.write(buffer, 0, bytesRead);
                bytesRead = inputStream.read(buffer);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * 复制文件
     */
    public static boolean copyFile(File oldFile, File newFile) {
        // An existing target is deleted first. If it cannot be deleted, or a fresh empty file
        // cannot be created, the method returns false before any copying.
        if (newFile.exists() && !newFile.delete()) return false;

        boolean createFile = false;
        try {
            createFile = newFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (!createFile) return false;

        FileChannel in = null;
        FileChannel out = null;
        try {
            in = new FileInputStream(oldFile).getChannel();
            out = new FileOutputStream(newFile).getChannel();
            // The whole source is sent to the target channel in one transferTo call. IO exceptions
            // are only printed, and the method then returns true.
            in.transferTo(0, in.size(), out);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    //主要针对纯白的 A4 纸内容过滤
    public static boolean isPictureHasContent(Bitmap bitmap) {
        int w = bitmap.getWidth(), h = bitmap.getHeight();
        // Reads every pixel into one int array. An A4 page of 2387x3270 needs 7,805,490 ints,
        // about 31 MB.
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        for (int i = 0; i < pixels.length; i++) {
            // Any pixel that is not exactly opaque white counts as content. The scan stops at the
            // first such pixel.
            if (pixels[i] != Color.WHITE) {
                return true;
            }
        }
        return false;
    }

    public static boolean isLocationEnabled() {
        // On API 19 and above, location counts as on when LOCATION_MODE is not 0 (off). A missing
        // setting gives false.
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                return Settings.Secure.getInt(ActivityUtils.getTopActivity().getContentResolver(), Settings.Secure.LOCATION_MODE) != 0;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
            return false;
        } else {
            // Older versions count location as on when the allowed-providers list is non-empty.
            String locationProviders = Settings.Secure.getString(ActivityUtils.getTopActivity().getContentResolver(), Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    // 主要针对 FileProvider 类型的 uri，
    // 通过反射调用 FileProvider 的 PathStrategy 获取 uri 对应的真实文件路径
    public static String getFPUriToPath(Context context, Uri uri) {
        try {
            // Scans every installed package's providers for the URI's authority. Any failure,
            // including a null authority, is caught below and gives null.
            List<PackageInfo> packInfo = context.getPackageManager().getInstalledPackages(PackageManager.GET_PROVIDERS);
            if (packInfo != null) {
                final String authority = uri.getAuthority();
                String providerName = FileProvider.class.getName();
                for (PackageInfo pack : packInfo) {
                    ProviderInfo[] providers = pack.providers;
                    if (providers != null) {
                        for (ProviderInfo provider : providers) {
                            // The first provider with a matching authority ends the inner loop,
                            // whether or not it is a FileProvider. Only a FileProvider match goes
                            // through the reflective lookup.
                            if (authority.equals(provider.authority)) {
                                if (provider.name.equalsIgnoreCase(providerName)) {
                                    try {
                                        Class<?> FileProviderClass = Class.forName(FileProvider.class.getName());
                                        Method getPathStrategy = FileProviderClass.getDeclaredMethod("getPathStrategy", Context.class, String.class);
                                        getPathStrategy.setAccessible(true);
                                        // Calls FileProvider's private static getPathStrategy for
                                        // the authority, then the strategy's getFileForUri. This
                                        // maps the content URI back to the file it was built from.
                                        final Object pathStrategy = getPathStrategy.invoke(null, context, uri.getAuthority());
                                        if (pathStrategy != null) {
                                            Class<?> PathStrategy = Class.forName(FileProvider.class.getName() + "$PathStrategy");
                                            Method getFileForUri = PathStrategy.getDeclaredMethod("getFileForUri", Uri.class);
                                            getFileForUri.setAccessible(true);
                                            final Object file = getFileForUri.invoke(pathStrategy, uri);
                                            if (file instanceof File) {
                                                // The absolute path is escaped with replace before
                                                // it is returned. Any other result leaves the method
                                                // returning null.
                                                return replace(((File) file).getAbsolutePath());
                                            }
                                        }
                                    } catch (NoSuchMethodException e) {
                                        e.printStackTrace();
                                    } catch (InvocationTargetException e) {
                                        e.printStackTrace();
                                    } catch (IllegalAccessException e) {
                                        e.printStackTrace();
                                    } catch (ClassNotFoundException e) {
                                        e.printStackTrace();
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String replace(String str) {
        // "%" is escaped first so that the "%" added by the later steps is not escaped again.
        // "a#b%c" becomes "a#b%25c", then "a%23b%25c". Done in the other order it would end up as
        // "a%2523b%25c".
        if (str.contains("%")) str = str.replace("%", "%25");
        if (str.contains("#")) str = str.replace("#", "%23");
        if (str.contains("&")) str = str.replace("&", "%26");
        if (str.contains("?")) str = str.replace("?", "%3F");
        return str;
    }

    public static boolean isFileExists(Object o) {
        boolean isExists = false;
        if (o instanceof String) {
            String srcFile = o.toString();
            // Any string starting with "http" counts as existing without a check. Other strings
            // must name an existing local file.
            isExists = srcFile.startsWith("http") || FileUtils.isFileExists(srcFile);
        } else if (o instanceof ArrayList) {
            ArrayList srcFiles = (ArrayList) o;
            boolean isAllExists = true;
            // Every element must pass the same check. Elements are cast to String, and an empty
            // list counts as existing. Any other argument type counts as missing.
            for (int i = 0; i < srcFiles.size(); i++) {
                String srcFile = (String) srcFiles.get(i);
                if (!srcFile.startsWith("http") && !FileUtils.isFileExists(srcFile)) {
                    isAllExists = false;
                }
            }
            isExists = isAllExists;
        }
        // Whenever the result is false, a short toast is shown before returning.
        if (!isExists) {
            ToastUtils.showShort("本地无此文件");
        }
        return isExists;
    }

    /**
     * 隐私政策弹窗
     *
     * @param listener
     */
    public static void showDialog(DialogInterface.OnClickListener listener) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(ActivityUtils.getTopActivity());
        dialog.setTitle("用户协议和隐私政策");
        // The dialog cannot be dismissed by back or an outside tap, so the user must choose one of
        // the two buttons.
        dialog.setCancelable(false);
        String content = new StringBuffer()
                .append("　　请你务必审慎阅读、充分理解“服务协议”和“隐私政策”各条款，包括但不限于：")
                .append("为了更好的向你提供服务，我们需要收集你的设备标识、操作日志等信息用于分析、优化应用性能。<br/>")
                .append("　　你可阅读<a href=\"https://web.printer.example/common/protocol/service-protocol\">《用户协议》</a>和")
                .append("<a href=\"https://web.printer.example/common/protocol/privacy-protocol\">《隐私政策》</a>")
                .append("了解详细信息。如果你同意，请点击下面按钮开始接受我们的服务。否则将退出应用。").toString();
        TextView content_tv = new TextView(ActivityUtils.getTopActivity());
        content_tv.setText(Html.fromHtml(content));
        content_tv.setMovementMethod(LinkMovementMethod.getInstance());
        int p12 = SizeUtils.dp2px(12f);
        content_tv.setPadding(p12, p12, p12, p12);
        CharSequence text = content_tv.getText();
        // Each link span from the HTML is swapped for a MyClickSpan over the same range.
        // clearSpans removes every span first, so only these click spans remain on the text.
        if (text instanceof Spannable) {
            int end = text.length();
            Spannable sp = (Spannable) content_tv.getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            style.clearSpans();
            for (URLSpan urlSpan : urls) {
                MyClickSpan myClickSpan = new MyClickSpan(urlSpan);
                style.setSpan(myClickSpan, sp.getSpanStart(urlSpan), sp.getSpanEnd(urlSpan), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            content_tv.setText(style);
        }
        dialog.setView(content_tv);
        // Refusing dismisses the dialog, finishes the top activity and stores isAgree = false.
        dialog.setNegativeButton("拒绝", (dialog1, which) -> {
            dialog1.dismiss();
            ActivityUtils.getTopActivity().finish();
            SPUtils.getInstance().put("isAgree", false);
        });
        // Agreeing only runs the caller's listener, so storing consent is left to it.
        dialog.setPositiveButton("同意", listener);
        dialog.show();
    }

    /**
     * Keeps the link target of a URLSpan. It draws the link without underline or fake bold and
     * opens it in the in-app web page with a title shown and left empty.
     */
    private static class MyClickSpan extends ClickableSpan {

        private String url;

        public MyClickSpan(URLSpan urlSpan) {
            this.url = urlSpan.getURL();
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            ds.setUnderlineText(false); // 去掉下划线
            ds.setFakeBoldText(false);
            super.updateDrawState(ds);
        }

        @Override
        public void onClick(@NonNull View widget) {
            Router.build("/app/commonweb")
                    .withBoolean("showTitle", true)
                    .withString("title", "")
                    .withString("url", url).navigation();
        }
    }

    public static Observable<String> copyFileToCache(Context context, Uri uri) {
        // Below Android N the real path is read from the _data column and that file is copied. The
        // cursor is queried at once, and the copy runs when the Observable is subscribed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            ContentResolver resolver = context.getContentResolver();
            Cursor cursor = resolver.query(uri, new String[]{"_data"}, null, null, null);
            return Observable.create((ObservableOnSubscribe<String>) e -> {
                // If the cursor is null or has no row, nothing is emitted.
                if (ObjectUtils.isNotEmpty(cursor) && cursor.moveToNext()) {
                    String filePath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                    filePath = Uri.decode(filePath);
                    File inFile = new File(filePath);
                    File outFile = requireInDir(new File(AppConstants.PATH.TEMP, inFile.getName()));
                    boolean result = copyFile(inFile, outFile);
                    // If the copy fails, the original path is emitted instead of the cache copy.
                    e.onNext(result ? outFile.getPath() : filePath);
                }
            }).compose(RxSchedulersHelper.io_main());
        }

        return Observable.create((ObservableOnSubscribe<String>) e -> {
            String fileName = CommonUtils.getNameFromUri(uri);
            // The last URI segment is decoded, and File.getName keeps only its final part. A
            // segment "a%2Fb.pdf" decodes to "a/b.pdf" and becomes "b.pdf".
            fileName = new File(Uri.decode(fileName)).getName();
            // requireInDir throws IOException for a name that would leave the temp folder. The
            // error is thrown inside the Observable's subscribe block.
            File outFile = requireInDir(new File(AppConstants.PATH.TEMP, fileName));
            // The copy result is not checked here, so the target path is emitted either way.
            CommonUtils.cpoyFileFromUri(context, uri, outFile);
            e.onNext(outFile.getAbsolutePath());
        }).compose(RxSchedulersHelper.io_main());
    }

    private static File requireInDir(File file) throws IOException {
        File dir = file.getParentFile();
        // The file's canonical parent must be the canonical directory itself. For the name "..",
        // the canonical file is the temp folder's parent, whose parent is not the temp folder, so
        // it is rejected.
        if (dir == null || !dir.getCanonicalFile().equals(file.getCanonicalFile().getParentFile())) {
            throw new IOException("Invalid file name: " + file.getName());
        }
        return file;
    }

    /**
     * 用 WPS 打开文件，未安装 WPS 时弹出提示
     *
     * @param context
     * @param uri
     */
    public static boolean sendFileToWps(Context context, Uri uri) {
        String wpsPackageName = WpsUtil.getPackageName(context);
        // With no package found, the install prompt is shown and false is returned. The context
        // must be a FragmentActivity for that dialog.
        if (wpsPackageName == null) {
            showDialogToFragment(context, new OneTapDialog(), OneTapDialog.TAG);
            return false;
        }
        String path = uri.getPath();
        // The type comes only from the path ending. Paths ending in "doc" or "docx" are sent as
        // msword, and every other ending, pdf included, as x-excel.
        String dataType = "application/x-excel";
        if (path.endsWith("doc") || path.endsWith("docx")) {
            dataType = "application/msword";
        }
        Intent launchIntentForPackage = context.getPackageManager().getLaunchIntentForPackage(wpsPackageName);


        Bundle bundle = new Bundle();
        bundle.putString("OpenMode", "Normal");
        bundle.putBoolean("DisplayView", true);
        launchIntentForPackage.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        // The package's launch intent is turned into a VIEW of the URI, with read and write grants
        // for that URI and a new-task flag. So the context need not be an activity.
        launchIntentForPackage.setAction(Intent.ACTION_VIEW);
        launchIntentForPackage.putExtras(bundle);
        launchIntentForPackage.setDataAndType(uri, dataType);
        context.startActivity(launchIntentForPackage);
        return true;
    }

    public static boolean sendFileToWps(Context context, File inFile) {
        String wpsPackageName = WpsUtil.getPackageName(context);
        Uri uri;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", inFile);
        } else {
            uri = Uri.fromFile(inFile);
        }
        return sendFileToWps(context, uri);
    }

    /***
     * 弹窗到fragment里面去，使用时候记得在继承fragmentactivity的activity里进行show
     * @param context
     * @param dialog
     * @param tag
     */
    private static void showDialogToFragment(Context context, BaseFragmentDialog dialog, String tag) {
        // The context is cast to FragmentActivity, so any other context throws ClassCastException.
        dialog.show(((FragmentActivity) context).getSupportFragmentManager(), tag);
    }

    /***
     * 显示 WPS 确认弹窗
     * @param context
     * @param fromType
     * @param callback
     */
    public static void showWpsDialog(Context context, String fromType, BaseFragmentDialog.Callback callback) {
        ConfirmDialog dialog = new ConfirmDialog(fromType);
        dialog.setCallback(callback);
        // Like showDialogToFragment, this needs a FragmentActivity context. The callback is set
        // before show.
        dialog.show(((FragmentActivity) context).getSupportFragmentManager(), ConfirmDialog.TAG);
    }
}
