/*
 * Runs a liveness check on the camera. The start button picks one of four face actions at random
 * and runs a two-second countdown, then asks the camera view to detect that action while it
 * records into a cache folder named body_test. When detection ends, a toast shows the result, with
 * the captured picture on success. The video path, a status code, the action code and the picture
 * path are then handed to the callback stored in BodyTestModule, and the page closes. The fields
 * action, actiontype, verifi_status and video carry state from the click through to postVideo.
 */
package com.jj.weexhost.bodytest;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.ArrayMap;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.jj.weexhost.R;
import com.jj.weexhost.base.BaseActivity;
import com.jj.weexhost.constant.Constant;
import com.jj.weexhost.tool.AppFileUtils;
import com.jj.weexhost.tool.MLog;
import com.jj.weexhost.weex.module.BodyTestModule;

import java.io.File;
import java.util.Map;
import java.util.Random;

import org.zenrorel.livenessdetection.constant.ActionType;
import org.zenrorel.livenessdetection.ui.CameraBridgeView;
import org.zenrorel.livenessdetection.ui.CameraView;
import org.zenrorel.livenessdetection.util.LivenessDetectionHelper;
import org.jetbrains.annotations.NotNull;

/**
 * Receives clicks on the start and help buttons and the recording and detection callbacks from
 * CameraBridgeView.
 */
public class BodyTestActivity extends BaseActivity implements View.OnClickListener, CameraBridgeView.OnDetectListener {

    static {
        // Runs once when the class loads, before any instance builds its CameraView.
        LivenessDetectionHelper.init();
    }

    private CameraView mCameraview;
    private Button mButton_startCheck;
    private TextView mText;
    /**
     * action is the code "1" to "4" sent as verifi_type; verifi_status becomes "2" on success or
     * "1" on failure in onDetectEnd.
     */
    private String action, verifi_status;
    private AlertDialog alertDialog;

