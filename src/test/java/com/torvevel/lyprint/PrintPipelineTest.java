/*
 * Drives the app's print and document screens under Robolectric while playing the Bluetooth
 * printer itself. connect swaps the shadow RFCOMM socket's output for an in-memory buffer, take
 * reads the app's outgoing bytes from that buffer in order, and reply feeds answers back through
 * the socket's input feeder. Documents are written to disk as real PNG, PDF (PDFBox) and DOCX
 * (POI) files and registered in an in-memory MediaStore provider, so the list screens run their
 * own SQL against them. waitFor, pause and idle keep the main looper running while background work
 * finishes, and every wait fails after 20 seconds. setUp resets static singletons and caches
 * before each test because the sandbox keeps them between tests.
 */
package com.torvevel.lyprint;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.contrarywind.view.WheelView;
import com.core.base.CoreApplication;
import com.core.util.CoreUtil;
import com.blankj.utilcode.util.FileUtils;
import com.blankj.utilcode.util.SPUtils;
import com.feasycom.controler.FscSppApiImp;
import com.flyco.tablayout.SlidingTabLayout;
import com.google.gson.JsonObject;
import com.torvevel.lyprint.ui.home.DeviceListActivity;
import com.torvevel.lyprint.ui.home.DocPrintActivity;
import com.torvevel.lyprint.ui.home.DocPrintDetailActivity;
import com.torvevel.lyprint.ui.home.PrintPreviewActivity;
import com.torvevel.lyprint.ui.home.adapter.CustomPDFAdapter;
import com.torvevel.lyprint.utils.PrinterDeviceUtil;
import com.torvevel.lyprint.widget.ConfirmDialog;
import com.torvevel.lyprint.server.BackendServer;
import com.torvevel.lyprint.widget.OneTapDialog;

