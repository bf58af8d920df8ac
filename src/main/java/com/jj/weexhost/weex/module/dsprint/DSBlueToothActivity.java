/*
 * Fetches a receipt image from the server and prints it as a ZPL label on a Bluetooth printer
 * through the static SmartPrint instance. onCreate uses reflection to point that instance's inner
 * BluetoothService at this activity and at mHandler. getPrintImage then downloads the image, loads
 * printer names from a response header, and either reuses an open connection or opens the device
 * list. mHandler turns state messages into the status text and btOpenFlag, and starts
 * reConnectPrinter when the link is lost. Because mSmartPrint, closeReceiver and closeBtTimer are
 * static, a connection can outlive the activity: onDestroy closes it at once or schedules the
 * close after delayDisconnect minutes.
 */
package com.jj.weexhost.weex.module.dsprint;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;
import com.fendario.print.BluetoothService;
import com.fendario.print.DeviceListActivity;
import com.fendario.print.SmartPrint;
import com.jj.weexhost.R;
import com.jj.weexhost.constant.Constant;
import com.jj.weexhost.https.OkJs;

import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("HandlerLeak")
public class DSBlueToothActivity extends AppCompatActivity {


    // 消息类型
    public static final int MESSAGE_STATE_CHANGE = 1;
    // 连接状态常量
    public static final int STATE_NONE = 0; // we're doing nothing
    /**
     * These codes are compared with msg.arg1 of MESSAGE_STATE_CHANGE messages and with DSGetState
     * results, next to BluetoothService.STATE_FAILED, so they must match the values the printing
     * library reports.
     */
    public static final int STATE_LISTEN = 1; // now listening for incoming
    // connections
    public static final int STATE_CONNECTING = 2; // now initiating an outgoing
    // connection
    public static final int STATE_CONNECTED = 3; // now connected to a remote
    public static final int STATE_LOSS = 4; // loss the connected device

    /**
     * Set to true only by a STATE_CONNECTED message, and cleared on loss, disconbt and onDestroy;
     * print refuses to run and reConnectPrinter keeps looping while it is false.
     */
    private boolean btOpenFlag = false;
    /**
     * Set once in onDestroy so that a running reConnectPrinter thread leaves its loop.
     */
    private boolean whenDestroy = false;

    // 打印图片是否完成
    private boolean printImageOver = false;

    /**
     * The decoded, unscaled image is what the screen shows and what print checks for null; only
     * the scaled copy is sent to the printer.
     */
    private Bitmap bitmapImage;
    // 缩放后用于打印的图片
    private Bitmap bitmapImageNew;

    /**
     * Stays null on devices without Bluetooth, in which case onCreate returns before anything else
     * is set up.
     */
    private BluetoothAdapter mBluetoothAdapter = null;
    /**
     * Static, so one printer connection is shared by every instance of this activity and can stay
     * open after one instance is destroyed.
     */
    private static SmartPrint mSmartPrint = new SmartPrint(null, null, 1);
    /**
     * Read once in the static block from the service inside mSmartPrint, and unregistered in
     * onDestroy before a delayed close; it stays null if the reflection fails.
     */
    private static BroadcastReceiver closeReceiver;
    /**
     * Static so that a new instance can cancel a close that an earlier instance scheduled in
     * onDestroy.
     */
    private static Timer closeBtTimer;

    // 打印机状态
    private TextView state;
    /**
     * Address of the last printer that reached STATE_CONNECTED; reConnectPrinter relinks to it.
     */
    private String btAddress = "";

    // 打印尺寸
    private JSONObject printSize;

    private List<String> addresses = new ArrayList<String>();
    /**
     * Index of the next entry in addresses for initLink to try.
     */
    private int addresIndx = 0;

    // 是否初创完成
    private boolean initOver = false;

    /**
     * Both request codes are told apart in onActivityResult.
     */
    private static final int REQUEST_CONNECT_DEVICE = 1;
    private static final int REQUEST_ENABLE_BT = 2;

    /**
     * Volatile because the print thread clears it while the UI thread reads it in print.
     */
    private volatile boolean going = false;

    private LinearLayout printing;

    // 打印机延迟断开时间(分钟)，不大于0则立即断开
    private int delayDisconnect = Constant.ServerParam.PRINT_DELAY_SEC.getValueAsInt();


