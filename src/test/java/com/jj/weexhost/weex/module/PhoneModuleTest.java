package com.jj.weexhost.weex.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.jj.weexhost.AppTestSupport.Answers;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

/** Outgoing-call monitoring with a minimum length, getDuration, unregister, dial and sms. */
@RunWith(RobolectricTestRunner.class)
public class PhoneModuleTest {
    @Rule
    public final ModulePage page = new ModulePage();
    private ShadowTelephonyManager telephony;
    private final Answers calls = new Answers();

    @Before
    public void idlePhone() {
        telephony = shadowOf((TelephonyManager) RuntimeEnvironment.getApplication().getSystemService(Context.TELEPHONY_SERVICE));
        // the phone is idle; like the system, it tells a new listener so with an empty number
        ReflectionHelpers.setField(telephony, "incomingPhoneNumber", "");
    }

    @After
    public void unregister() {
        page.call("phone", "unregisterCallMonitoring");
    }

    /** The system's broadcast for a call the user places, then its call states until hang-up. */
    private void call(String number, long lengthMs) throws InterruptedException {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
        PhoneStateListener listener = telephony.getListener();
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_OFFHOOK, number);
        Thread.sleep(lengthMs);
        listener.onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, number);
    }

    private long duration() {
        Answers answer = new Answers();
        page.call("phone", "getDuration", answer);
        return ((Number) ((Map<?, ?>) answer.got.get(0)).get("duration")).longValue();
    }

    @Test
    public void callsShorterThanTheMinimumAreNotToldAndLongerOnesAre() throws Exception {
        page.call("phone", "registerCallMonitoring", 1000, calls);
        assertEquals(1000, duration());
        call("10086", 0);
        assertEquals(0, calls.got.size());
        long before = System.currentTimeMillis();
        call("10010", 1100);
        assertEquals(1, calls.got.size());
        Map<?, ?> told = (Map<?, ?>) calls.got.get(0);
        assertEquals("10010", told.get("phone_number"));
        long start = (Long) told.get("start_time");
        long end = (Long) told.get("end_time");
        assertTrue(start >= before && end - start >= 1100);
    }

    @Test
    public void onlyTheDialledNumberHangingUpIsToldAndUnregisterStops() throws Exception {
        assertEquals(-1, duration()); // nothing registered
        page.call("phone", "registerCallMonitoring", -1, calls);
        call("10086", 0);
        telephony.getListener().onCallStateChanged(TelephonyManager.CALL_STATE_IDLE, "95555");
        assertEquals(1, calls.got.size());
        page.call("phone", "unregisterCallMonitoring");
        assertEquals(-1, duration());
        call("10086", 0);
        assertEquals(1, calls.got.size());
    }

    @Test
    public void dialAndSmsOpenTheDialerAndTheSmsApp() {
        page.call("phone", "dial", "10086");
        Intent dial = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        page.call("phone", "sms", "10086", "hello");
        Intent sms = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:10086", sms.getDataString());
        assertEquals("hello", sms.getStringExtra("sms_body"));
    }
}
