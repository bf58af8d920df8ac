package com.jj.weexhost.weex.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.FileProvider;

import com.jj.weexhost.AppTestSupport.Answers;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Map;

/** The openFile module: a file the app holds goes to a viewer for its type through the FileProvider. */
@RunWith(RobolectricTestRunner.class)
public class OpenFileModuleTest {
    @Rule
    public final ModulePage page = new ModulePage();

    @Before
    public void forgetOtherTestsFolders() {
        // FileProvider keeps the folders it found at its first use; each test has its own
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    private Map<?, ?> open(String path) throws InterruptedException {
        Answers answer = new Answers();
        page.call("openFile", "openFile", path, answer);
        return (Map<?, ?>) answer.await(1);
    }

    @Test
    public void opensAHeldFileWithAViewerForItsType() throws Exception {
        File file = new File(page.activity.getExternalCacheDir(), "contract.pdf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("%PDF-1.4".getBytes("UTF-8"));
        }
        assertEquals(Boolean.TRUE, open("file://" + file.getAbsolutePath()).get("isOk"));
        Intent view = shadowOf(page.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("application/pdf", view.getType());
        assertEquals("content://com.jj.app.ywt.fileprovider/external_cache/" + file.getName(),
                view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no viewer installed
        Map<?, ?> noViewer = open(file.getAbsolutePath());
        assertEquals(Boolean.FALSE, noViewer.get("isOk"));
        assertEquals("没有可以打开该文件的应用", noViewer.get("msg"));
    }

    @Test
    public void aMissingFileAnswersTheError() throws Exception {
        Map<?, ?> missing = open(new File(page.activity.getExternalCacheDir(), "gone.pdf").getAbsolutePath());
        assertEquals(Boolean.FALSE, missing.get("isOk"));
        assertEquals("文件不存在", missing.get("msg"));
        assertEquals(null, shadowOf(page.activity).getNextStartedActivity());
    }
}
