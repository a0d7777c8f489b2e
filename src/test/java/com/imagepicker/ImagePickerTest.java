/*
 * Robolectric tests that drive the image picker, the picture source chooser, crop, filter, preview
 * and QR scanner screens end to end against a fake MediaStore. setUp writes three small PNGs into
 * the shared Pictures/Camera folder and hands their paths to MediaProvider through a static field.
 * It then registers that provider under the MediaStore authority. Each test opens an activity,
 * clicks views found by id or by their visible text, and pumps the main looper with waitFor until
 * background work lands. It then checks the result intent, toasts and dialogs through Robolectric
 * shadows.
 */
package com.imagepicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.zxing.activity.CaptureActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Random;
import java.util.function.BooleanSupplier;

/**
 * The image picker and the QR scanner: album picking, the picture source chooser, camera, crop,
 * filter, preview and QR scanning, driven through the screens.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePickerTest {
    private Application app;
    /**
     * Absolute paths in write order; with the take-photo cell shown, album index i sits at grid
     * position i + 1, so clicking positions 1 and 2 picks album.subList(0, 2).
     */
    private final ArrayList<String> album = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Grants storage and camera up front, so the screens' permission checks pass without a
        // runtime prompt.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Camera");
        dir.mkdirs();
        for (int i = 0; i < 3; i++) {
            File file = new File(dir, "img" + i + ".png");
            // Widths 40, 41 and 42 and a red channel of 0, 60 and 120 give each file different
            // pixels and bytes.
            writePng(file, 40 + i, 30, Color.rgb(60 * i, 100, 200));
            album.add(file.getAbsolutePath());
        }
        // The provider keeps this same list object, not a copy, so paths a test appends later are
        // also returned by queries.
        MediaProvider.rows = album;
        // Registering under MediaStore.AUTHORITY routes the screens' content resolver queries on
        // media URIs to MediaProvider.
        Robolectric.buildContentProvider(MediaProvider.class).create(MediaStore.AUTHORITY);
    }

    /** The device's MediaStore: the album's pictures, newest first. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Set by setUp before the provider is created; read on every query, never copied.
         */
        static ArrayList<String> rows;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Ignores the URI, projection, selection and sort order: every query returns one row
            // per path, in list order, with the file name as DISPLAY_NAME.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME});
            for (String path : rows) cursor.addRow(new Object[]{path, new File(path).getName()});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded; it holds no state of its own.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are accepted as no-ops: nothing is stored, and callers get null or zero rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /**
     * Fills a w by h ARGB_8888 bitmap with one color and saves it as PNG, overwriting any existing
     * file; PNG is lossless, so the quality argument has no effect.
     */
    private static void writePng(File file, int w, int h, int color) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // runs the main looper until the background work the screen started has come back
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds, each advancing the looper clock 20 ms and sleeping 10 ms of real
        // time so background threads can post back; that is about 5 s of real waiting before the
        // assert fails with "timed out".
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    /**
     * Depth-first search from view; returns the first TextView whose text equals text exactly, or
     * null when none does.
     */
    private static TextView findText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return (TextView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static void clickDialogItem(String text) {
        // Searches only the most recently shown dialog; the assert fails with the wanted text as
        // its message when no item matches.
        TextView item = findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        assertNotNull(text, item);
        item.performClick();
    }

    /**
     * isCompress false keeps the picked files as they are, so result paths equal album paths; the
     * "extra" value "3" comes back unchanged in the result intent.
     */
    private static Intent pickerIntent(boolean single, int maxCount) {
        return new Intent(RuntimeEnvironment.getApplication(), ImagePickerActivity.class)
                .putExtra("isSingle", single).putExtra("maxCount", maxCount)
                .putExtra("isCompress", false).putExtra("extra", "3");
    }

    // the grid holds the three pictures, after the take-photo cell unless the caller hides it
    private ImagePickerActivity openPicker(Intent intent) throws InterruptedException {
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, intent).setup().get();
        RecyclerView grid = picker.findViewById(R.id.recyclerView);
        // Read after setup, since the activity decides from its intent whether the take-photo cell
        // leads the grid.
        int cells = picker.showTakePhoto ? 4 : 3;
        // Waits for the item count and for the last cell's holder to be bound, so cell() can reach
        // every position without a null holder.
        waitFor(() -> grid.getAdapter().getItemCount() == cells && grid.findViewHolderForAdapterPosition(cells - 1) != null);
        return picker;
    }

    private static View cell(ImagePickerActivity picker, int position, int id) {
        RecyclerView grid = picker.findViewById(R.id.recyclerView);
        // Throws NullPointerException when the position has no laid-out holder, so callers first
        // wait as openPicker does.
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    @Test
    public void albumPicksOneOrSeveralUpToMaxCount() throws Exception {
        // maxCount 2 with three check boxes clicked: the third click is refused and a toast names
        // the limit.
        ImagePickerActivity multi = openPicker(pickerIntent(false, 2));
        for (int position = 1; position <= 3; position++) {
            cell(multi, position, R.id.view_checked).performClick();
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(findText(ShadowToast.getLatestToast().getView(), "最多只能选择2张图片"));
        multi.findViewById(R.id.btn_complete).performClick();
        // The result is built in the background, so the test waits for finish before reading it.
        waitFor(multi::isFinishing);
        ShadowActivity shadow = shadowOf(multi);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(album.subList(0, 2), shadow.getResultIntent().getStringArrayListExtra("pics"));
        assertEquals("3", shadow.getResultIntent().getStringExtra("extra"));

        ImagePickerActivity single = openPicker(pickerIntent(true, 1));
        // In single mode a tap on the picture itself picks it and finishes; position 3 is
        // album.get(2).
        cell(single, 3, R.id.img_prew).performClick();
        waitFor(single::isFinishing);
        assertEquals(album.get(2), shadowOf(single).getResultIntent().getStringExtra("pic"));

        // that picture broken, over Luban's 100 KB and compressed: told, and the picker stays
        Files.write(new File(album.get(2)).toPath(), new byte[200 * 1024]);
        ImagePickerActivity broken = openPicker(pickerIntent(true, 1).putExtra("isCompress", true));
        // The cell stays enabled for a broken file; the failure only shows after the tap, as a
        // toast, while the picker stays open.
        assertTrue(cell(broken, 3, R.id.img_prew).isEnabled());
        cell(broken, 3, R.id.img_prew).performClick();
        waitFor(() -> findText(ShadowToast.getLatestToast().getView(), "图片处理失败") != null);
        assertTrue(!broken.isFinishing());
    }

    @Test
    public void chooserPhotosReturnsPicAndPics() throws Exception {
        Intent start = new Intent(app, ImagePicker.class).putExtra("extra", "2").putExtra("maxCount", 1);
        ImagePicker chooser = Robolectric.buildActivity(ImagePicker.class, start).setup().get();
        // "相片" starts the album picker for a result with request code 100.
        clickDialogItem("相片");
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult album = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(ImagePickerActivity.class.getName(), album.intent.getComponent().getClassName());
        assertEquals(100, album.requestCode);

        // the album screen as the chooser opened it: one picture, compressed
        ImagePickerActivity picker = openPicker(album.intent);
        cell(picker, 1, R.id.view_checked).performClick();
        picker.findViewById(R.id.btn_complete).performClick();
        waitFor(picker::isFinishing);
        Intent picked = shadowOf(picker).getResultIntent();
        // Only checks that a file exists at the returned path, since compression may write a new
        // file.
        assertTrue(new File(picked.getStringExtra("pic")).isFile());

        // Feeding the picker's result back makes the chooser finish with pic, a one-item pics
        // list, and its own start extra "2".
        shadowOf(chooser).receiveResult(album.intent, Activity.RESULT_OK, picked);
        Intent result = shadowOf(chooser).getResultIntent();
        assertTrue(chooser.isFinishing());
        assertEquals(picked.getStringExtra("pic"), result.getStringExtra("pic"));
        assertEquals(Arrays.asList(picked.getStringExtra("pic")), result.getStringArrayListExtra("pics"));
        assertEquals("2", result.getStringExtra("extra"));

        // to be cropped, a broken picture over Luban's 100 KB: told, and the chooser ends with no result
        File broken = new File(app.getCacheDir(), "broken.png");
        Files.write(broken.toPath(), new byte[200 * 1024]);
        // With isCrop the chosen picture is prepared before cropping; a broken one ends the
        // chooser with a toast, and no crop screen is started.
        chooser = Robolectric.buildActivity(ImagePicker.class, new Intent(start).putExtra("isCrop", true)).setup().get();
        clickDialogItem("相片");
        shadowOf(Looper.getMainLooper()).idle();
        album = shadowOf(chooser).getNextStartedActivityForResult();
        shadowOf(chooser).receiveResult(album.intent, Activity.RESULT_OK, new Intent().putExtra("pic", broken.getAbsolutePath()));
        waitFor(chooser::isFinishing);
        assertNotNull(findText(ShadowToast.getLatestToast().getView(), "图片处理失败"));
        assertNull(shadowOf(chooser).getNextStartedActivityForResult());
    }

    // the chooser's 拍照: the camera app writes a copy of `photo` where EXTRA_OUTPUT points
    private ImagePicker takePhoto(Intent start, File photo) throws Exception {
        // The controller is kept so the test can pause and resume the chooser around the camera
        // step.
        ActivityController<ImagePicker> controller = Robolectric.buildActivity(ImagePicker.class, start).setup();
        ImagePicker chooser = controller.get();
        clickDialogItem("拍照");
        shadowOf(Looper.getMainLooper()).idle(); // the permission answer
        ShadowActivity.IntentForResult camera = shadowOf(chooser).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        assertEquals(101, camera.requestCode);
        // Pausing before the file appears and resuming after gives the chooser the lifecycle it
        // gets on a device while another app is in front.
        controller.pause(); // the camera app comes to the front

        Uri output = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes under ImagePicker.getStorageDir("temp") using the output URI's last path segment
        // as the file name, so this relies on the chooser putting its capture file in that folder
        // with that name.
        Files.copy(photo.toPath(), new File(ImagePicker.getStorageDir("temp"), output.getLastPathSegment()).toPath());
        controller.resume();
        // A null data intent matches a camera app that only writes to EXTRA_OUTPUT; the chooser
        // must read its own file.
        shadowOf(chooser).receiveResult(camera.intent, Activity.RESULT_OK, null);
        waitFor(chooser::isFinishing);
        return chooser;
    }

    @Test
    public void takePhotoThroughTheCameraIntent() throws Exception {
        // on a device the shared Pictures folder lies under the external storage root that the
        // FileProvider's external-path names; Robolectric keeps the two apart
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).getParentFile().toPath());
        // Empties FileProvider's static cache so its paths are resolved again against the external
        // storage root set just above.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        File photo = new File(app.getCacheDir(), "photo.png");
        writePng(photo, 64, 48, Color.RED);
        // isBackup asks for a backup copy too; one path comes back in backupPaths.
        ImagePicker chooser = takePhoto(new Intent(app, ImagePicker.class).putExtra("isBackup", true), photo);

        Intent result = shadowOf(chooser).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        String pic = result.getStringExtra("pic");
        // A width of 64 shows the small photo came back unscaled.
        assertEquals(64, BitmapFactory.decodeFile(pic).getWidth());
        assertEquals(Arrays.asList(pic), result.getStringArrayListExtra("pics"));
        assertEquals(1, result.getStringArrayListExtra("backupPaths").size());

        // a photo over Luban's 100 KB with no room to write the compressed copy: the photo itself
        File cache = new File(app.getExternalCacheDir(), Environment.DIRECTORY_PICTURES);
        // File.delete only removes an empty directory, so Backup goes first; the assert then
        // checks that Pictures was swapped for a plain file, which blocks writes beneath it.
        new File(cache, "Backup").delete();
        assertTrue(cache.delete() && cache.createNewFile());
        Bitmap noise = Bitmap.createBitmap(250, 250, Bitmap.Config.ARGB_8888);
        Random random = new Random(1);
        // OR with Color.BLACK sets alpha to 0xFF, so every pixel is opaque random color; 250 by
        // 250 noise compresses poorly and the PNG stays large, and seed 1 makes the bytes repeat
        // from run to run.
        for (int i = 0; i < 250 * 250; i++) noise.setPixel(i % 250, i / 250, random.nextInt() | Color.BLACK);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            noise.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        chooser = takePhoto(new Intent(app, ImagePicker.class), photo);
        assertEquals(Activity.RESULT_OK, shadowOf(chooser).getResultCode());
        pic = shadowOf(chooser).getResultIntent().getStringExtra("pic");
        // Byte-for-byte equal, so the photo was returned as is when its compressed copy could not
        // be written.
        assertArrayEquals(Files.readAllBytes(photo.toPath()), Files.readAllBytes(new File(pic).toPath()));

        // a broken photo that can't be decoded: told, and the chooser ends with no result
        Files.write(photo.toPath(), new byte[200 * 1024]);
        chooser = takePhoto(new Intent(app, ImagePicker.class), photo);
        // A photo that can't be decoded yields RESULT_CANCELED, a toast, and the progress dialog
        // closed.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(chooser).getResultCode());
        assertNotNull(findText(ShadowToast.getLatestToast().getView(), "图片处理失败"));
        assertTrue(!ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void cropToFixedRatioAfterRotating() throws Exception {
        // left half red, right half blue
        File src = new File(app.getCacheDir(), "crop.png");
        Bitmap bitmap = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.BLUE);
        canvas.clipRect(0, 0, 100, 100);
        // The clip limits the second fill to the left 100 by 100 square, giving red on the left
        // and blue on the right.
        canvas.drawColor(Color.RED);
        try (FileOutputStream out = new FileOutputStream(src)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(app, ImageCropActivity.class)
                .putExtra("srcPath", src.getAbsolutePath()).putExtra("ratioX", 1).putExtra("ratioY", 2);
        ImageCropActivity crop = Robolectric.buildActivity(ImageCropActivity.class, intent).setup().get();
        com.isseiaoki.simplecropview.CropImageView view = crop.findViewById(R.id.cropImageView);
        // The picture loads in the background; rotating before the drawable is set would turn
        // nothing.
        waitFor(() -> view.getDrawable() != null);

        // After a quarter turn the 200 by 100 picture becomes 100 by 200, with its former left
        // half on top.
        crop.findViewById(R.id.btn_rotate).performClick();
        crop.findViewById(R.id.btn_complete).performClick();
        waitFor(crop::isFinishing);

        Intent result = shadowOf(crop).getResultIntent();
        String path = result.getStringExtra("path");
        assertEquals(Arrays.asList(path), result.getStringArrayListExtra("pics"));
        Bitmap out = BitmapFactory.decodeFile(path);
        // 1:2 frame, three quarters of the turned picture's width; red (the left half) is now on top
        assertEquals(2.0, (double) out.getHeight() / out.getWidth(), 0.05);
        assertTrue(out.getWidth() > 50);
        // Samples are taken 2 and 3 pixels inside the top and bottom edges, on the center column,
        // away from any edge blending.
        assertEquals(Color.RED, out.getPixel(out.getWidth() / 2, 2));
        assertEquals(Color.BLUE, out.getPixel(out.getWidth() / 2, out.getHeight() - 3));
    }

    @Test
    public void filterKeepingOriginalReturnsTheOriginalPicture() throws Exception {
        // GPUImage asks for OpenGL ES 2; its rendering itself is not run here
        ConfigurationInfo gles = new ConfigurationInfo();
        // The major version sits in the high 16 bits, so 0x20000 reports OpenGL ES 2.0.
        gles.reqGlEsVersion = 0x20000;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setDeviceConfigurationInfo(gles);
        // a picture that fails to load: the wait ends with a word, and 完成 and crop wait for a picture
        int closed;
        // Port 0 takes a free port, and closing the socket right away leaves a port where
        // connections are refused, so the load fails.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        ImageFilterActivity failed = Robolectric.buildActivity(ImageFilterActivity.class, new Intent(app, ImageFilterActivity.class)
                .putExtra("path", "http://127.0.0.1:" + closed + "/pic.png")).setup().get();
        // The loading dialog closes when the load fails.
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(findText(ShadowToast.getLatestToast().getView(), "图片加载失败"));
        // Both buttons stay enabled, yet clicks do nothing without a picture: the screen stays
        // open and starts no activity.
        for (int id : new int[]{R.id.title_right, R.id.btn_img_cut}) {
            assertTrue(failed.findViewById(id).isEnabled());
            failed.findViewById(id).performClick();
        }
        assertTrue(!failed.isFinishing());
        assertNull(shadowOf(failed).getNextStartedActivityForResult());

        String original = album.get(1);
        ImageFilterActivity filter = Robolectric.buildActivity(ImageFilterActivity.class,
                new Intent(app, ImageFilterActivity.class).putExtra("path", original)).setup().get();
        RecyclerView list = filter.findViewById(R.id.list_filter);
        // Seven filter entries means the list is built and the picture has loaded.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 7);

        filter.findViewById(R.id.title_right).performClick(); // 完成 with 原图 checked
        Intent result = shadowOf(filter).getResultIntent();
        assertEquals(original, result.getStringExtra("originPath"));
        // With the original checked, the returned pic holds the same bytes as originPath.
        assertArrayEquals(Files.readAllBytes(new File(original).toPath()),
                Files.readAllBytes(new File(result.getStringExtra("pic")).toPath()));
    }

    @Test
    public void previewPagesAndDeletesCheckedPictures() throws Exception {
        ImagePickerActivity picker = openPicker(pickerIntent(false, 3));
        for (int position = 1; position <= 3; position++) {
            // All three are checked, so the strip below the grid holds three thumbnails.
            cell(picker, position, R.id.view_checked).performClick();
        }
        RecyclerView strip = picker.findViewById(R.id.recyclerView_checked);
        waitFor(() -> strip.findViewHolderForAdapterPosition(0) != null);
        strip.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_checked).performClick();
        // Robolectric records the start on the application shadow without launching it, so the
        // preview is built from this intent below.
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(ImagePrivewActivity.class.getName(), next.getComponent().getClassName());

        ImagePrivewActivity preview = Robolectric.buildActivity(ImagePrivewActivity.class, next).setup().get();
        TextView title = preview.findViewById(R.id.text_title);
        assertEquals("1/3", title.getText().toString());
        ((ViewPager) preview.findViewById(R.id.viewpager)).setCurrentItem(1);
        assertEquals("2/3", title.getText().toString());

        preview.findViewById(R.id.btn_delete).performClick();
        // Deletes the picture on the current page, album.get(1), after confirming in the dialog.
        clickDialogItem("删除");
        // The picker's button updates from the preview's deletion, so the test waits for the count
        // to drop to 2 of 3.
        waitFor(() -> "完成(2/3)".contentEquals(((TextView) picker.findViewById(R.id.btn_complete)).getText()));
        assertEquals("1/2", title.getText().toString());
        picker.findViewById(R.id.btn_complete).performClick();
        waitFor(picker::isFinishing);
        // The two pictures left keep their order.
        assertEquals(Arrays.asList(album.get(0), album.get(2)), shadowOf(picker).getResultIntent().getStringArrayListExtra("pics"));
    }

    @Test
    public void albumGridKeepsCheckBoxesWhileScrolling() throws Exception {
        // enough pictures to scroll: the take-photo cell's holder comes back for a picture
        File dir = new File(album.get(0)).getParentFile();
        // 57 more files bring the album to 60; with the take-photo cell the grid has 61 items.
        for (int i = 3; i < 60; i++) {
            File file = new File(dir, "img" + i + ".png");
            writePng(file, 40, 30, Color.GRAY);
            album.add(file.getAbsolutePath());
        }
        ImagePickerActivity picker = Robolectric.buildActivity(ImagePickerActivity.class, pickerIntent(false, 0)).setup().get();
        RecyclerView grid = picker.findViewById(R.id.recyclerView);
        waitFor(() -> grid.getAdapter().getItemCount() == 61 && grid.getChildCount() > 0);
        for (int i = 0; i < 30; i++) {
            // 30 scrolls of 40 px move 1200 px, enough that position 0 is recycled, as the next
            // assert checks.
            grid.scrollBy(0, 40);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(grid.findViewHolderForAdapterPosition(0));
        for (int i = 0; i < grid.getChildCount(); i++) {
            // Every cell on screen shows its check box, including one whose holder once served the
            // take-photo cell.
            assertEquals(View.VISIBLE, grid.getChildAt(i).findViewById(R.id.view_checked).getVisibility());
        }
    }

    @Test
    public void scannerDecodesQrCodeFromPreviewFrame() throws Exception {
        CaptureActivity capture = Robolectric.buildActivity(CaptureActivity.class).setup().get();
        SurfaceView surface = capture.findViewById(com.zxing.R.id.preview_view);
        // Robolectric creates no surface by itself, so surfaceCreated is fired by hand; that is
        // what opens the camera and starts the preview.
        for (SurfaceHolder.Callback callback : shadowOf(surface).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(surface.getHolder());
        }
        // Reads the activity's private camera field to reach its shadow.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        assertTrue(shadowOf(camera).isPreviewing());

        // an NV21 frame: the QR code in the luminance plane, neutral chroma
        Camera.Size size = camera.getParameters().getPreviewSize();
        String text = "lymanapp://app/devicelist";
        BitMatrix qr = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 200, 200);
        // NV21 holds a width by height luminance plane followed by interleaved chroma at half that
        // size; a 640 by 480 preview gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 0xFF);
        // White luminance with 0x80 chroma is plain white with no color.
        Arrays.fill(frame, size.width * size.height, frame.length, (byte) 0x80);
        for (int y = 0; y < qr.getHeight() && y < size.height; y++) {
            for (int x = 0; x < qr.getWidth() && x < size.width; x++) {
                // Each set module becomes a black luminance byte; the loops stop at the preview's
                // edges, and the matrix includes its own quiet zone.
                if (qr.get(x, y)) frame[y * size.width + x] = 0;
            }
        }
        // All zero bytes hold no code, and the activity keeps scanning.
        shadowOf(camera).invokePreviewCallback(new byte[frame.length]); // an empty frame: keeps scanning
        assertTrue(!capture.isFinishing());
        shadowOf(camera).invokePreviewCallback(frame);

        // Checked right after the callback, so decoding and finishing happen inside the preview
        // callback call.
        assertTrue(capture.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(capture).getResultCode());
        assertEquals(text, shadowOf(capture).getResultIntent().getStringExtra("result_string"));
    }
}
