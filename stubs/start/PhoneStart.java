// The start: stands in for the phone. Robolectric runs the app as a phone would: the launcher
// activity from the manifest, then each activity it starts, against the backend stand-in on this
// machine. A first-time user: it taps the guide's skip button and grants the permissions. It
// prints each screen it reaches and saves a PNG of each under app/target/screens/.
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jj.weexhost.AppTestSupport;
import com.jj.weexhost.BuildConfig;
import com.jj.weexhost.R;
import com.jj.weexhost.weex.WxPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * Drives the app one screen at a time: start builds the launcher activity from its launch intent,
 * idles the main looper, and hands the activity to act. act saves a numbered PNG, does what that
 * screen needs and returns the next intent the activity started, so the loop ends only when act
 * returns null for a WxPageActivity. start then casts that last screen, waits for its container to
 * get a child, prints the child's text and saves it. The screens counter numbers the PNGs in the
 * order they are saved.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class PhoneStart {
    private int screens;

    @Test
    public void start() throws Exception {
        AppTestSupport.server();
        System.out.println("server: " + BuildConfig.SERVER_URL);
        PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
        Intent next = pm.getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        Activity screen = null;
        while (next != null) {
            screen = Robolectric.buildActivity(activityClass(next), next).setup().get();
            idle();
            next = act(screen);
        }
        WxPageActivity page = (WxPageActivity) screen;
        AppTestSupport.waitFor("the page", () -> page.mWXSDKInstance != null
                && ((ViewGroup) page.findViewById(R.id.container)).getChildCount() > 0);
        System.out.println("page: " + page.mWXSDKInstance.getBundleUrl());
        View shown = ((ViewGroup) page.findViewById(R.id.container)).getChildAt(0);
        System.out.println(textOf(shown));
        save(page, "page");
    }

    /** What the user does on each screen; returns the intent of the next screen, if any. */
    private Intent act(Activity screen) throws Exception {
        String name = screen.getClass().getSimpleName();
        System.out.println("screen: " + name);
        save(screen, name);
        if (name.equals("GuideActivity")) {
            View skip = visible(screen.getWindow().getDecorView(), R.id.btn_pass);
            System.out.println("tap: " + ((TextView) skip).getText());
            skip.performClick();
        } else if (name.equals("InitializationActivity")) {
            ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
            if (request != null) {
                System.out.println("grant: " + Arrays.toString(request.requestedPermissions));
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
                int[] granted = new int[request.requestedPermissions.length];
                screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
            }
        } else if (screen instanceof WxPageActivity) {
            return null;
        }
        final Intent[] started = new Intent[1];
        AppTestSupport.waitFor("the next screen after " + name, () -> {
            started[0] = shadowOf(screen).getNextStartedActivity();
            return started[0] != null && started[0].getComponent() != null; // not the system's permission screen
        });
        return started[0];
    }

    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
    }

    private static View visible(View root, int id) {
        if (root.getId() == id && root.getVisibility() == View.VISIBLE) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = visible(group.getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static String textOf(View view) {
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        StringBuilder text = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                text.append(textOf(((ViewGroup) view).getChildAt(i)));
            }
        }
        return text.toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void save(Activity screen, String name) throws Exception {
        idle();
        View root = screen.getWindow().getDecorView();
        int w = root.getResources().getDisplayMetrics().widthPixels;
        int h = root.getResources().getDisplayMetrics().heightPixels;
        root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, w, h);
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File dir = new File(System.getProperty("screens.dir", "target/screens"));
        dir.mkdirs();
        File png = new File(dir, String.format("%02d-%s.png", ++screens, name));
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("saved: " + png);
    }
}
