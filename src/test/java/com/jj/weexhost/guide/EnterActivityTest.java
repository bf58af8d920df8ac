/*
 * Starts the application and EnterActivity under Robolectric and checks two things. The first is
 * what the application registers with the Weex engine and the image loader. The second is where
 * the launcher sends the user. routeOf builds the launcher with a given intent, checks that it
 * finishes, and turns the next started intent into a class through classOf, which
 * GuideActivityTest also uses. The launcher writes external-start values into static Constant
 * fields, so they are cleared after every test.
 */
package com.jj.weexhost.guide;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.jj.weexhost.application.MyApplication;
import com.jj.weexhost.constant.Constant;
import com.jj.weexhost.tool.SPUtils;
import com.jj.weexhost.weex.MyService;
import com.jj.weexhost.weex.adapter.ImageAdapter;
import com.jj.weexhost.weex.adapter.WXHttpAdapter;
import com.jj.weexhost.weex.adapter.WXUriAdapter;
import com.jj.weexhost.weex.module.JJStorageModule;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.taobao.weex.WXSDKEngine;
import com.taobao.weex.WXSDKManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The application's set-up and the launcher's routing. */
@RunWith(RobolectricTestRunner.class)
public class EnterActivityTest {

    /**
     * _ex_user_caid and _ex_user_uid are static and outlive the activity, so a start from another
     * app would leak into later tests without this reset.
     */
    @After
    public void clearExternalStart() {
        Constant._ex_user_caid = "";
        Constant._ex_user_uid = "";
    }

    /**
     * setup() runs create, start and resume, so the routing decision in the launcher has already
     * been taken when get() returns.
     */
    private Class<?> routeOf(Intent launch) {
        Activity enter = Robolectric.buildActivity(EnterActivity.class, launch).setup().get();
        assertTrue(enter.isFinishing());
        return classOf(shadowOf(enter).getNextStartedActivity());
    }

    static Class<?> classOf(Intent started) {
        try {
            // A started intent always names its component here, so the class name resolves
            // directly; a class that cannot be loaded fails the test rather than throwing a
            // checked exception.
            return Class.forName(started.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void applicationSetsUpServiceEngineAndImageLoader() {
        MyApplication app = (MyApplication) RuntimeEnvironment.getApplication();
        // Robolectric creates the application before the test, so the service MyApplication starts
        // in onCreate is already recorded on its shadow.
        assertEquals(MyService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertTrue(WXSDKManager.getInstance().getIWXHttpAdapter() instanceof WXHttpAdapter);
        assertTrue(WXSDKManager.getInstance().getIWXImgLoaderAdapter() instanceof ImageAdapter);
        assertTrue(WXSDKManager.getInstance().getURIAdapter() instanceof WXUriAdapter);
        // Every name a page script may call must resolve to a registered module class, otherwise
        // that script's calls have no target.
        for (String module : new String[]{"navigator", "storage", "OkJs", "bodyTest", "ocr", "qrcode", "chooseImg",
                "signature", "app", "camera", "audio", "phone", "location", "openFile", "modal", "picker",
                "webSocket", "dsprint"}) {
            assertTrue(module, WXSDKEngine.getModuleClass(module) != null);
        }
        // The engine's "storage" name must map to the app's JJStorageModule, registered as a
        // global module, not to another class.
        assertEquals(JJStorageModule.class, WXSDKEngine.getModuleClass("storage"));
        assertTrue(WXSDKEngine.isGlobalModule("storage"));
        for (String component : new String[]{"a", "web", "gif-image"}) {
            assertTrue(component, WXSDKEngine.getComponentClass(component) != null);
        }
        assertTrue(ImageLoader.getInstance().isInited());

        // screen scaling: every activity is laid out on a 1080-unit wide design
        Activity screen = Robolectric.buildActivity(GuideActivity.class).setup().get();
        android.util.DisplayMetrics dm = screen.getResources().getDisplayMetrics();
        // Width in pixels over density must come out at 1080, so density is set to width/1080: a
        // 720-pixel-wide screen gets a density of about 0.667.
        assertEquals(1080f, dm.widthPixels / dm.density, 0.5f);
    }

    @Test
    public void firstUseGoesToTheGuideAndLaterStartsToInitialisation() {
        // A fresh run has no stored FIRST_USE flag, which reads as first use and routes to the
        // guide; once it is stored false the launcher goes straight to initialisation.
        assertEquals(GuideActivity.class, routeOf(new Intent()));
        SPUtils.put(Constant.FIRST_USE, Constant.IS_FIRST, false);
        assertEquals(InitializationActivity.class, routeOf(new Intent()));
    }

    @Test
    public void startFromAnotherAppSkipsTheGuide() {
        // Extras mark a start from another app: the "uid" extra lands in _ex_user_caid and
        // "UserIdCardNum" in _ex_user_uid, as the assertions below pin down.
        Intent launch = new Intent().putExtra("uid", "U0001").putExtra("UserIdCardNum", "110101199003074514");
        assertEquals(InitializationActivity.class, routeOf(launch));
        assertEquals("U0001", Constant._ex_user_caid);
        assertEquals("110101199003074514", Constant._ex_user_uid);
    }
}
