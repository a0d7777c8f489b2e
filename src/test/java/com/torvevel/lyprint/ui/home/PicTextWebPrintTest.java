/*
 * Robolectric tests that drive the picture editor with its fonts dialog, the text-recognition
 * screen and the web-print screens, checking results through the routes each screen records, the
 * bitmaps it writes, the toasts it shows and the state of its widgets. Each test builds a fresh
 * activity after setUp has started the local TestServer, turned on route recording and reported
 * OpenGL ES 2 support. The helpers run the main looper after each click or tap so that posted work
 * settles before the asserts. Other helpers write test images into the cache directory and wait on
 * TestServer.idleUntil for server replies and routes.
 */
package com.torvevel.lyprint.ui.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.arouter.facade.Postcard;
import com.sticker.StickerView;
import com.sticker.TXTSticker;
import com.torvevel.lyprint.AppConstants;
import com.torvevel.lyprint.R;
import com.torvevel.lyprint.TestServer;

import com.torvevel.lyprint.TestScreens.Routes;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Picture print, the picture-and-text editor, fonts, text recognition and web print.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PicTextWebPrintTest {

    /**
     * The Robolectric application, used for the cache directory, string resources and system
     * services.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        TestServer.start();
        Routes.record();
        // GPUImage asks for OpenGL ES 2 when it is made; nothing is rendered here
        ConfigurationInfo gles = new ConfigurationInfo();
        // The major version sits in the upper 16 bits and the minor in the lower, so 0x20000 reads
        // as 2.0.
        gles.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);
    }

    /**
     * Only the newest recorded route is checked, so an earlier route with the same path does not
     * end the wait; the matching postcard is returned so its extras can be read.
     */
    private static Postcard lastRoute(String path) {
        TestServer.idleUntil(() -> !Routes.seen.isEmpty() && path.equals(Routes.seen.get(Routes.seen.size() - 1).getPath()));
        return Routes.seen.get(Routes.seen.size() - 1);
    }

    /**
     * performClick runs the listener at once; idling the main looper afterwards runs whatever the
     * listener posted, such as dialogs being shown.
     */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Coordinates are local to the view. Down and up share one down time and one point, 50 ms
     * apart, so the view sees a tap rather than a drag.
     */
    private static void tap(View view, float x, float y) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * A toast built with a custom view has no plain text, so in that case the text of the
     * TextViews inside its view is gathered instead.
     */
    private static String toast() {
        Toast toast = ShadowToast.getLatestToast();
        String plain = ShadowToast.getTextOfLatestToast();
        return plain != null && !plain.isEmpty() ? plain : texts(toast.getView());
    }

    /**
     * Works depth first and joins the texts with no separator; a view that is neither a TextView
     * nor a ViewGroup gives an empty string.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText().toString();
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return sb.toString();
    }

    /**
     * Writes a solid-colour PNG of the given size into the cache directory. PNG is lossless, so
     * the quality of 100 does not change the pixels.
     */
    private File png(String name, int w, int h, int color) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * Builds the result the image picker would return: a "pics" list holding the one absolute
     * path.
     */
    private static Intent picked(File file) {
        return new Intent().putStringArrayListExtra("pics", new ArrayList<>(Collections.singletonList(file.getAbsolutePath())));
    }

    /** Two pictures through the picker, a text sticker styled in FontsDialog, the canvas to a PNG for preview. */
    @Test
    public void editorAddsPicturesAndStyledTextThenCapturesForPreview() throws Exception {
        PicPrintActivity editor = Robolectric.buildActivity(PicPrintActivity.class).setup().get();
        StickerView canvas = editor.findViewById(R.id.sticker_view);
        int i = 0;
        // Each pass opens the picker route, checks that it is single-select and delivers the
        // result straight to onActivityResult, because Robolectric never runs the picker itself.
        for (File pic : new File[]{png("a.png", 200, 120, Color.RED), png("b.png", 160, 100, Color.BLUE)}) {
            click(editor.findViewById(R.id.btn_add_pic));
            Postcard picker = lastRoute("/imgpicker/imagepicker");
            assertTrue(picker.getExtras().getBoolean("isSingle"));
            editor.onActivityResult(98, Activity.RESULT_OK, picked(pic));
            // ++i gives 1 and then 2; the copy is needed because the lambda can only capture an
            // effectively final local.
            int count = ++i;
            TestServer.idleUntil(() -> canvas.getStickerCount() == count);
        }

        // The text button makes a TXTSticker the current sticker and shows the fonts dialog, so
        // the latest dialog is that one.
        click(editor.findViewById(R.id.btn_txt));
        TXTSticker text = (TXTSticker) canvas.getCurrentSticker();
        Dialog fonts = ShadowDialog.getLatestDialog();
        ((TextView) fonts.findViewById(R.id.edit_content)).setText("Hi 打印");
        // Confirming the input copies the typed text into the sticker and closes the dialog.
        click(fonts.findViewById(R.id.view_input_complete));
        assertEquals("Hi 打印", text.getText());
        assertFalse(fonts.isShowing());

        // a tap on the text sticker opens the dialog again; its 文本 page sets the style
        tap(canvas, text.getMappedBound().centerX(), text.getMappedBound().centerY());
        assertTrue(fonts.isShowing());
        ViewPager pages = fonts.findViewById(R.id.viewpager);
        // Page index 1 is the style page; idling lets the ViewPager settle on it before its
        // buttons are clicked.
        pages.setCurrentItem(1);
        shadowOf(Looper.getMainLooper()).idle();
        click(fonts.findViewById(R.id.btn_bold));
        click(fonts.findViewById(R.id.btn_deleteline));
        click(fonts.findViewById(R.id.btn_center));
        // Bold and strikethrough were clicked on; italic was never touched, so it must still be
        // off.
        assertTrue(text.isTextBold() && text.isTextStrikeThru() && !text.isTextItalic());
        assertEquals(Gravity.CENTER, text.getTextAlign());
        // the size row shows the sticker's own size (18sp), not the layout's 16
        assertEquals("18", ((TextView) fonts.findViewById(R.id.text_current_size)).getText().toString());
        fonts.dismiss();

        View content = editor.findViewById(R.id.layout_content);
        // title_right captures layout_content to a file and routes to print preview with that same
        // path in both pic and srcUrl.
        click(editor.findViewById(R.id.title_right));
        Postcard preview = lastRoute("/app/printview");
        String pic = preview.getExtras().getString("pic");
        assertEquals(pic, preview.getExtras().getString("srcUrl"));
        Bitmap page = BitmapFactory.decodeFile(pic);
        // The capture must match the content view pixel for pixel in size, with no scaling.
        assertEquals(content.getWidth(), page.getWidth());
        assertEquals(content.getHeight(), page.getHeight());
        // the first picture (red) sits at the top centre of the canvas
        assertEquals(Color.RED, page.getPixel(page.getWidth() / 2, 60));
    }

    /** An empty canvas is not printed. */
    @Test
    public void emptyCanvasIsNotPrinted() {
        PicPrintActivity editor = Robolectric.buildActivity(PicPrintActivity.class).setup().get();
        // With no stickers, title_right only toasts no_content and records no route.
        click(editor.findViewById(R.id.title_right));
        assertEquals(app.getString(R.string.no_content), toast());
        assertTrue(Routes.seen.isEmpty());
    }

    /** The 字体 page lists 默认字体 and the server's font; a tap downloads it and the text sticker takes it. */
    @Test
    public void fontFromServerIsDownloadedAndApplied() {
        PicPrintActivity editor = Robolectric.buildActivity(PicPrintActivity.class).setup().get();
        StickerView canvas = editor.findViewById(R.id.sticker_view);
        click(editor.findViewById(R.id.btn_txt));
        TXTSticker text = (TXTSticker) canvas.getCurrentSticker();
        Dialog fonts = ShadowDialog.getLatestDialog();
        ViewPager pages = fonts.findViewById(R.id.viewpager);
        // Index 2 is the font page, and child 2 of the pager is taken as its list.
        pages.setCurrentItem(2);
        RecyclerView list = (RecyclerView) pages.getChildAt(2);
        // Two items means the server's single font has arrived next to the default entry.
        TestServer.idleUntil(() -> list.getAdapter().getItemCount() == 2);
        // A test has no window layout pass, so the list is measured and laid out by hand to create
        // the view holders that are looked up next.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(660, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 660);
        File font = new File(AppConstants.PATH.FONTS, "DejaVuSans.ttf");
        // The font file is absent at first, so only the download can create it.
        assertFalse(font.exists());

        // Position 1 is the server font; the wait ends once the sticker points at the downloaded
        // file.
        click(list.findViewHolderForAdapterPosition(1).itemView);
        TestServer.idleUntil(() -> font.getAbsolutePath().equals(text.getFontPath()));
        assertTrue(font.length() > 0);

        // The list is laid out again so that the holder for position 0 is found in its current
        // layout.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(660, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 660);
        click(list.findViewHolderForAdapterPosition(0).itemView);   // 默认字体：不用字体文件
        assertNull(text.getFontPath());
    }

    /** The index lists the server's entries; a tap opens web print with that address. */
    @Test
    public void webPrintIndexListsServerEntriesAndOpensOne() {
        WebPrintIndexActivity index = Robolectric.buildActivity(WebPrintIndexActivity.class).setup().get();
        RecyclerView grid = index.findViewById(R.id.recyclerView);
        // The adapter is set only after the server's entries arrive; exactly two are expected.
        TestServer.idleUntil(() -> grid.getAdapter() != null);
        assertEquals(2, grid.getAdapter().getItemCount());
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 600);
        View second = grid.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("百科", ((TextView) second.findViewById(R.id.text_name)).getText().toString());
        click(second);
        // The tapped entry's address is passed as the url extra.
        assertTrue(lastRoute("/app/webprint").getExtras().getString("url").endsWith("page/wiki.html"));

        click(index.findViewById(R.id.layout_search));
        // The search box opens web print with no url extra at all.
        assertFalse(lastRoute("/app/webprint").getExtras().containsKey("url"));
    }

    /** A picture holding two printed lines is recognised into the editors at once; 横版 sizes the editor to A4 landscape and prints rotated. */
    @Test
    public void textRecognitionFillsTheEditorAndSwitchesToHorizontal() throws Exception {
        File line = lines("line.png", "Print this line 2024", "Second line 77");
        TextRecognitionActivity ocr = recognise(line);
        EditText vertical = ocr.findViewById(R.id.v_edit_content);
        EditText horizontal = ocr.findViewById(R.id.h_edit_content);
        ArrayList<String> shown = new ArrayList<>();
        // The watcher logs every change, so the assert below proves the lines arrive in one
        // setText, joined with \r\n, rather than one at a time.
        vertical.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
            public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        TestServer.idleUntil(() -> vertical.getText().length() > 0);
        assertEquals(Collections.singletonList("Print this line 2024\r\nSecond line 77"), shown);

        vertical.setText("Print this line 2024\r\n第二行");
        click(ocr.findViewById(R.id.btn_horizontal));
        assertEquals("Print this line 2024\r\n第二行", horizontal.getText().toString());
        assertEquals(View.VISIBLE, ocr.findViewById(R.id.hscrollview).getVisibility());
        // Worked example: a vertical editor 1080 px wide gives 1080 × 2387 / 3270 = 788.37,
        // truncated to 788. The next assert rules out both widths being 0, which would make this
        // equality trivial.
        assertEquals((int) (vertical.getWidth() * 2387f / 3270), horizontal.getLayoutParams().width);
        assertTrue(horizontal.getLayoutParams().width > 0);

        click(ocr.findViewById(R.id.title_right));
        Postcard preview = lastRoute("/app/printview");
        // The extra is spelled "roate" as the preview reads it; true asks for a rotated print.
        assertTrue(preview.getExtras().getBoolean("roate"));
        assertTrue(new File(preview.getExtras().getString("pic")).length() > 0);

        // back out of a screen still recognising and open another picture: that screen gets its own text
        TextRecognitionActivity left = recognise(line);
        ShadowDialog.getLatestDialog().onBackPressed();
        left.onBackPressed();
        EditText next = recognise(lines("next.png", "Another page 55")).findViewById(R.id.v_edit_content);
        TestServer.idleUntil(() -> next.getText().length() > 0);
        assertEquals("Another page 55", next.getText().toString());
    }

    /**
     * The bitmap is 900 px wide and 40 + 80 × n px tall. For two lines that gives 200 px, with
     * baselines at y = 80 and 160, x = 20, 48 px text in the default black on white.
     */
    private File lines(String name, String... lines) throws Exception {
        File file = new File(app.getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(900, 40 + 80 * lines.length, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setTextSize(48);
        for (int i = 0; i < lines.length; i++) new Canvas(bitmap).drawText(lines[i], 20, 80 + 80 * i, paint);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /**
     * The picture's absolute path goes in the url extra; setup takes the activity through create,
     * start and resume.
     */
    private TextRecognitionActivity recognise(File picture) {
        return Robolectric.buildActivity(TextRecognitionActivity.class,
                new Intent(app, TextRecognitionActivity.class).putExtra("url", picture.getAbsolutePath())).setup().get();
    }

    /** A typed word becomes a Baidu search; an address is loaded as it is. */
    @Test
    public void typedWordBecomesSearchUrl() {
        WebPrintActivity web = Robolectric.buildActivity(WebPrintActivity.class).setup().get();
        EditText search = web.findViewById(R.id.edit_search);
        WebView page = web.findViewById(R.id.webView);
        search.setText("标签 打印");
        // The IME search action runs the search; the space is encoded as %20, not +.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals("http://www.baidu.com/s?wd=%E6%A0%87%E7%AD%BE%20%E6%89%93%E5%8D%B0", shadowOf(page).getLastLoadedUrl());
        // Text that is already an address is loaded without change, here by clicking text_search.
        search.setText("https://127.0.0.1/page");
        click(web.findViewById(R.id.text_search));
        assertEquals("https://127.0.0.1/page", shadowOf(page).getLastLoadedUrl());
    }

    /** 打印 → 当前页 captures the page area to a PNG for print preview. */
    @Test
    public void printCurrentPageCapturesThePage() {
        WebPrintActivity web = Robolectric.buildActivity(WebPrintActivity.class,
                new Intent(app, WebPrintActivity.class).putExtra("url", "https://127.0.0.1/page")).setup().get();
        click(web.findViewById(R.id.btn_print));
        // The popup is kept in a private field, so it is read through reflection.
        PopupWindow popup = ReflectionHelpers.getField(web, "popupWindow");
        assertTrue(popup.isShowing());
        // Choosing the current page captures layout_content at its own size, routes to preview and
        // closes the popup.
        click(popup.getContentView().findViewById(R.id.text_current_page));
        Postcard preview = lastRoute("/app/printview");
        View content = web.findViewById(R.id.layout_content);
        Bitmap shot = BitmapFactory.decodeFile(preview.getExtras().getString("pic"));
        assertEquals(content.getWidth(), shot.getWidth());
        assertEquals(content.getHeight(), shot.getHeight());
        assertFalse(popup.isShowing());
    }
}