    static {
        // Runs once per class load and only reads fields; if a field name is missing, the stack
        // trace is printed and closeReceiver stays null.
        try {
            Field br_f = BluetoothService.class.getDeclaredField("closeReceiver");
            Field bt_f = SmartPrint.class.getDeclaredField("bt");
            bt_f.setAccessible(true);
            br_f.setAccessible(true);
            BluetoothService bt = (BluetoothService) bt_f.get(mSmartPrint);
            closeReceiver = (BroadcastReceiver) br_f.get(bt);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A cancelled Timer can never schedule again, so any timer left by an earlier instance is
        // cancelled (keeping its connection open) and replaced by a fresh one.
        if(delayDisconnect>0){
            if(closeBtTimer!=null){
                closeBtTimer.cancel();
                closeBtTimer.purge();
            }
            // 自动关闭打印机
            closeBtTimer = new Timer();
        }

        setContentView(R.layout.activity_ds_print);

        this.printing = findViewById(R.id.printing);
        this.printing.setVisibility(View.INVISIBLE);

        // 只有admin才能打印测试单
        if (!Constant.isAdmin) {
            findViewById(R.id.printTest).setVisibility(View.GONE);
        }

        state = (TextView) findViewById(R.id.state);

        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // 如果设备没有蓝牙设备
        if (mBluetoothAdapter == null) {
            // 提示信息"蓝牙功能无法使用"
            Toast.makeText(this, "蓝牙功能无法使用", Toast.LENGTH_LONG).show();
            // Returning here skips the reflection, the image request and setting initOver.
            return;
        }

        // 通过反射替换BluetoothService的context和handler
        try {
            // Without this rewiring, the service's state messages would not reach mHandler; on
            // failure the fields keep their values and only a stack trace is printed.
            Field bt_f = SmartPrint.class.getDeclaredField("bt");
            Field printer_ctx_f = BluetoothService.class.getDeclaredField("mycontext");
            Field printer_hdl_f = BluetoothService.class.getDeclaredField("mHandler");

            bt_f.setAccessible(true);
            printer_ctx_f.setAccessible(true);
            printer_hdl_f.setAccessible(true);

            BluetoothService bt = (BluetoothService) bt_f.get(mSmartPrint);

            printer_ctx_f.set(bt, this);
            printer_hdl_f.set(bt, mHandler);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }

        // Set before the image is requested, so later STATE_FAILED messages skip initLink.
        initOver = true;

        getPrintImage();
    }

    /**
     * 先连接服务器对应的接口获得图片，然后生成图片
     */
    private void getPrintImage() {
        // 图片
        final ImageView printView = (ImageView) findViewById(R.id.printImage);
        // 请求
        OkJs http = new OkJs(response -> {
            //获取流数据
            InputStream is = response.body().byteStream();
            // Any failure while parsing, decoding or connecting ends in the toast; the finally
            // block always hides the loading view and shows the image view.
            try {
                // 尝试解析打印参数
                String temp = response.header(DSBlueToothModule.PRINT_SIZE);
                // A missing header or one that is not valid JSON falls back to an empty object:
                // ratio 1, and NaN for length, horizontal and vertical.
                try {
                    printSize = new JSONObject(temp);
                } catch (org.json.JSONException | NullPointerException e) {
                    // 给默认值
                    printSize = new JSONObject();
                }
                // 解析回去需要解码
                temp = URLDecoder.decode(response.header(DSBlueToothModule.PRINT_INFO), "UTF-8");

                // json对象
                JSONObject print;
                // PRINT_INFO maps printer names to addresses; invalid JSON yields an empty map,
                // which clears the names set from an earlier response.
                try {
                    print = new JSONObject(temp);
                } catch (org.json.JSONException e) {
                    print = new JSONObject();
                }

                // 把打印机信息存到map
                Map<String, String> printMap = new HashMap<>();
                // Each key is taken as a printer name and its value as an address, the direction
                // buildMyPrint expects.
                for (Iterator<String> it = print.keys(); it.hasNext(); ) {
                    String k = it.next();
                    String v = print.getString(k);
                    printMap.put(k, v);
                }
                DSBlueToothHelper.buildMyPrint(printMap);

                //将流保存成bitmap
                byte[] data = this.readStream(is);
                // readStream never returns null; bytes that do not decode leave bitmapImage null,
                // which print then rejects.
                if (data != null) {
                    bitmapImage = BitmapFactory.decodeByteArray(data, 0, data.length);
                }
                //设置图片
                printView.setImageBitmap(bitmapImage);
                // Marked done even when decoding failed, so print tells the two cases apart with
                // its own null check.
                printImageOver = true;
                // The same ratio scales both axes, e.g. ratio 0.5 turns an 800x600 image into
                // 400x300; a missing ratio means 1 and keeps the size.
                bitmapImageNew = this.scaleBitmap(bitmapImage, (float) printSize.optDouble("ratio", 1));

                if (!mBluetoothAdapter.isEnabled()) {
                    //表示蓝牙关闭的哟，这是可以让用户去设置打开蓝牙的地方
                    mSmartPrint.DSOpenBT(this);
                } else {
                    // mSmartPrint is static, so a link left open by an earlier instance is reused
                    // at its current address instead of opening the device list.
                    if (mSmartPrint.DSIsLinkedBT() == STATE_CONNECTED) {
                        //已经连接并进行配对
                        String address = mSmartPrint.DSGetBTAddress();
                        mSmartPrint.DSLinkBT(address);
                    } else {
                        stateChange("没有连接");

                        //打开设备列表界面，连接打印机
                        Intent serverIntent = new Intent(this, DeviceListActivity.class);
                        startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(this, "打印图片获取失败", Toast.LENGTH_SHORT).show();
            } finally {
                LinearLayout loading = (LinearLayout) this.findViewById(R.id.loading);
                loading.setVisibility(View.GONE);
                printView.setVisibility(View.VISIBLE);
            }
        });
        // 默认不可见
        printView.setVisibility(View.GONE);
        // 开启loading界面
        ImageView iv_animation = findViewById(R.id.loadingImage);
        // RESOURCE caching stores the decoded animation, so later loading screens, including the
        // print overlay, reuse it.
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        Glide.with(this).load(R.drawable.loading).apply(options).into(iv_animation);
        // 请求参数
        Map<String, String> params = new HashMap<>();
        // 请求的小票数据
        try {
            // Each key of the IMAGE_DATA JSON becomes one request parameter; invalid JSON leaves
            // params empty and the request is still sent.
            String imageData = getIntent().getExtras().getString(DSBlueToothModule.IMAGE_DATA, "{}");
            JSONObject jsonObject = new JSONObject(imageData);
            for (Iterator<String> it = jsonObject.keys(); it.hasNext(); ) {
                String k = it.next();
                String v = jsonObject.getString(k);
                params.put(k, v);
            }
        } catch (JSONException ignored) {
        }
        // 请求图片打印信息
        http.downloadStream(Constant.HOST_URL + "/byg/print/getImage.do?_sk=" + Constant._skvalue, params);
    }

    /**
     * Copies the stream in 1024-byte chunks until read returns -1, then closes both streams; read
     * errors propagate to the caller's catch.
     */
    private static byte[] readStream(InputStream inStream) throws Exception {
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = -1;
        while ((len = inStream.read(buffer)) != -1) {
            outStream.write(buffer, 0, len);
        }
        outStream.close();
        inStream.close();
        return outStream.toByteArray();
    }

    /**
     * Returns null for a null input; otherwise it builds a new bitmap through a uniform scale
     * matrix, with filtering off.
     */
    private Bitmap scaleBitmap(Bitmap origin, float ratio) {
        if (origin == null) {
            return null;
        }
        int width = origin.getWidth();
        int height = origin.getHeight();
        Matrix matrix = new Matrix();
        matrix.preScale(ratio, ratio);
        Bitmap newBM = Bitmap.createBitmap(origin, 0, 0, width, height, matrix, false);
        if (newBM.equals(origin)) {
            return newBM;
        }
        return newBM;
    }

    /**
     * Tries the stored addresses one per call, in order, and is called again on each STATE_FAILED
     * while initOver is false; e.g. with two addresses it links index 0, then 1, and on the third
     * call sets initOver.
     */
    private void initLink() {
        if (initOver) {
            return;
        }
        if (addresIndx + 1 > addresses.size()) {
            initOver = true;
            return;
        }
        String address = addresses.get(addresIndx);
        mSmartPrint.DSLinkBT(address);
        addresIndx++;
    }

    /**
     * 连接打印机
     */
    public void linkbt(View v) {
        if (btOpenFlag) {
            Toast.makeText(this, "已经是连接状态...", Toast.LENGTH_SHORT).show();
            return;
        }
        // Only NONE, LOSS and FAILED count as idle; any other state means a link is open or under
        // way, so just a toast is shown.
        if (mSmartPrint.DSGetState() != STATE_NONE && mSmartPrint.DSGetState() != STATE_LOSS && mSmartPrint.DSGetState() != BluetoothService.STATE_FAILED) {
            Toast.makeText(this, "正在连接，请稍候...", Toast.LENGTH_SHORT).show();
        } else {
            //打开设备列表界面，连接打印机
            Intent serverIntent = new Intent(this, DeviceListActivity.class);
            startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
        }
    }

    /**
     * 关闭打印机
     */
    public void disconbt(View v) {
        // Clearing btOpenFlag here makes print refuse until a new STATE_CONNECTED arrives.
        mSmartPrint.DSCloseBT();
        btOpenFlag = false;
    }

    /**
     * 打印
     *
     * @param v v
     * @throws FileNotFoundException fe
     */
    public void print(View v) throws FileNotFoundException {

        // The checks run in order: connection, finished image request, then a decoded image.
        if (!btOpenFlag) {
            Toast.makeText(this, "没有连接蓝牙打印机", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!printImageOver) {
            Toast.makeText(this, "打印图片还没构建完成", Toast.LENGTH_SHORT).show();
            return;
        }
        if (bitmapImage == null) {
            Toast.makeText(this, "没有打印图片", Toast.LENGTH_SHORT).show();
            return;
        }

        // Taps are ignored from the one that starts the print thread until that thread has waited
        // for the paper to feed.
        if (going) {
            return;
        }

        LinearLayout printing = (LinearLayout) this.findViewById(R.id.printing);
        printing.setVisibility(View.VISIBLE);
        // 开启生成loading界面
        ImageView iv_animation = findViewById(R.id.loadingPrint);
        RequestOptions options = new RequestOptions().diskCacheStrategy(DiskCacheStrategy.RESOURCE);
        Glide.with(this).load(R.drawable.loading).apply(options).into(iv_animation);
        // Set before the thread starts, so a second tap cannot start another print.
        going = true;
        // 开启子线程
        new Thread(printThread).start();
    }

    /**
     * 打印完成回调
     */
    @SuppressLint("HandlerLeak")
    private final Handler printDoneHandler = new Handler() {
        // Created on the UI thread, so it may touch views; what 0 means failure and 1 success, and
        // both hide the printing overlay.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                Toast.makeText(DSBlueToothActivity.this, "打印失败", Toast.LENGTH_SHORT).show();
            }
            printing.setVisibility(View.INVISIBLE);
        }
    };


    /**
     * 打印测试并回调
     */
    public void printTest(View v) {
        // Reports success to JavaScript the same way a finished print does, but closes without
        // printing.
        if (DSBlueToothModule.callback != null) {
            DSBlueToothModule.callback.invoke(null);
        }
        finish();
    }

    /**
     * Runs off the UI thread because it sleeps for the whole feed time.
     */
    Runnable printThread = new Runnable() {

        @Override
        public void run() {
            double paperWidth = 4.3;

            // optDouble without a default gives NaN for a missing key, and those NaN values go to
            // the printer calls unchanged.
            double length = printSize.optDouble("length");
            double horizontal = printSize.optDouble("horizontal");
            double vertical = printSize.optDouble("vertical");

            mSmartPrint.SetPageLength(length);
            mSmartPrint.DSZPLLabelStart();
            mSmartPrint.DSZPLPrintImage(horizontal, vertical, bitmapImageNew, paperWidth);

            //计算需要停留的时间
            long wait = (long) (1000 * length / 3);
            //阻塞线程
            try {
                // The wait is 1000 * length / 3 ms, e.g. length 6 gives 2000 ms; a NaN length
                // casts to 0, so there is no wait.
                Thread.sleep(wait);
                // Cleared once the wait is over, before the label is ended, so the next tap can
                // already start a print.
                going = false;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            boolean result = mSmartPrint.DSZPLLabelEnd();
            if (result) {
                // The JavaScript callback is invoked from this worker thread, after the success
                // message is posted.
                printDoneHandler.sendEmptyMessage(1);
                // 回调
                if (DSBlueToothModule.callback != null) {
                    DSBlueToothModule.callback.invoke(null);
                }
            } else {
                printDoneHandler.sendEmptyMessage(0);
            }
        }
    };

    // 在销毁的时候关闭蓝牙
    @Override
    public void onDestroy() {
        super.onDestroy();
        whenDestroy = true;
        // A delayed close happens only when a delay is configured and a printer is connected;
        // otherwise the link closes right away.
        if(delayDisconnect>0 && btOpenFlag){
            unregisterReceiver(closeReceiver);
            // toMilliseconds
            int delayClose = delayDisconnect * 60 * 1000;
            // purge drops cancelled tasks; the close fires after delayDisconnect * 60 * 1000 ms,
            // e.g. 5 minutes gives 300000 ms, unless a new instance cancels the timer first.
            closeBtTimer.purge();
            // The task sets the service's mState to STATE_RELEASED by reflection before calling
            // DSCloseBT.
            closeBtTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    try {
                        Field s_f = BluetoothService.class.getDeclaredField("mState");
                        Field bt_f = SmartPrint.class.getDeclaredField("bt");
                        bt_f.setAccessible(true);
                        s_f.setAccessible(true);
                        BluetoothService bt = (BluetoothService) bt_f.get(mSmartPrint);
                        s_f.set(bt, BluetoothService.STATE_RELEASED);
                        mSmartPrint.DSCloseBT();
                    } catch (NoSuchFieldException | IllegalAccessException e) {
                        e.printStackTrace();
                    }
                }
            }, delayClose);
        }else{
            mSmartPrint.DSCloseBT();
        }
        btOpenFlag = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A successful device-list pick triggers the no-argument DSLinkBT; a cancelled pick leaves
        // the link as it was.
        switch (requestCode) {
            case REQUEST_CONNECT_DEVICE:
                if (resultCode == RESULT_OK) {
                    mSmartPrint.DSLinkBT();
                }
                break;
            // If Bluetooth is refused, printing is impossible, so the activity closes instead of
            // waiting.
            case REQUEST_ENABLE_BT:
                // 成功启动
                if (resultCode == RESULT_OK) {
                    //打开设备列表界面，连接打印机
                    Intent serverIntent = new Intent(this, DeviceListActivity.class);
                    startActivityForResult(serverIntent, REQUEST_CONNECT_DEVICE);
                } else {
                    Toast.makeText(this, "蓝牙没有启动，无法打印", Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            default:
                break;
        }
    }

    /**
     * 接收触发显示状态
     */
    @SuppressLint("SetTextI18n")
    private final Handler mHandler = new Handler() {
        // Receives the BluetoothService's messages because onCreate injected it; msg.arg1 carries
        // the state code.
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MESSAGE_STATE_CHANGE) {
                switch (msg.arg1) {
                    case STATE_CONNECTED:
                        //状态已连接
                        String address = mSmartPrint.DSGetBTAddress();
                        stateChange("已连接打印机(" + DSBlueToothHelper.getNameByAddress(address, false) + ")");
                        btOpenFlag = true;
                        // Stored for reConnectPrinter, which relinks to this address after a loss.
                        btAddress = mSmartPrint.DSGetBTAddress();
                        mSmartPrint.DSPairBT(btAddress);
                        if (!initOver) {
                            initOver = true;
                        }
                        break;
                    case STATE_CONNECTING:
                        //正在连接
                        String _address = mSmartPrint.DSGetBTAddress();
                        stateChange("正在连接(" + DSBlueToothHelper.getNameByAddress(_address, false) + ")...");
                        break;
                    case STATE_LISTEN:
                    case STATE_NONE:
                        //等待连接 & 没有连接
                        stateChange("没有连接");
                        break;
                    case STATE_LOSS:
                        //设备丢失
                        stateChange("设备丢失，正在尝试重新连接..");
                        btOpenFlag = false;
                        // Each STATE_LOSS starts a new retry thread; the threads stop once
                        // btOpenFlag or whenDestroy is set.
                        new reConnectPrinter().start();
                        break;
                    case BluetoothService.STATE_FAILED:
                        //连接失败
                        stateChange("连接失败");
                        if (!initOver) {
                            initLink();
                        }
                        break;
                    default:
                        break;
                }
            } else if (msg.what == 6) {
                stateChange(msg.getData().getString("local"));
            }
        }

    };

    /**
     * 改变状态
     */
    private void stateChange(final String str) {
        // Sets a TextView, so callers must be on the UI thread, as mHandler and the response
        // callback in getPrintImage are.
        state.setText(String.format("打印机状态：%s", str));
    }

    /**
     * 断线重连
     */
    class reConnectPrinter extends Thread {
        /**
         * Every 2 seconds, while no connection is open and the activity is alive, it relinks to
         * btAddress if the state is NONE or LOSS and posts a status line through mHandler.
         */
        @Override
        public void run() {
            while (!btOpenFlag) {
                if (whenDestroy) {
                    break;
                }
                if (mSmartPrint.DSGetState() == STATE_NONE || mSmartPrint.DSGetState() == STATE_LOSS) {
                    mSmartPrint.DSLinkBT(btAddress);
                    // 消息
                    Message msg = mHandler.obtainMessage(6);
                    // 内容
                    Bundle bundle = new Bundle();
                    bundle.putString("local", "正在尝试重新连接...");
                    msg.setData(bundle);
                    // 发送消息
                    mHandler.sendMessage(msg);
                    System.out.println("正在尝试重新连接...");
                }

                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

}
