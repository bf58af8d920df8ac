/*
 * Tests the OkJs module's requests against the local backend reached through server(), which
 * records each upload under an attach id with its form fields and bytes. post, postPic and
 * postFile answer the page with the server's JSON shell as text; checkedShell parses it and
 * requires _ec "0", and uploadOf follows the shell's data.attach_id to the recorded upload.
 * download answers with a path map, or with an error. It reuses a stored path by id, redownloads
 * after a failure and refuses names leading out of its folder. The last test drives OkDownload
 * directly against a MockWebServer to check how it names files.
 */
package com.jj.weexhost.weex.module;

import static com.jj.weexhost.AppTestSupport.server;
import static com.jj.weexhost.weex.Pages.call;
import static com.jj.weexhost.weex.module.ModulePage.open;
import static com.jj.weexhost.weex.module.ModulePage.qrPicture;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.jj.weexhost.AppTestSupport.Answers;
import com.jj.weexhost.constant.Constant;
import com.jj.weexhost.https.OkDownload;
import com.jj.weexhost.weex.WxPageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import backend.BackendServer;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

/** The OkJs module's post, postPic, postFile and download against the server; OkDownload into a folder. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OkJsModuleTest {

    /** The page's answer: a server shell without error. */
    private static JSONObject checkedShell(Answers answers) throws InterruptedException {
        JSONObject shell = JSON.parseObject((String) answers.await());
        // The whole shell is the failure message, so an error shell shows its details.
        assertEquals(shell.toJSONString(), "0", shell.getString("_ec"));
        return shell;
    }

    private static BackendServer.Upload uploadOf(JSONObject shell) throws Exception {
        // The shell's data is itself JSON text, parsed a second time for attach_id.
        return server().getUpload(JSON.parseObject(shell.getString("data")).getString("attach_id"));
    }

    @Test
    public void postHandsTheServersReplyToThePage() throws Exception {
        WxPageActivity page = open();
        Answers answers = new Answers();
        // The body carries the session key as _sk; the reply's data must say the user is not an
        // admin.
        call(page, "OkJs", "post", "{\"_sk\":\"" + Constant._skvalue + "\"}",
                Constant.HOST_URL + "/app/ywt/common/getUserIsAdmin.do", answers);
        assertEquals("{\"isAdmin\":false}", checkedShell(answers).getString("data"));
    }

    @Test
    public void postPicScalesThePictureAndUploadsItWithItsTypeAndFields() throws Exception {
        WxPageActivity page = open();
        File photo = new File(page.getCacheDir(), "photo.jpg");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            // A 300x400 JPEG of a blank picture, written to the page's cache folder as the photo
            // to send.
            Bitmap.createScaledBitmap(qrPicture(null), 300, 400, false).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Answers answers = new Answers();
        JSONObject map = new JSONObject();
        map.put("url", photo.getPath());
        // Constant.FILE is recorded by the server as type "3", with the path YWT_PIC_ATTACH/3.
        map.put("type", Constant.FILE);
        map.put("remark", "门牌");
        call(page, "OkJs", "postPic", map, answers);

        BackendServer.Upload upload = uploadOf(checkedShell(answers));
        Map<String, String> fields = upload.fields;
        assertEquals("3", fields.get("type"));
        assertEquals("YWT_PIC_ATTACH/3", fields.get("path"));
        assertEquals("门牌", fields.get("remark"));
        assertEquals(Constant._skvalue, fields.get("_sk"));
        // The upload field holds the file's name.
        assertEquals("photo.jpg", fields.get("upload"));
        Bitmap sent = BitmapFactory.decodeByteArray(upload.file, 0, upload.file.length);
        // The 300x400 photo arrives as 1080x1440, scaled by 3.6 on both sides: 300 x 3.6 = 1080
        // and 400 x 3.6 = 1440.
        assertEquals("1080x1440", sent.getWidth() + "x" + sent.getHeight());
    }

    @Test
    public void postFileUploadsTheFileAsItIs() throws Exception {
        WxPageActivity page = open();
        // The name contains '#', which the upload drops, sending report1.txt.
        File file = new File(page.getCacheDir(), "report#1.txt");
        Files.write(file.toPath(), "第一季度".getBytes(StandardCharsets.UTF_8));
        JSONObject map = new JSONObject();
        map.put("url", file.getPath());
        map.put("type", Constant.FILE);
        Answers answers = new Answers();
        call(page, "OkJs", "postFile", map, answers);
        BackendServer.Upload upload = uploadOf(checkedShell(answers));
        assertEquals("report1.txt", upload.fields.get("upload"));
        assertEquals("3", upload.fields.get("type"));
        // Unlike postPic, the bytes reach the server unchanged.
        assertArrayEquals(Files.readAllBytes(file.toPath()), upload.file);
    }

    @Test
    public void downloadKeepsThePathByIdAndRefusesANameOutsideTheFolder() throws Exception {
        WxPageActivity page = open();
        // Serves this text at the path the first download asks for.
        server().setBundle("/docs/guide.txt", "使用说明");
        JSONObject map = new JSONObject();
        map.put("url", Constant.HOST_URL + "/docs/guide.txt");
        map.put("file_name", "guide.txt");
        map.put("id", "doc-7");
        Answers answers = new Answers();
        // Each call gets its own copy, so later puts on map do not change the options an earlier
        // call received.
        call(page, "OkJs", "download", map.clone(), answers);
        String path = ((Map<?, ?>) answers.await()).get("path").toString();
        // The file lands at document/file_name under the external cache folder; canonical paths
        // make the comparison independent of how the path was spelled.
        assertEquals(new File(page.getExternalCacheDir(), "document/guide.txt").getCanonicalPath(),
                new File(path).getCanonicalPath());
        assertEquals("使用说明", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));

        // Same id, new URL that the server lacks: the id decides reuse, not the URL.
        map.put("url", Constant.HOST_URL + "/docs/gone.txt");
        Answers again = new Answers();
        call(page, "OkJs", "download", map.clone(), again);
        assertEquals(1, again.got.size()); // at once, from the stored path
        assertEquals(path, ((Map<?, ?>) again.got.get(0)).get("path"));

        map.put("url", "http://127.0.0.1:1/lost.txt"); // no server there: the download fails
        map.put("file_name", "lost.txt");
        map.put("id", "doc-9");
        Answers failed = new Answers();
        call(page, "OkJs", "download", map.clone(), failed);
        // Waits for the failure answer before retrying the same id.
        failed.await();
        Answers retry = new Answers();
        call(page, "OkJs", "download", map.clone(), retry);
        // No immediate answer, so nothing was stored under doc-9 by the failed attempt.
        assertEquals(0, retry.got.size()); // downloads again, no empty file as the document

        // A name with ../ would leave the document folder and is refused at once with an error
        // answer.
        map.put("file_name", "../../escaped.txt");
        map.put("id", "doc-8");
        Answers refused = new Answers();
        call(page, "OkJs", "download", map, refused);
        assertEquals("无法下载", ((Map<?, ?>) refused.got.get(0)).get("error"));

        map.put("url", "http://127.0.0.1:1/docs/guide.txt"); // a server out of reach
        map.put("file_name", "offline.txt");
        Answers offline = new Answers();
        // A new name under the kept id doc-8 against an unreachable server must still produce an
        // answer.
        call(page, "OkJs", "download", map, offline);
        offline.await();
    }

    @Test
    public void downloadIntoAFolderNamesTheFileByTheHeaderOrElseTheUrl() throws Exception {
        MockWebServer web = new MockWebServer();
        // The first reply names its file by header; the second has no header, so its name comes
        // from the URL path, b.txt.
        web.enqueue(new MockResponse().setHeader("Content-Disposition", "attachment;filename=\"a.txt\"").setBody("甲"));
        web.enqueue(new MockResponse().setBody("乙"));
        Answers answers = new Answers();
        // The callback hands each saved file to the Answers and ignores the type.
        OkDownload download = new OkDownload((file, type) -> answers.invoke(file));
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        download.download(web.url("/docs/1.txt").toString(), dir.getPath(), "");
        // The header's a.txt wins over the URL's 1.txt.
        assertEquals(new File(dir, "a.txt"), answers.await(1));
        download.download(web.url("/docs/b.txt").toString(), dir.getPath(), "");
        // The second saved file must hold the second body.
        assertEquals("乙", new String(Files.readAllBytes(((File) answers.await(2)).toPath()), StandardCharsets.UTF_8));
        // Shuts the server down; it started on the first url call.
        web.shutdown();
    }
}
