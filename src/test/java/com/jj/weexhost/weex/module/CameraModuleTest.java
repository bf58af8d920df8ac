/*
 * Checks the camera and image-picker modules with native graphics, so real bitmaps are written to
 * disk and decoded back. takePhoto starts OpenCamareActivity, which starts the capture intent for
 * a result; the tests build that activity from the started intent, feed it a picture through
 * takePicture and read what the page's callback received. The callback is kept in the static
 * CameraModule.takePhotoCallback: a delivered photo clears it and a cancel leaves it set.
 * chooseImg starts ACTION_PICK on the media store and answers the picked picture's file path, or a
 * failure message on cancel.
 */
package com.jj.weexhost.weex.module;

import static com.jj.weexhost.weex.Pages.call;
import static com.jj.weexhost.weex.module.ModulePage.open;
import static com.jj.weexhost.weex.module.ModulePage.qrPicture;
import static com.jj.weexhost.weex.module.ModulePage.takePicture;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import com.alibaba.fastjson.JSON;
import com.jj.weexhost.AppTestSupport.Answers;
import com.jj.weexhost.camare.OpenCamareActivity;
import com.jj.weexhost.weex.WxPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.util.Map;

/** A photo through the camera app, a picture picked in the album. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraModuleTest {

    /**
     * Asserts that takePhoto started OpenCamareActivity, then builds that activity from the same
     * intent through setup (create, start, resume).
     */
    private static ActivityController<OpenCamareActivity> openCamera(WxPageActivity page, Answers answers) {
        call(page, "camera", "takePhoto", answers);
        Intent started = shadowOf(page).getNextStartedActivity();
        assertEquals(OpenCamareActivity.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildActivity(OpenCamareActivity.class, started).setup();
    }

    @Test
    public void takePhotoAnswersTheFileUrl() throws Exception {
        Answers answers = new Answers();
        ActivityController<OpenCamareActivity> opened = openCamera(open(), answers);
        // Peeked rather than taken, so the same capture intent can be compared after the activity
        // is recreated.
        Intent capture = shadowOf(opened.get()).peekNextStartedActivityForResult().intent;
        OpenCamareActivity camera = opened.recreate().get(); // turned while the camera app is open
        assertSame(capture, shadowOf(camera).peekNextStartedActivityForResult().intent); // not opened again
        // Delivers the photo; the answer's file is expected to decode at 600 px wide.
        takePicture(camera, qrPicture(null));

        // The camera answer is a JSON string whose data.url holds the saved file's path.
        String url = JSON.parseObject((String) answers.got.get(0)).getJSONObject("data").getString("url");
        assertEquals(600, BitmapFactory.decodeFile(url).getWidth());
        // The photo is saved under the external cache directory, in camera_pic.
        assertTrue(url.startsWith(camera.getExternalCacheDir() + "/camera_pic/"));
        assertTrue(camera.isFinishing());
        // Answering the photo clears the static callback.
        assertEquals(null, CameraModule.takePhotoCallback);
    }

    @Test
    public void cancelLeavesTheCallbackSet() throws Exception {
        Answers answers = new Answers();
        OpenCamareActivity camera = openCamera(open(), answers).get();
        // A cancel arrives as RESULT_CANCELED with no data intent.
        shadowOf(camera).receiveResult(shadowOf(camera).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertTrue(camera.isFinishing());
        assertTrue(answers.got.isEmpty());
        // The very same Answers object is still held, and nothing was answered.
        assertSame(answers, CameraModule.takePhotoCallback);
    }

    @Test
    public void chooseImgAnswersThePickedPicturesPath() throws Exception {
        WxPageActivity page = open();
        Answers answers = new Answers();
        call(page, "chooseImg", "chooseImg", answers);
        ShadowActivity.IntentForResult pick = shadowOf(page).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.intent.getData());

        // the album: a picture in the media store, answered by its address there
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_7.jpg");
        values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
        // Inserting the row yields a content Uri, and the JPEG bytes are then written through it.
        Uri picked = page.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = page.getContentResolver().openOutputStream(picked)) {
            qrPicture(null).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The pick result carries the content Uri; the answer is a map with isOk true and data set
        // to a file path that decodes at 600 px.
        shadowOf(page).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(picked));
        Map<?, ?> answer = (Map<?, ?>) answers.got.get(0);
        assertEquals(true, answer.get("isOk"));
        assertEquals(600, BitmapFactory.decodeFile(answer.get("data").toString()).getWidth());

        // The same Answers collects again, so the cancel's answer lands at index 1.
        call(page, "chooseImg", "chooseImg", answers);
        shadowOf(page).receiveResult(shadowOf(page).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        answer = (Map<?, ?>) answers.got.get(1);
        assertEquals(false, answer.get("isOk"));
        assertEquals("选择图片失败", answer.get("msg"));
    }
}
