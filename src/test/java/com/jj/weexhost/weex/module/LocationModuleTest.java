/*
 * Tests the location module's start method on Robolectric: a shadowed LocationManager supplies
 * last-known fixes and provider switches, granted or denied permissions steer the outcome, and the
 * GeocoderResults shadow answers every position with the list a test sets. With a position, the
 * answer map carries latitude, longitude, loc_type, the address parts and a poi_list of the
 * geocoder's feature names; without one, it carries loc_type TypeCriteriaException with a
 * diagnostic type and text. One test reaches into the module's listener to deliver a diagnostic
 * before the position and checks that both arrive on the same callback.
 */
package com.jj.weexhost.weex.module;

import static com.jj.weexhost.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;

import com.baidu.location.BDAbstractLocationListener;
import com.baidu.location.BDLocation;
import com.jj.weexhost.AppTestSupport.Answers;
import com.jj.weexhost.AppTestSupport.Once;
import com.taobao.weex.bridge.WXBridgeManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Position, address and nearby places; the diagnostics when there is no position. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationModuleTest.GeocoderResults.class)
public class LocationModuleTest {
    /**
     * Opens a fresh page per test; the module is reached through its calls.
     */
    @Rule
    public final ModulePage page = new ModulePage();
    /**
     * Shadow of the application's LocationManager, set anew by locationOn before each test.
     */
    private ShadowLocationManager locations;

    /** The geocoder's answers for any position, nearest first. */
    @Implements(Geocoder.class)
    public static class GeocoderResults {
        static List<Address> results = new ArrayList<>();

        @Implementation
        protected static boolean isPresent() {
            // Reports a geocoder as present whatever the test device would say.
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            // Ignores the coordinates and returns the first maxResults entries; with two results
            // set, maxResults 5 gives both and maxResults 1 gives only the first.
            return results.subList(0, Math.min(maxResults, results.size()));
        }
    }

    /**
     * Every place shares province, city and street and differs only in its feature name, so the
     * joined address check holds whichever result supplies them.
     */
    private static Address place(String name) {
        Address address = new Address(Locale.CHINA);
        address.setFeatureName(name);
        address.setAdminArea("浙江省");
        address.setLocality("杭州市");
        address.setThoroughfare("文三路");
        return address;
    }

    /**
     * Baseline for every test: both providers on and fine location granted; the diagnostic test
     * takes these away step by step.
     */
    @Before
    public void locationOn() {
        locations = shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE));
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Copies the caller's arguments and appends a fresh Answers as the last one, so both start()
     * and start("gcj02") end with the callback the module answers on.
     */
    private Answers start(Object... args) {
        Answers answer = new Answers();
        List<Object> callArgs = new ArrayList<>(Arrays.asList(args));
        callArgs.add(answer);
        page.call("location", "start", callArgs.toArray());
        return answer;
    }

    private static Location fix(String provider, double latitude, double longitude) {
        Location fix = new Location(provider);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        return fix;
    }

    @Test
    public void startAnswersThePositionAddressAndNearbyPlaces() throws Exception {
        GeocoderResults.results = Arrays.asList(place("黄龙体育中心"), place("西湖"));
        // The only fix is GPS's last known position, so loc_type must be TypeGpsLocation.
        locations.setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(LocationManager.GPS_PROVIDER, 30.27, 120.15));

        Map<?, ?> where = (Map<?, ?>) start().await(1);
        assertEquals(30.27, (Double) where.get("latitude"), 1e-9);
        assertEquals(120.15, (Double) where.get("longitude"), 1e-9);
        assertEquals(BDLocation.TypeGpsLocation, where.get("loc_type"));
        // Prepending "" turns each part into text, so a missing part shows up as "null" in the
        // failure message.
        assertEquals("浙江省杭州市文三路", "" + where.get("province") + where.get("city") + where.get("street"));
        assertEquals(Arrays.asList("黄龙体育中心", "西湖"), where.get("poi_list"));
    }

    @Test
    public void aDiagnosticBeforeThePositionLeavesTheCallbackForIt() throws Exception {
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(LocationManager.NETWORK_PROVIDER, 30.27, 120.15));
        Once answers = new Once();
        page.call("location", "start", answers);
        // Finds this page's LocationModule among the modules the bridge keeps for the instance id,
        // then takes its private myListener by reflection to feed it a diagnostic directly.
        Object module = WXBridgeManager.getInstance().getInstanceModules(page.activity.mWXSDKInstance.getInstanceId())
                .stream().filter(m -> m instanceof LocationModule).findFirst().get();
        ((BDAbstractLocationListener) ReflectionHelpers.getField(module, "myListener"))
                .onLocDiagnosticMessage(BDLocation.TypeNetWorkLocation, 1, "GPS off"); // as the SDK tells it
        // Two answers on the one callback: the diagnostic first, then the position at index 1.
        waitFor("the position", () -> answers.got.size() == 2);
        assertEquals(30.27, (Double) ((Map<?, ?>) answers.got.get(1)).get("latitude"), 1e-9);
    }

    /**
     * Waits for the first answer and requires it to be a diagnostic: loc_type
     * TypeCriteriaException with the given type and text.
     */
    private static void assertDiagnostic(int type, String chinese, Answers answers) throws InterruptedException {
        Map<?, ?> answer = (Map<?, ?>) answers.await(1);
        assertEquals(BDLocation.TypeCriteriaException, answer.get("loc_type"));
        assertEquals(type, answer.get("diagnostic_type"));
        assertEquals(chinese, answer.get("chinese"));
    }

    @Test
    public void withoutAPositionTheDiagnosticIsAnswered() throws Exception {
        // With fine location denied and coarse never granted, the answer must be diagnostic type
        // 4.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertDiagnostic(4, "定位失败，因为您没有开启任何定位权限", start());

        // Granting coarse location while switching both providers off moves the answer to
        // diagnostic type 5; this call also passes "gcj02" ahead of the callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertDiagnostic(5, "定位失败,因为您没有开启定位功能，请打开定位功能并重试", start("gcj02"));
    }
}
