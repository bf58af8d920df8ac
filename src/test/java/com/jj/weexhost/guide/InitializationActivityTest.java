/*
 * Runs InitializationActivity under Robolectric against the shared test backend. When permissions
 * are granted, the screen creates the sys database, fetches the server parameters, stores page
 * paths prefixed with the server address and opens WxPageActivity. When they are refused, it shows
 * a dialog that leads to the app's settings and closes. The tests change the backend's parameters
 * or its route for the parameter request, and always restore them in finally, because the backend
 * is shared with later tests.
 */
package com.jj.weexhost.guide;

import static com.jj.weexhost.AppTestSupport.server;
import static com.jj.weexhost.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;

import com.jj.weexhost.BuildConfig;
import com.jj.weexhost.constant.Constant;
import com.jj.weexhost.database.DbFactory;
import com.jj.weexhost.weex.WxPageActivity;
import com.sun.net.httpserver.HttpExchange;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/** Permissions, the sys database, the server address and the page paths. */
@RunWith(RobolectricTestRunner.class)
public class InitializationActivityTest {
    /**
     * The permissions the screen requests, in the order the refusal test expects to see them
     * requested.
     */
    static final String[] PERMISSIONS = {
            Manifest.permission.READ_PHONE_STATE, Manifest.permission.PROCESS_OUTGOING_CALLS,
            Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION};
    /**
     * Route on the backend that answers with the app parameters, among them the page paths.
     */
    static final String APP_PARAM = "/app/ywt/sys/getAppParam.do";

    /** Opens the screen with the permissions granted and waits for the page container. */
    private InitializationActivity initialiseGranted() throws Exception {
        // server() is called before the screen is built, so the backend that the screen fetches
        // its parameters from is up.
        server();
        Application app = RuntimeEnvironment.getApplication();
        // With every requested permission already granted, the screen skips the request and goes
        // on to initialise.
        shadowOf(app).grantPermissions(PERMISSIONS);
        InitializationActivity init = Robolectric.buildActivity(InitializationActivity.class).setup().get();
        AtomicReference<Intent> started = new AtomicReference<>();
        // getNextStartedActivity consumes the intent it returns, so updateAndGet keeps the first
        // non-null one instead of losing it to a later poll that returns null.
        waitFor("the page container", () -> started.updateAndGet(i -> i != null ? i : shadowOf(init).getNextStartedActivity()) != null);
        assertEquals(WxPageActivity.class.getName(), started.get().getComponent().getClassName());
        assertTrue(init.isFinishing());
        return init;
    }

    @Test
    public void grantedCreatesTheSysDbAndTakesPagePathsFromTheServer() throws Exception {
        // The server sends a path relative to its root; the screen must prefix it with HOST_URL,
        // as the assertion on LOGIN_URI shows.
        server().setParam("LOGIN_URI", "/weex/ywt/dist/login2.js");
        try {
            initialiseGranted();
        } finally {
            server().setParam("LOGIN_URI", BuildConfig.LOGIN_JS_PATH);
        }
        assertEquals(BuildConfig.SERVER_URL, Constant.HOST_URL);
        assertEquals(BuildConfig.SERVER_URL + "/weex/ywt/dist/login2.js", Constant.ServerParam.LOGIN_URI.getValue());
        assertEquals(BuildConfig.SERVER_URL + BuildConfig.HOME_JS_PATH, Constant.ServerParam.HOME_URI.getValue());
        // One row for TB_SYS_PARAM at version 1 shows the sys database was created and
        // checkVersion ran during initialisation.
        assertEquals(1, DbFactory.getSysDb().queryCount(
                "select * from TB_SYS_TABLE_DBVERSION where table_name=? and version=?", "TB_SYS_PARAM", 1));
    }

    @Test
    public void pagePathsFallBackWhenTheServerSendsNone() throws Exception {
        // null and an empty string are both treated as no value: each path falls back to its
        // BuildConfig default, still prefixed with the server address.
        server().setParam("LOGIN_URI", null);
        server().setParam("HOME_URI", "");
        try {
            initialiseGranted();
        } finally {
            server().setParam("LOGIN_URI", BuildConfig.LOGIN_JS_PATH);
            server().setParam("HOME_URI", BuildConfig.HOME_JS_PATH);
        }
        assertEquals(BuildConfig.SERVER_URL + BuildConfig.LOGIN_JS_PATH, Constant.ServerParam.LOGIN_URI.getValue());
        assertEquals(BuildConfig.SERVER_URL + BuildConfig.HOME_JS_PATH, Constant.ServerParam.HOME_URI.getValue());
    }

    @Test
    public void anEmptyAnswerStillOpensThePageContainer() throws Exception {
        // The backend's private route map is swapped by reflection: put returns the old handler,
        // which the finally block restores.
        Map<String, Object> routes = ReflectionHelpers.getField(server(), "routes");
        Class<?> handler = Class.forName("backend.BackendServer$Handler");
        // A dynamic proxy implements the backend's Handler interface and answers 200 with a length
        // of -1, which HttpExchange treats as no body, so the screen gets an empty reply.
        Object appParam = routes.put(APP_PARAM, Proxy.newProxyInstance(handler.getClassLoader(), new Class<?>[]{handler},
                (proxy, method, args) -> { ((HttpExchange) args[0]).sendResponseHeaders(200, -1); return null; }));
        try {
            initialiseGranted();
        } finally {
            routes.put(APP_PARAM, appParam);
        }
    }

    @Test
    public void refusedShowsTheDialogToSettingsOrExit() {
        // No permission is granted here, so the screen requests them; Robolectric records the
        // request as a started activity with ACTION_REQUEST_PERMISSIONS.
        InitializationActivity init = Robolectric.buildActivity(InitializationActivity.class).setup().get();
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(init).getNextStartedActivity().getAction());
        ShadowActivity.PermissionsRequest request = shadowOf(init).getLastRequestedPermission();
        assertEquals(java.util.Arrays.asList(PERMISSIONS), java.util.Arrays.asList(request.requestedPermissions));
        // One denied result for each requested permission, fed back as the system would deliver
        // it.
        int[] denied = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        init.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clicking the positive button posts its work, so the looper is drained before the
        // settings intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadowOf(init).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings page is opened for the app's own package URI.
        assertEquals("package:com.jj.app.ywt", settings.getDataString());
        assertTrue(init.isFinishing()); // the app exits
    }
}