    /**
     * Chosen in onClick, then read by the countdown's onFinish and by onDetectBegin.
     */
    private ActionType actiontype;
    //倒计时长
    private final int COUNT_DOWN_LENGTH = 2;
    /**
     * Set in onDetectEnd; postVideo reads its path, so postVideo depends on a detection having
     * ended first.
     */
    private File video;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_body_test);
        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setTitle("人脸识别");
        setSupportActionBar(mToolbar);
        mCameraview = (CameraView) findViewById(R.id.cameraview);
        mButton_startCheck = (Button) findViewById(R.id.btn_startCheck);

        mText = (TextView) findViewById(R.id.text);
        mButton_startCheck.setOnClickListener(this);
        findViewById(R.id.helper).setOnClickListener(this);

        Intent it = getIntent();
        it.getStringExtra("idCardFront");
        it.getStringExtra("name");
        goon();

    }

    private void goon() {
        // Recordings go into the app cache subfolder "body_test".
        mCameraview.setVideoPath(AppFileUtils.getCacheDir(this, "body_test"));

        mCameraview.setListener(this);
        // The view is enabled here and again in every onResume, and disabled in onPause, so the
        // camera runs only while the page is in front.
        mCameraview.enableView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCameraview.enableView();
    }

    @Override
    protected void onPause() {
        mCameraview.disableView();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // Cancelled so that a countdown still running cannot call startDetect after the activity
        // is destroyed.
        countDownTimer.cancel();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        if (R.id.btn_startCheck == v.getId()) {
            // The button stays disabled until onDetectEnd turns it back on, so only one check runs
            // at a time.
            disableBtns();
            int[] type = new int[]{1, 2, 3, 4};
            Random rad = new Random();
            // nextInt(4) returns 0 to 3; for example index 2 gives type 3, which sets action "3"
            // and head shake.
            int index = rad.nextInt(type.length);
            switch (type[index]) {
                case 1: {
                    action = "1";
                    actiontype = ActionType.TYPE_MOUTHOPEN;
                    showToast("请张嘴");
                    break;
                }
                case 2: {
                    action = "2";
                    showToast("请点头");
                    actiontype = ActionType.TYPE_NOD;
                    break;
                }
                case 3: {
                    action = "3";
                    showToast("请摇头");
                    actiontype = ActionType.TYPE_HEADSHAKE;
                    break;
                }
                case 4: {
                    action = "4";
                    showToast("请眨眼");
                    actiontype = ActionType.TYPE_BLINK;
                    break;
                }
            }
            // Detection does not start here; it starts in the countdown's onFinish.
            countDownTimer.start();
        } else if (R.id.helper == v.getId()) {
            // The help dialog is built once, on the first tap, and reused after that.
            if (alertDialog == null) {

                alertDialog = new AlertDialog.Builder(this)
                        .setTitle("帮助")
                        .setMessage("请点击开始检测按钮，根据提示进行操作")
                        .setPositiveButton("确定", (dialog, which) -> {
                        }).create();
            }
            // The isShowing check keeps repeated taps from opening the dialog again while it is
            // visible.
            if (!alertDialog.isShowing()) {
                alertDialog.show();
            }
        }
    }

    private void enableBtns() {
        mButton_startCheck.setEnabled(true);
    }

    private void disableBtns() {
        mButton_startCheck.setEnabled(false);
    }

    @Override
    public void onResult(@Nullable String url, @NotNull String messageTag) {
        Gson gson = new Gson();
        super.onResult(url, messageTag);
        // Only the BODY_TEST_PIC tag is handled; url holds the JSON reply, which is parsed into
        // the bean whose id becomes user_head_url.
        switch (messageTag) {
            case Constant.BODY_TEST_PIC:
                BodyTestUploadPicBean picBean = gson.fromJson(url, BodyTestUploadPicBean.class);
                postVideo(picBean);
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRecordBegin(ActionType actionType) {
        MLog.i("开始：", String.valueOf(actionType));
        showToast("开始录制");
    }

    @Override
    public void onRecordEnd(ActionType actionType, String videoPath) {
        MLog.i("结束：", actionType + "视频目录：" + videoPath);
        showToast("结束录制：" + actionType);
    }

    @Override
    public void onDetectBegin(ActionType actionType) {
        String actionTypeString = "";
        // The label comes from the actiontype field chosen on click, not from the actionType
        // parameter.
        switch (actiontype) {
            case TYPE_BLINK:
                actionTypeString = "眨眼";
                break;
            case TYPE_MOUTHOPEN:
                actionTypeString = "张嘴";
                break;
            case TYPE_NONE:
                actionTypeString = "无状态";
                break;
            case TYPE_HEADSHAKE:
                actionTypeString = "摇头";
                break;
            case TYPE_NOD:
                actionTypeString = "点头";
            default:
                break;
        }
        MLog.i("开始识别：", actionTypeString);
        showToast("开始识别：" + actionTypeString);

    }

    @Override
    public void onDetectEnd(ActionType actionType, String videoPath, String picturePath, boolean isSuccess) {
        MLog.i("识别结束：", actionType + "视频目录：" + videoPath + "图片目录：" + picturePath);
        enableBtns();
        String actionTypeString = "";
        switch (actionType) {
            case TYPE_BLINK:
                actionTypeString = "眨眼";
                break;
            case TYPE_NONE:
                break;
            case TYPE_HEADSHAKE:
                actionTypeString = "摇头";
                break;
            case TYPE_NOD:
                actionTypeString = "点头";
                break;
            case TYPE_MOUTHOPEN:
                actionTypeString = "张嘴";
                break;
            default:
                break;
        }
        // Made with null text; the text is filled into the toast's own view below only on success,
        // otherwise it shows empty.
        Toast toast = Toast.makeText(this, null, Toast.LENGTH_SHORT);
        File picture = new File(picturePath);
        video = new File(videoPath);
        // The custom toast with a picture needs both an existing picture file and a successful
        // check.
        if (picture.exists()) {
            Bitmap bitmap = BitmapFactory.decodeFile(picturePath);
            if (isSuccess) {
                //更改toast属性，使它在屏幕中央显示
                ViewGroup vg = (ViewGroup) toast.getView();
                vg.setPadding(50, 50, 50, 50);
                toast.setGravity(Gravity.CENTER, 0, 0);
                TextView tv = (TextView) vg.getChildAt(0);
                // TextView.setTextSize(float) takes scaled pixels, so this is 50sp.
                tv.setTextSize(50);
                tv.setTextColor(Color.GREEN);
                tv.setText(actionTypeString + "成功");
                //显示抓拍图片
                ImageView imgView = new ImageView(this);
                imgView.setImageBitmap(bitmap);
                vg.addView(imgView);
            }

        }
        toast.show();
        if (isSuccess) {
            verifi_status = "2";
        } else {
            verifi_status = "1";
        }
        BodyTestUploadPicBean picBean = new BodyTestUploadPicBean();
        // id carries the local picture path when the file exists and an empty string when it does
        // not; postVideo sends it as user_head_url.
        picBean.id = picture.exists() ? picturePath : "";

        postVideo(picBean);
    }


    private void uploadPic(String url) {
        ArrayMap<String, String> params = new ArrayMap<>();
        params.put("afterDoClass", "com.dfp.plugin.ywt.aliveCheck.AfterUploadFaceVerify");
        // Uses the tag Constant.BODY_TEST_PIC, the same tag onResult checks for when the reply
        // comes back.
        http.postPic(Constant.BODY_TEST_PIC, url, params);
    }

    // Hands the detection result to the waiting weex callback and closes the page
    private void postVideo(BodyTestUploadPicBean bean) {
        // Builds the map the Weex callback receives, with the keys verifi_video, verifi_status,
        // verifi_type and user_head_url.
        Map<String, String> params = new ArrayMap<>();
        String statu = bean.statu;
        params.put("verifi_video", video.getAbsolutePath());
        params.put("verifi_status", verifi_status);
        params.put("verifi_type", action);
        params.put("user_head_url", bean.id);
        // The callback is static and is cleared after one use, so each launch reports at most
        // once; if no callback is waiting, the page stays open.
        if (BodyTestModule.bodyTestCallback != null) {
            BodyTestModule.bodyTestCallback.invokeAndKeepAlive(params);
            BodyTestModule.bodyTestCallback = null;
            finish();
        }

    }

    @Override
    public void onError(int errorCode) {
        // The raw error code is logged and shown as the toast text with no mapping to a message.
        Log.e("errorCode", String.valueOf(errorCode));
        Toast.makeText(this, String.valueOf(errorCode), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {
    }

    /**
     * Runs for 2 * 1000 = 2000 ms with a tick every 1000 ms; integer division truncates, so a tick
     * at 1999 ms shows "1".
     */
    private CountDownTimer countDownTimer = new CountDownTimer(COUNT_DOWN_LENGTH * 1000, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
            mText.setText(String.valueOf(millisUntilFinished / 1000));
        }

        @Override
        public void onFinish() {
            mText.setText("");
            // Clears the countdown text and starts detection for the action chosen on click.
            mCameraview.startDetect(actiontype);
        }
    };

}
