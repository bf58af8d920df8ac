/*
 * JUnit rule and helpers shared by the module tests. As a rule, it sets up the app, opens a page
 * container on the home script before each test and tears it down after, while call forwards a
 * module method and its arguments to that page. Static helpers cover the rest. open boots the
 * whole app with a stored login and waits for the home page. takePicture plays the camera for a
 * pending capture intent, and qrPicture draws the pictures it feeds in. startedScreen and
 * answerFrom carry a for-result launch and its answer between the page and a second activity, and
 * must be used in that order.
 */
package com.jj.weexhost.weex.module;

import static com.jj.weexhost.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.view.ViewGroup;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.jj.weexhost.AppTestSupport.Answers;
import com.jj.weexhost.BuildConfig;
import com.jj.weexhost.R;
import com.jj.weexhost.constant.Constant;
import com.jj.weexhost.tool.UtilEncode;
import com.jj.weexhost.weex.Pages;
import com.jj.weexhost.weex.WxPageActivity;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

/**
 * A page the app's container shows for a test, whose script calls modules through the bridge;
 * or (open) the app started as a phone starts it with a remembered login; and the other apps
 * (camera) a test plays.
 */
public final class ModulePage extends ExternalResource {
    /**
     * Kept so after can drive the page down through pause, stop and destroy.
     */
    private ActivityController<WxPageActivity> controller;
    /**
     * Package-visible so tests can read the page's mWXSDKInstance and instance id.
     */
    WxPageActivity activity;

    @Override
    protected void before() throws Throwable {
        Pages.startApp();
        // Pages.startApp runs first, so the page opens into an app that is already set up.
        controller = Pages.open(Pages.pageIntent(BuildConfig.HOME_JS_PATH));
        activity = controller.get();
    }

    /** Closes the page, which leaves the container's page stack. */
    @Override
    protected void after() {
        controller.pause().stop().destroy();
    }

    Object call(String module, String method, Object... args) {
        // Returns whatever Pages.call returns; modules answer asynchronously through Answers
        // passed among args.
        return Pages.call(activity, module, method, args);
    }

    /** The screen the last call started for a result, built from its intent and set up. */
    <T extends Activity> T startedScreen(Class<T> type) {
        // peek leaves the request on the shadow's queue, so answerFrom can later take the same
        // intent with getNextStartedActivityForResult.
        Intent intent = shadowOf(activity).peekNextStartedActivityForResult().intent;
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs the screen through create, start and resume, as if the system had launched it
        // from the page's intent.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Hands the finished screen's result back to the page, as the system does; the one answer it gave. */
    @SuppressWarnings("unchecked")
    Map<String, Object> answerFrom(Activity screen, Answers answers) {
        // Takes the queued request and hands the screen's result code and intent to the page,
        // which routes them to the module that started the screen.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent,
                shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // The screen's result must produce exactly one answer, not none and not a repeat.
        assertEquals(1, answers.got.size());
        return (Map<String, Object>) answers.got.get(0);
    }

    /** The picture file at path. */
    static Bitmap picture(String path) {
        // BitmapFactory returns null for a file it cannot decode, so callers see null rather than
        // an exception.
        return BitmapFactory.decodeFile(path);
    }

    /** The app started with zhangsan's remembered login, up to the page container showing the home page. */
    public static WxPageActivity open() throws Exception {
        // Cleared first so the wait below can tell when startup has set the session key anew.
        Constant._skvalue = "";
        Pages.storeLogin("zhangsan", UtilEncode.encrypt("zs123456"));
        // Marks external storage as mounted for the code that writes files there.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // FileProvider keeps its paths' folders for the process; Robolectric gives each test new ones
        Field folders = FileProvider.class.getDeclaredField("sCache");
        folders.setAccessible(true);
        ((Map<?, ?>) folders.get(null)).clear();
        // Registers FileProvider under the authority the capture intents use; GET_META_DATA brings
        // along the provider's path configuration.
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager()
                .resolveContentProvider("com.jj.app.ywt.fileprovider", PackageManager.GET_META_DATA));
        // An empty intent starts the container as the launcher would.
        WxPageActivity page = Pages.start(new Intent()).get();
        ViewGroup container = page.findViewById(R.id.container);
        // Ready once the session key is set and the container shows at least one view.
        waitFor("the home page", () -> !Constant._skvalue.isEmpty() && container.getChildCount() > 0);
        return page;
    }

    /**
     * Plays the camera app for the photo the activity asked for: writes the picture as JPEG to
     * the FileProvider address the intent gives and answers RESULT_OK.
     */
    static void takePicture(Activity activity, Bitmap picture) throws Exception {
        // Takes the request off the queue, so each pending capture is answered once.
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        Uri output = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.jj.app.ywt.fileprovider", output.getAuthority());
        // Writing through the content resolver lands the bytes in the file the FileProvider maps
        // to the URI the activity chose.
        try (OutputStream out = activity.getContentResolver().openOutputStream(output)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // No data intent, as camera apps answer when EXTRA_OUTPUT was given; the activity finds
        // the photo at its own URI.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    }

    /** A 600x800 white picture, with a QR code of text in its middle when text is not null. */
    static Bitmap qrPicture(String text) throws Exception {
        Bitmap picture = Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.WHITE);
        if (text != null) {
            // A 400x400 code with a UTF-8 hint, so Chinese text is encoded as UTF-8 bytes.
            BitMatrix code = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400,
                    Collections.singletonMap(EncodeHintType.CHARACTER_SET, "UTF-8"));
            for (int y = 0; y < 400; y++) {
                for (int x = 0; x < 400; x++) {
                    // Offsets center the code: (600 - 400) / 2 = 100 across and (800 - 400) / 2 =
                    // 200 down.
                    if (code.get(x, y)) picture.setPixel(100 + x, 200 + y, Color.BLACK);
                }
            }
        }
        return picture;
    }
}