import es.voghdev.pdfviewpager.library.PDFViewPager;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothSocket;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTPageMar;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSectPr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PipedOutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Printing pipeline: the test answers as the printer through the Bluetooth socket.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PrintPipelineTest {
    /**
     * Used both to look up the remote device whose socket shadow is configured and as the address
     * passed to FscSppApiImp.connect.
     */
    private static final String MAC = "00:11:22:33:AA:BB";
    private Application app;
    /**
     * Set only by connect, so it stays null in tests that never connect, and tearDown checks for
     * that.
     */
    private ShadowBluetoothSocket socket;
    /**
     * Created by the first mediaStore call and kept for the rest of the test, so all inserted rows
     * share one in-memory database.
     */
    private ContentProvider media;
    /**
     * Holds every byte the app writes to the printer socket, appended from the app's thread; both
     * writers and take lock on this object.
     */
    private final ByteArrayOutputStream sent = new ByteArrayOutputStream();
    /**
     * Cursor into sent counting the bytes take has already handed out; drain and assertNothingSent
     * only see bytes past it.
     */
    private int read;

    @Before
    public void setUp() throws Exception {
        // 单例在同一沙箱的测试间保留，各测试重新创建
        ReflectionHelpers.setStaticField(PrinterDeviceUtil.class, "instance", null);
        ReflectionHelpers.setStaticField(FscSppApiImp.class, "instance", null);
        // Reset because closingStatusDialogSendsCancel leaves this static flag true, and the flag
        // would otherwise carry into the next test.
        PrintPreviewActivity.isCanclePrint = false;
        // FileProvider 按授权缓存目录，每个测试的 Application 目录不同
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        app = RuntimeEnvironment.getApplication();
        // Bluetooth is on in every test; whether a printer is connected depends only on whether
        // the test calls connect.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        CoreApplication.setUserId("1");          // 已登录（需要服务器的测试另行登录）
    }

    @After
    public void tearDown() throws IOException {
        if (socket != null) socket.getInputStreamFeeder().close();   // 结束读线程
    }

    // ---- print preview and print ----

    @Test
    public void twoPicturesPrintBothPagesWithCopiesAndDensityFromSettings() throws Exception {
        // Two 100x300 pictures; the preview helper has already checked that the counter reads 1/2.
        PrintPreviewActivity preview = preview(picture("a.png", 300), picture("b.png", 300));
        connect();
        preview.findViewById(R.id.text_print_setting).performClick();
        Dialog settings = ShadowDialog.getLatestDialog();
        ((RadioGroup) settings.findViewById(R.id.radio_group_density)).check(R.id.btn_dark);
        settings.findViewById(R.id.view_add).performClick();
        settings.findViewById(R.id.btn_confirm).performClick();
        assertEquals("图文/偏浓/2份", text(preview, R.id.text_print_desc));

        preview.findViewById(R.id.btn_print).performClick();
        // The expected stream for each copy is one 7-byte density command followed by both pages
        // in order, so two copies give density, a, b, density, a, b; assertNothingSent then rules
        // out a third copy.
        for (int copy = 0; copy < 2; copy++) {
            assertArrayEquals(new byte[]{0x1F, 0x72, 0, 0, 0, 0, 9}, take(7));   // 偏浓
            printPage();
            printPage();
        }
        assertNothingSent();
    }

    @Test
    public void pageRangeOneOfTwoPrintsOnePage() throws Exception {
        PrintPreviewActivity preview = preview(picture("a.png", 300), picture("b.png", 300));
        connect();
        preview.findViewById(R.id.text_print_range).performClick();
        Dialog range = ShadowDialog.getLatestDialog();
        ((WheelView) range.findViewById(R.id.wheelview_end)).setCurrentItem(0);
        range.findViewById(R.id.btn_confirm).performClick();
        assertEquals("第1-1页", text(preview, R.id.text_range_desc));

        preview.findViewById(R.id.btn_print).performClick();
        // Without a settings change the density command ends in 6, compared with 9 after choosing
        // dark in the previous test.
        assertArrayEquals(new byte[]{0x1F, 0x72, 0, 0, 0, 0, 6}, take(7));       // 适中
        printPage();
        assertNothingSent();
        Dialog status = ShadowDialog.getLatestDialog();                          // 第2页没有再处理
        assertEquals("正在打印第1张", ((TextView) status.findViewById(R.id.text_status)).getText().toString());
    }

    @Test
    public void closingStatusDialogSendsCancel() throws Exception {
        PrintPreviewActivity preview = preview(picture("a.png", 300));
        connect();
        preview.findViewById(R.id.btn_print).performClick();
        // Discards the density command so the next read starts at the first status query.
        take(7);
        assertArrayEquals(new byte[]{0x10, 0x04, 0x02}, take(3));                // 页已生成，正在查询状态
        Dialog status = ShadowDialog.getLatestDialog();
        assertEquals("正在打印第1张", ((TextView) status.findViewById(R.id.text_status)).getText().toString());
        // The dialog is closed while the app is still waiting for the answer to its first status
        // query.
        status.findViewById(R.id.btn_close).performClick();
        assertEquals("已取消打印", toast());
        assertTrue(PrintPreviewActivity.isCanclePrint);
        reply(0x12);                                                              // 状态应答之后不再发送
        // Exactly one byte is expected in the 1.5 s window; a second status query or any page
        // packet would make this comparison fail.
        assertArrayEquals(new byte[]{0x18}, drain());
    }

    @Test
    public void printWithoutPrinterOpensConnectPrompt() {
        PrintPreviewActivity preview = preview(picture("a.png", 300));
        // connect is never called here, so pressing print has no printer and must open the prompt
        // instead of sending anything.
        preview.findViewById(R.id.btn_print).performClick();
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(dialogText(prompt).contains(preview.getString(R.string.device_connect_dialog_title)));
        // Clicks the first view whose text contains the button label; the started activity is then
        // read from the application shadow.
        clickText(prompt, preview.getString(R.string.go_to_connect));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(DeviceListActivity.class.getName(), next.getComponent().getClassName());
    }

    // ---- the document list and WPS ----

    @Test
    public void docListFindsDocumentsInMediaStoreRefreshesAndShowsEmptyView() {
        // setup runs create, start and resume, so the list fragments query the provider straight
        // away; before any insert, the all tab must be empty.
        ActivityController<DocPrintActivity> controller = Robolectric.buildActivity(DocPrintActivity.class).setup();
        DocPrintActivity docs = controller.get();
        View empty = waitForList(docs, 0);
        assertEquals(View.VISIBLE, empty.getVisibility());

        // The modified values fix the expected order, newest first: e(6), c(4), b(3), a(2). d(5)
        // is left out because of its folder, and t.pdf(7) is left out as the app's own temp file
        // even though it is the newest.
        document("Download/a.pdf", "application/pdf", 2);
        document("Download/b.docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", 3);
        document("Download/c.txt", "text/plain", 4);
        document("Documents/d.txt", "text/plain", 5);                   // txt 只收下载、QQ、微信目录
        document("Download/e.xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet", 6);
        // Only the directory is created; t.pdf itself is never written, only its MediaStore row.
        new File(AppConstants.PATH.TEMP).mkdirs();
        mediaStore(new File(AppConstants.PATH.TEMP, "t.pdf").getAbsolutePath(), "application/pdf", 7);   // 应用自己的临时文件
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) empty.getRootView().findViewById(R.id.layout_refresh);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(refresh, "mListener")).onRefresh();
        waitFor(() -> !refresh.isRefreshing());
        assertEquals(View.GONE, empty.getVisibility());
        // titles reads laid-out children, so this also shows that rows exist once the empty view
        // is gone.
        assertEquals(Arrays.asList("e.xlsx", "c.txt", "b.docx", "a.pdf"), titles(refresh.findViewById(R.id.recyclerView)));

        SlidingTabLayout tabs = docs.findViewById(R.id.tab_layout);
        for (int tab : new int[]{1, 2, 3, 4, 0}) {          // 全部 → … → Excel → 全部
            ((View) tabs.getTitleView(tab).getParent()).performClick();
            // Idling after each click lets the pager switch pages and each tab load its list
            // before the next click.
            idle();
        }
        // After every tab has been visited, the all page still lists the same four files in the
        // same order.
        assertEquals(Arrays.asList("e.xlsx", "c.txt", "b.docx", "a.pdf"), pageTitles(docs, 0));
        // recreate rebuilds the activity as a configuration change does; page 1 showing only a.pdf
        // means the rebuilt fragments keep their per-tab filter.
        assertEquals(Arrays.asList("a.pdf"), pageTitles(controller.recreate().get(), 1));   // 旋转后各页仍按类型
    }

    @Test
    public void spreadsheetTapAsksForWpsAndWithoutWpsShowsInstallPrompt() {
        // A single row with the older Excel mime type, so waitForList below expects a count of 1.
        document("Download/e.xlsx", "application/vnd.ms-excel", 1);
        DocPrintActivity docs = Robolectric.buildActivity(DocPrintActivity.class).setup().get();
        // getRootView climbs to the window root, and findViewById returns the first RecyclerView
        // found under it.
        RecyclerView list = waitForList(docs, 1).getRootView().findViewById(R.id.recyclerView);
        list.getChildAt(0).performClick();
        idle();
        // ConfirmDialog is looked up by its tag; the test only requires its content view to be a
        // TextView.
        DialogFragment ask = (DialogFragment) docs.getSupportFragmentManager().findFragmentByTag(ConfirmDialog.TAG);
        assertTrue(ask.getView().findViewById(R.id.tv_content) instanceof TextView);
        // Confirming while no WPS package is registered in the package manager shadow is expected
        // to bring up the OneTapDialog.
        ask.getView().findViewById(R.id.tv_confirm).performClick();
        idle();
        assertNotNull(docs.getSupportFragmentManager().findFragmentByTag(OneTapDialog.TAG));
    }

    // ---- open a document ----

    @Test
    public void pdfFromListOpensPagesAndPrintsAllPages() throws Exception {
        // Creates a one-byte placeholder file with its MediaStore row; the next line overwrites it
        // with a real two-page PDF.
        File pdf = document("Download/a.pdf", "application/pdf", 1);
        pdf(pdf, "page one", "page two");
        DocPrintActivity docs = Robolectric.buildActivity(DocPrintActivity.class).setup().get();
        RecyclerView list = waitForList(docs, 1).getRootView().findViewById(R.id.recyclerView);
        list.getChildAt(0).performClick();
        // The list click starts the detail screen and passes the path in the url extra.
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(pdf.getAbsolutePath(), open.getStringExtra("url"));

        // The started intent is passed back into Robolectric, so the detail screen is built with
        // the same extras.
        DocPrintDetailActivity detail = Robolectric.buildActivity(DocPrintDetailActivity.class, open).setup().get();
        assertEquals("1/2", text(detail, R.id.text_current_page));
        detail.findViewById(R.id.btn_next).performClick();
        assertEquals("2/2", text(detail, R.id.text_current_page));
        // A second next on the last page stays on 2/2 and shows the last-page toast instead.
        detail.findViewById(R.id.btn_next).performClick();
        assertEquals(detail.getString(R.string.is_last_page), toast());

        ((RadioGroup) detail.findViewById(R.id.radio_group_print_area)).check(R.id.btn_all_page);
        // The preview may start only after further work, so the test polls until an activity has
        // been started rather than reading it at once.
        detail.findViewById(R.id.title_right).performClick();
        waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent print = shadowOf(app).getNextStartedActivity();
        assertEquals(PrintPreviewActivity.class.getName(), print.getComponent().getClassName());
        assertEquals("/app/docprintdetail", print.getStringExtra("from"));
        // With all pages selected, both PDF pages become picture paths in the pics extra.
        assertEquals(2, print.getStringArrayListExtra("pics").size());
    }

    @Test
    public void wordFileIsConvertedByServerAndShown() throws Exception {
        // Starts the local backend, which is why the stored remote URL below must point at
        // 127.0.0.1.
        TestServer.start();
        TestServer.login("13800000000");
        File docx = document("Download/b.docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", 1);
        docx(docx, "Word to PDF");
        DocPrintDetailActivity detail = Robolectric.buildActivity(DocPrintDetailActivity.class,
                new Intent(app, DocPrintDetailActivity.class).putExtra("url", docx.getAbsolutePath())).setup().get();
        PDFViewPager pager = detail.findViewById(R.id.pdfview);
        // The adapter appears only once conversion and download have finished, hence the wait.
        waitFor(() -> pager.getAdapter() != null);
        assertEquals(View.VISIBLE, pager.getVisibility());
        assertEquals("1/1", text(detail, R.id.text_current_page));
        // The app stores the converted file's remote URL in SPUtils under the local path. The
        // downloaded copy is found in the download directory by the URL's file name, and its text
        // must equal the paragraph.
        String remote = SPUtils.getInstance().getString(docx.getAbsolutePath());
        assertTrue(remote.startsWith("http://127.0.0.1:"));
        try (PDDocument document = Loader.loadPDF(new File(AppConstants.PATH.DOWNLOAD, FileUtils.getFileName(remote)))) {
            assertEquals("Word to PDF", new PDFTextStripper().getText(document).trim());
        }
    }

    @Test
    public void wordFileOfflineBecomesHtmlWithItsTextSizeOrGoesToWps() throws Exception {
        File docx = document("Download/b.docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document", 1);
        docx(docx, "离线转换 offline");
        // With no active network, the document is expected to be converted on the device and
        // loaded into the WebView as an HTML file.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        DocPrintDetailActivity detail = Robolectric.buildActivity(DocPrintDetailActivity.class,
                new Intent(app, DocPrintDetailActivity.class).putExtra("url", docx.getAbsolutePath())).setup().get();
        WebView web = detail.findViewById(R.id.webview);
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        // Strips the file-scheme prefix from the loaded URL to read the HTML file from disk.
        File html = new File(shadowOf(web).getLastLoadedUrl().substring("file:///".length()));
        assertTrue(new String(Files.readAllBytes(html.toPath()), "UTF-8").contains("离线转换 offline"));
        SeekBar size = detail.findViewById(R.id.seekbar_textsize);
        // The listener is called directly with fromUser true. The looper is then advanced 100 ms
        // before the text zoom is checked, so any delayed update has run.
        shadowOf(size).getOnSeekBarChangeListener().onProgressChanged(size, 30, true);   // 字号拖到 30
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(60, web.getSettings().getTextZoom());

        ComponentName wps = new ComponentName("cn.wps.moffice_eng", "cn.wps.moffice_eng.Main");   // 装有 WPS：先问，确定后交给它
        // The activity is given a MAIN/LAUNCHER filter so the package manager shadow reports the
        // package as installed and launchable.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(wps);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(wps, launcher);
        // A second detail screen, built after WPS is registered, asks first; confirming starts an
        // activity in the WPS package with the Word mime type.
        DocPrintDetailActivity again = Robolectric.buildActivity(DocPrintDetailActivity.class,
                new Intent(app, DocPrintDetailActivity.class).putExtra("url", docx.getAbsolutePath())).setup().get();
        idle();
        ((DialogFragment) again.getSupportFragmentManager().findFragmentByTag(ConfirmDialog.TAG)).getView().findViewById(R.id.tv_confirm).performClick();
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(wps.getPackageName(), sent.getComponent().getPackageName());
        assertEquals("application/msword", sent.getType());
    }

    @Test
    public void unsupportedFileHasNoPagesToPrint() throws Exception {
        // A one-byte rtf file in the cache directory, outside MediaStore.
        File rtf = new File(app.getCacheDir(), "f.rtf");
        Files.write(rtf.toPath(), new byte[]{1});
        DocPrintDetailActivity detail = Robolectric.buildActivity(DocPrintDetailActivity.class,
                new Intent(app, DocPrintDetailActivity.class).putExtra("url", rtf.getAbsolutePath())).setup().get();
        assertEquals("不支持rtf", toast());
        View print = detail.findViewById(R.id.title_right);
        // The print button stays enabled even though the type is unsupported; pressing it must end
        // with the failure toast and the loading view hidden.
        assertTrue(print.isEnabled());
        print.performClick();
        waitFor(() -> "图片生成失败".equals(toast()));
        assertEquals(View.GONE, detail.findViewById(R.id.view_loading).getVisibility());
    }

    @Test
    public void loggedOutDocumentScreenCloses() {
        // Clears the user id set in setUp, so the detail screen finishes during setup; the path
        // does not need to exist.
        CoreUtil.clearLoginInfo();
        DocPrintDetailActivity detail = Robolectric.buildActivity(DocPrintDetailActivity.class,
                new Intent(app, DocPrintDetailActivity.class).putExtra("url", "/none.pdf")).setup().get();
        assertTrue(detail.isFinishing());
    }

    @Test
    public void txtFileIsTurnedIntoPdfAndShown() throws Exception {
        File txt = document("Download/c.txt", "text/plain", 1);
        // The text is encoded with the platform charset and has two lines mixing Chinese, Latin
        // letters and digits.
        Files.write(txt.toPath(), "打印测试 Hello 123\n第二行".getBytes());
        DocPrintDetailActivity detail = Robolectric.buildActivity(DocPrintDetailActivity.class,
                new Intent(app, DocPrintDetailActivity.class).putExtra("url", txt.getAbsolutePath())).setup().get();
        PDFViewPager pager = detail.findViewById(R.id.pdfview);
        waitFor(() -> pager.getAdapter() != null);
        assertEquals("1/1", text(detail, R.id.text_current_page));
        // Reads the activity's private url field, which is expected to hold the generated PDF's
        // path rather than the txt path.
        String pdfPath = ReflectionHelpers.getField(detail, "url");
        try (PDDocument document = Loader.loadPDF(new File(pdfPath))) {
            assertEquals("打印测试 Hello 123\n第二行", new PDFTextStripper().getText(document).trim());
        }
        Bitmap page = ((CustomPDFAdapter) pager.getAdapter()).getBitmap(0);
        // For a page of height H, rows 0 to H/8 must hold more than 500 dark pixels and rows H/2
        // to H none, so the text sits only near the top.
        assertTrue(darkPixels(page, 0, page.getHeight() / 8) > 500);               // 文字画在页面顶部
        assertEquals(0, darkPixels(page, page.getHeight() / 2, page.getHeight()));
    }

    // ---- print history ----

    @Test
    public void printHistoryReachesServerOncePerSource() throws Exception {
        // The server object records each print-history request and each uploaded file.
        BackendServer server = TestServer.start();
        TestServer.login("13800000000");
        File pdf = document("Download/a.pdf", "application/pdf", 1);
        pdf(pdf, "page one");
        // from and srcUrl mark the preview as coming from the document screen with a source file;
        // pics holds a single picture page.
        PrintPreviewActivity preview = Robolectric.buildActivity(PrintPreviewActivity.class, new Intent(app, PrintPreviewActivity.class)
                .putExtra("from", "/app/docprintdetail").putExtra("srcUrl", pdf.getAbsolutePath())
                .putStringArrayListExtra("pics", new ArrayList<>(Arrays.asList(picture("p.png", 300))))).setup().get();
        connect();
        // Prints the same source twice; in the second round the wait returns at once because the
        // first record already exists.
        for (int i = 0; i < 2; i++) {
            preview.findViewById(R.id.btn_print).performClick();
            take(7);
            printPage();
            waitFor(() -> !server.printHistory.isEmpty());
        }
        // drain gives any late request 1.5 s to arrive before the records are counted.
        drain();
        // Two prints still yield one record: history is sent once per source.
        assertEquals(1, server.printHistory.size());
        JsonObject record = server.printHistory.get(0);
        assertEquals("a.pdf", record.get("title").getAsString());
        assertEquals("pdf", record.get("fileType").getAsString());
        assertEquals(1, record.get("type").getAsInt());
        String url = record.get("dataUrl").getAsString();
        assertEquals(url, record.getAsJsonArray("fileUrls").get(0).getAsString());
        // The server keys stored files by the part of the URL starting at "upload/"; the stored
        // bytes must equal the local PDF.
        assertArrayEquals(Files.readAllBytes(pdf.toPath()), server.files.get(url.substring(url.indexOf("upload/"))));
    }

    // ---- A4 helpers ----

    @Test
    public void tallPictureIsCroppedIntoA4Pages() {
        // The single pic extra, not the pics list, hands the preview one tall image to split.
        PrintPreviewActivity preview = Robolectric.buildActivity(PrintPreviewActivity.class,
                new Intent(app, PrintPreviewActivity.class).putExtra("pic", picture("tall.png", 1000))).setup().get();
        // The counter stays empty until splitting is done; at 139 rows per page, seven full pages
        // cover 973 rows and the remaining 27 rows form the eighth.
        waitFor(() -> text(preview, R.id.text_current_page).length() > 0);
        // 宽 100、高 1000：每页 139 行，共 8 页
        assertEquals("1/8", text(preview, R.id.text_current_page));
    }

    // ---- helpers ----

    /** 文档所在的文件，加进 MediaStore（date_modified 决定顺序） */
    private File document(String path, String mime, long modified) {
        // Paths are relative to the external storage root, so "Download/a.pdf" lands in the
        // Download folder that the list filters on.
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try {
            // One byte is enough for a list entry; tests that need real content overwrite it with
            // a PDF, a DOCX or plain text.
            Files.write(file.toPath(), new byte[]{1});
        } catch (IOException e) {
            // Turns I/O failures into test failures so callers need no throws clause.
            throw new AssertionError(e);
        }
        mediaStore(file.getAbsolutePath(), mime, modified);
        return file;
    }

    private void mediaStore(String path, String mime, long modified) {
        if (media == null) {
            // Registered under the authority "media", which is the MediaStore authority, so the
            // helper's inserts and the app's queries on MediaStore URIs reach this provider.
            ProviderInfo info = new ProviderInfo();
            info.authority = "media";
            media = Robolectric.buildContentProvider(MediaFiles.class).create(info).get();
        }
        ContentValues values = new ContentValues();
        values.put(MediaStore.Files.FileColumns.DATA, path);
        values.put(MediaStore.Files.FileColumns.MIME_TYPE, mime);
        values.put(MediaStore.Files.FileColumns.DATE_MODIFIED, modified);
        // Only path, mime type and modified time are set; _size stays null in every row.
        app.getContentResolver().insert(MediaStore.Files.getContentUri("external"), values);
    }

    /** MediaStore 的文件表：查询照原样执行调用方的条件与排序 */
    public static class MediaFiles extends ContentProvider {
        private SQLiteDatabase db;

        @Override
        public boolean onCreate() {
            // create(null) opens an in-memory database that lives as long as this provider.
            db = SQLiteDatabase.create(null);
            // Column names match the MediaStore columns the helper writes, and the app's selection
            // and sortOrder run as SQL against them, so a query on any other column fails.
            db.execSQL("create table files (_data text, _size integer, mime_type text, date_modified integer)");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Ignores the URI, so every MediaStore URI reads the same table, and returns the
            // cursor as SQLite produced it.
            return db.query("files", projection, selection, args, null, null, sortOrder);
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Every row goes into the one table whatever the URI; the URI returned is the one
            // passed in, not a row URI.
            db.insert("files", null, values);
            return uri;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Delete and update leave the table unchanged and report zero affected rows.
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** “全部”页的列表读完后返回其空视图 */
    private View waitForList(DocPrintActivity docs, int count) {
        // The first fragment in the manager is taken to be the all tab.
        Fragment all = docs.getSupportFragmentManager().getFragments().get(0);
        RecyclerView list = all.getView().findViewById(R.id.recyclerView);
        // The adapter is only present once the first load has completed, so the wait marks that
        // the list has been read.
        waitFor(() -> list.getAdapter() != null);
        layout(list);
        // Counts adapter items rather than laid-out rows, so the check holds even past one screen.
        assertEquals(count, list.getAdapter().getItemCount());
        return all.getView().findViewById(R.id.view_empty);
    }

    /** 分页第 page 页读完后列出的文件名 */
    private List<String> pageTitles(DocPrintActivity docs, int page) {
        // FragmentPagerAdapter tags its fragments "android:switcher:<pager id>:<position>", so
        // this fetches a tab's fragment by position without using the tab bar.
        View view = docs.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + page).getView();
        waitFor(() -> !((SwipeRefreshLayout) view.findViewById(R.id.layout_refresh)).isRefreshing());
        return titles(view.findViewById(R.id.recyclerView));
    }

    private static List<String> titles(RecyclerView list) {
        // Only laid-out children are read, so at most the rows fitting in 1920 px are returned, in
        // order from the top.
        layout(list);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) titles.add(((TextView) list.getChildAt(i).findViewById(R.id.text_title)).getText().toString());
        return titles;
    }

    private static void layout(RecyclerView view) {
        // An exact 1080 px width, a height of at most 1920 px, then layout at the measured size
        // make RecyclerView create child rows without a window.
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        view.layout(0, 0, 1080, view.getMeasuredHeight());
    }

    /** 一段文字的 A4 Word 文档 */
    private static void docx(File file, String text) throws IOException {
        try (XWPFDocument word = new XWPFDocument(); FileOutputStream out = new FileOutputStream(file)) {
            word.createStyles();
            // Page size and margins are in twentieths of a point: 11906 by 16838 is A4, and 1134
            // is 2 cm, used for all four sides and for header and footer.
            CTSectPr page = word.getDocument().getBody().addNewSectPr();
            page.addNewPgSz().setW(BigInteger.valueOf(11906));
            page.getPgSz().setH(BigInteger.valueOf(16838));
            CTPageMar margin = page.addNewPgMar();
            BigInteger cm2 = BigInteger.valueOf(1134);
            margin.setTop(cm2);
            margin.setBottom(cm2);
            margin.setLeft(cm2);
            margin.setRight(cm2);
            margin.setHeader(cm2);
            margin.setFooter(cm2);
            // One paragraph with one run, so the converted output carries only this text.
            word.createParagraph().createRun().setText(text);
            word.write(out);
        }
    }

    /** 每页一行文字的 PDF */
    private static void pdf(File file, String... lines) throws IOException {
        try (PDDocument document = new PDDocument()) {
            for (String line : lines) {
                // Each line gets its own A4 page, so the page count equals the number of lines.
                PDPage page = new PDPage(PDRectangle.A4);
                document.addPage(page);
                try (PDPageContentStream content = new PDPageContentStream(document, page)) {
                    content.beginText();
                    content.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 24);
                    // PDF coordinates start bottom-left, so y 760 on an A4 page about 842 pt high
                    // places the text near the top.
                    content.newLineAtOffset(60, 760);
                    content.showText(line);
                    content.endText();
                }
            }
            document.save(file);
        }
    }

    private static int darkPixels(Bitmap bitmap, int fromRow, int toRow) {
        int dark = 0;
        for (int y = fromRow; y < toRow; y++)
            for (int x = 0; x < bitmap.getWidth(); x++) if (Color.red(bitmap.getPixel(x, y)) < 128) dark++;
        return dark;
    }

    private PrintPreviewActivity preview(String... pics) {
        // Each path becomes one preview page; the helper checks that the counter shows page 1 of
        // that many.
        Intent intent = new Intent(app, PrintPreviewActivity.class).putStringArrayListExtra("pics", new ArrayList<>(Arrays.asList(pics)));
        PrintPreviewActivity preview = Robolectric.buildActivity(PrintPreviewActivity.class, intent).setup().get();
        assertEquals("1/" + pics.length, text(preview, R.id.text_current_page));
        return preview;
    }

    /** 宽 100 的白底图片，每 10 行一道黑线 */
    private String picture(String name, int height) {
        Bitmap bitmap = Bitmap.createBitmap(100, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.WHITE);
        // Example: height 300 gives black lines at rows 0, 10, …, 290, thirty lines each 80 px
        // wide from x 10 to 89, on white.
        for (int y = 0; y < height; y += 10) for (int x = 10; x < 90; x++) bitmap.setPixel(x, y, Color.BLACK);
        // Reusing a name overwrites the earlier file in the cache directory.
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the lines survive exactly; the quality argument has no effect
            // for PNG.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return file.getAbsolutePath();
    }

    /** 打印机连上；App 写出的字节收进 sent（不经 1 KB 的管道，不会阻塞） */
    private void connect() throws IOException {
        // getInstance is called before FscSppApiImp connects, and the wait below polls the same
        // instance's isConnected.
        PrinterDeviceUtil.getInstance();
        socket = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC).createRfcommSocketToServiceRecord(FscSppApiImp.SPP_UUID));
        // All write paths are overridden, so the pipe is never connected; bytes go straight into
        // sent under its lock, and flush does nothing.
        socket.setOutputStream(new PipedOutputStream() {
            @Override
            public void write(int b) {
                synchronized (sent) {
                    sent.write(b);
                }
            }

            @Override
            public void write(byte[] b, int off, int len) {
                synchronized (sent) {
                    sent.write(b, off, len);
                }
            }

            @Override
            public void flush() {
            }
        });
        FscSppApiImp.getInstance().connect(MAC);
        // Runs the main looper until PrinterDeviceUtil reports connected, failing after 20
        // seconds.
        waitFor(() -> PrinterDeviceUtil.getInstance().isConnected());
    }

    /** 打印机收一页：状态查询两次，逐包应答，最后回 C0 */
    private void printPage() throws IOException {
        assertArrayEquals(new byte[]{0x10, 0x04, 0x02}, take(3));
        reply(0x12);
        assertArrayEquals(new byte[]{0x10, 0x04, 0x03}, take(3));
        reply(0x12);
        // Starts at 1 so the first header is read. Each header then resets the total from its byte
        // 2, so the loop ends after that many packets.
        int packets = 1;
        for (int i = 0; i < packets; i++) {
            byte[] head = take(6);                   // 每包第 2 字节为包数，4、5 为长度
            packets = head[2];
            // Example: bytes 4 and 5 of 0x10 and 0x02 give a little-endian length of 0x0210 = 528.
            // The whole packet is 528 + 4 bytes and 6 are already read, so 526 more are taken.
            take(((head[4] & 0xFF) | (head[5] & 0xFF) << 8) + 4 - 6);
            // Each packet is acknowledged with three bytes before the next header is awaited.
            reply(0xA5, 0x01, 0x00);
        }
        // After the last packet, one final byte ends the page.
        reply(0xC0);
    }

    private void reply(int... bytes) throws IOException {
        // Bytes written to the feeder become readable on the socket's input stream; flush pushes
        // them through.
        for (int b : bytes) socket.getInputStreamFeeder().write(b);
        socket.getInputStreamFeeder().flush();
    }

    /** App 发给打印机的下 n 个字节，等待期间让主线程运行 */
    private byte[] take(int n) {
        // Waits until at least n unread bytes exist and never returns fewer, so a byte that is
        // never sent ends in the 20-second timeout.
        waitFor(() -> sent.size() - read >= n);
        byte[] out;
        synchronized (sent) {
            // The copy is made under the lock so an app write cannot change the buffer midway.
            out = Arrays.copyOfRange(sent.toByteArray(), read, read + n);
        }
        // read is changed outside the lock because only the test thread uses it.
        read += n;
        return out;
    }

    /** 1.5 秒内 App 又发出的全部字节 */
    private byte[] drain() {
        long end = System.currentTimeMillis() + 1500;
        while (System.currentTimeMillis() < end) pause();
        return take(sent.size() - read);
    }

    private void assertNothingSent() {
        assertEquals(0, drain().length);
    }

    private void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            pause();
        }
        // A last idle runs main-thread work queued by whatever made the condition true.
        idle();
    }

    private static void pause() {
        idle();
        try {
            // The short sleep gives background threads time between looper runs; an interrupt only
            // shortens it.
            Thread.sleep(5);
        } catch (InterruptedException ignored) {
        }
    }

    private static void idle() {
        // Runs the main-looper tasks that are due now, without advancing the looper's clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static String toast() {
        idle();
        Toast toast = ShadowToast.getLatestToast();
        String plain = ShadowToast.getTextOfLatestToast();
        // A toast made with text returns that text; a toast with a custom view has none, so the
        // text of its TextViews is gathered and trimmed instead.
        if (plain != null && !plain.isEmpty()) return plain;
        StringBuilder out = new StringBuilder();
        collect(toast.getView(), out);
        return out.toString().trim();
    }

    private static String dialogText(Dialog dialog) {
        StringBuilder out = new StringBuilder();
        // Walks from the decor view, so title, message and button labels all end up in the string,
        // one per line.
        collect(dialog.getWindow().getDecorView(), out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Depth-first, parent before children; Button extends TextView, so button labels are
        // included too.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    private static void clickText(Dialog dialog, String label) {
        ArrayList<View> found = new ArrayList<>();
        // findViewsWithText matches views whose text contains the label. The first match is
        // clicked, an empty result throws, and idle then runs what the click posted.
        dialog.getWindow().getDecorView().findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
        idle();
    }
}
