package com.jj.weexhost.phone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.ArrayMap;
import android.util.Log;

import com.jj.weexhost.weex.module.PhoneModule;

import java.util.Map;
import java.util.Objects;

public class PhoneReceiver extends BroadcastReceiver {

    private boolean isListen = false;

    private String phoneNumber;
    private long startTime;
    /**
     * -1 sets no minimum length, so any hang-up of the tracked number passes the check below.
     */
    private long duration = -1;

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Only the IDLE state acts. RINGING and OFFHOOK only log.
     */
    PhoneStateListener listener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            String result = "";
            switch (state) {

                case TelephonyManager.CALL_STATE_IDLE:
                    result = "挂断" + incomingNumber;
                    Log.d("xxxx", result);
                    // report the outgoing call once it hangs up, if it lasted long enough
                    if (TextUtils.equals(phoneNumber, incomingNumber)) {

                        long endTime = System.currentTimeMillis();
                        long diff = endTime - startTime;
                        // Example: duration 5000, startTime 1000 and endTime 5500 give diff 4500,
                        // so nothing is reported.
                        if (diff >= duration) {

                            Map<String, Object> param = new ArrayMap<>();
                            param.put("start_time", startTime);
                            param.put("end_time", endTime);
                            param.put("phone_number", phoneNumber);
                            // The static callback on PhoneModule receives the result. If none is
                            // set, the call is dropped.
                            if (PhoneModule.callback != null) {
                                PhoneModule.callback.invoke(param);
                            }

                        }
                    }
                    break;
                case TelephonyManager.CALL_STATE_RINGING:
                    result = "响铃:来电号码:" + incomingNumber;
                    Log.d("xxxx", result);

                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    result = "摘机状态，接听或者拨打" + incomingNumber;
                    Log.d("xxxx", result);

                    break;
                default:
                    break;
            }

        }
    };


    @Override
    public void onReceive(final Context context, Intent intent) {

        // The listener is registered once per receiver instance, on its first broadcast. If the
        // telephony service is null, isListen stays false and a later broadcast tries again.
        if (!isListen) {
            TelephonyManager telephonyService = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != telephonyService) {

                telephonyService.listen(listener, PhoneStateListener.LISTEN_CALL_STATE);
                isListen = true;
            }
        }
        Log.d("xxxx", intent.getAction());
        // Only outgoing-call broadcasts set the number and start time that the IDLE branch later
        // matches against.
        if (Objects.equals(intent.getAction(), "android.intent.action.NEW_OUTGOING_CALL")) {

            String rawOutgoingNumber = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            // An empty or missing number keeps the previous number and start time.
            if (!TextUtils.isEmpty(rawOutgoingNumber)) {
                startTime = System.currentTimeMillis();
                phoneNumber = rawOutgoingNumber;
            }
            Log.d("xxxx", "call OUT:" + rawOutgoingNumber);

        }
    }

}
