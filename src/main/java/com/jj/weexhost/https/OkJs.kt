/*
 * Wraps OkHttp calls for downloading, posting text and uploading files, and hands results to one
 * of two handler interfaces. The constructor used decides which handler is set, and calls to the
 * other one are skipped because it is null. Requests are built on the caller's thread and run
 * blocking inside CommonPool coroutines, then results are posted back with launch(UI). get, post,
 * postFile and postPic all go through callback, which turns failures into a Gson ShellBean, while
 * downloadStream gives the raw Response to the raw handler.
 */
package com.jj.weexhost.https

import com.google.gson.Gson
import com.jj.weexhost.camare.CameraUtils
import com.jj.weexhost.constant.Constant
import com.jj.weexhost.https.unofficial.OkClients
import com.jj.weexhost.tool.UtilJson
import com.galnetra.core.tool.ErrorUtils
import java.io.File
import java.io.FileOutputStream
import java.net.ConnectException
import java.net.URLConnection
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import okhttp3.Call
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import okhttp3.ResponseBody

class OkJs  {
    private val plain = MediaType.parse("text/plain; charset=utf-8")
    /**
     * Exactly one of response and responseRaw is non-null, fixed by which constructor built the
     * object.
     */
    private val response: IHttpResponseHandleYourself?
    private val responseRaw: IHttpResponseHandleYourselfRaw?
    val gson = Gson()

    constructor(response: IHttpResponseHandleYourself) {
        this.response = response
        responseRaw = null
    }
    constructor(responseRaw: IHttpResponseHandleYourselfRaw) {
        this.responseRaw = responseRaw
        response = null
    }

    fun download(url: String, file: File) {
        val request = Request.Builder()
                .url(url)
                .get()
                .build()
        val newCall = OkClients.okHttpClient.newCall(request)
        launch(CommonPool) {
            try {
                val response = newCall.execute()
                val body = response.body()
                val bytes = body?.byteStream()
                // Bytes are written only when the target file already exists, copied in 1024-byte
                // chunks until read returns -1; otherwise the body is only closed.
                if (file.exists() && bytes != null) {
                    FileOutputStream(file).use { fos ->
                        val b = ByteArray(1024)
                        var len = bytes.read(b)
                        while (len != -1) {
                            fos.write(b, 0, len)
                            len = bytes.read(b)
                        }
                    }
                }
                body?.close()
            } catch (e: Exception) {
                e.printStackTrace()
                // Only failures are reported, as the message with an empty type; a finished
                // download sends no callback. Here response is the field, since the try-block val
                // is out of scope.
                launch(UI) {
                    response?.onResult(e.message, "")
                }
            }

        }

    }
    fun downloadStream(url: String,body: Map<String, String> ) {
        var cont = MediaType.parse("application/json;charset=utf-8")
        val request = Request.Builder()
                .url(url)
                .post(RequestBody.create(cont, UtilJson.toJson(body)))
                .build()
        // Uses postFileClient rather than okHttpClient, and the map is sent as a JSON body.
        val newCall = OkClients.postFileClient.newCall(request)
        launch(CommonPool) {
            try {
                val response = newCall.execute()
                // The local response shadows the field, so the whole Response object goes to the
                // raw handler on the UI thread.
                launch(UI) {
                    responseRaw?.onResult(response)
                }

            } catch (e: Exception) {
                e.printStackTrace()
                // With the raw constructor the response field is null, so the raw handler gets a
                // 504 response in its place, with the error as its message and an empty body.
                launch(UI) {
                    response?.onResult(e.message, "")
                    responseRaw?.onResult(Response.Builder().request(request).protocol(Protocol.HTTP_1_1)
                            .code(504).message(e.toString()).body(ResponseBody.create(null, "")).build())
                }
            }

        }

    }

    fun get(url: String, type: String) {
        val request = Request.Builder()
                .url(url)
                .get()
                .build()

        val newCall = OkClients.okHttpClient.newCall(request)
        // The type string is not sent with the request; it is only echoed back with the result.
        callback(newCall, type)

    }

    fun post(body:Map<String,String>, url: String) {
        // The map is serialized to JSON but still sent as text/plain, with an empty type.
        post(UtilJson.toJson(body),url,"");

    }

    fun post(body: String, url: String, type: String) {
        val request = Request.Builder()
                .url(url)
                .post(RequestBody.create(plain, body))
                .build()

        val newCall = OkClients.okHttpClient.newCall(request)
        callback(newCall, type);

    }

    fun postPic(type: String, imgUrl: String, params: Map<String, String>) {
        // Passes 1080 and 1440 to CameraUtils.getScaleBitmap, then saves the result to a file and
        // uploads it through postFile.
        val bitmap = CameraUtils.getScaleBitmap(imgUrl, 1080.0, 1440.0);
        val file = CameraUtils.saveBitmap2File(bitmap, imgUrl);
        postFile(file, type, params);

    }

    /**
     * text 带参数及 url 的插件file 文件的上传
     */
    fun postFile(file: File, type: String, params: Map<String, String>) {
        val fileBody: RequestBody

        val fileNameMap = URLConnection.getFileNameMap();
        var fileName = file.name;
        // '#' is stripped before the content-type lookup and the Content-Disposition header, so
        // "a#1.jpg" is sent as "a1.jpg".
        fileName = fileName.replace("#","");
        //构建文件的类型，未知时用 application/octet-stream
        val contentTypefor = fileNameMap.getContentTypeFor(fileName);
        fileBody = RequestBody.create(MediaType.parse(if (contentTypefor.isNullOrEmpty()) "application/octet-stream" else contentTypefor) , file);
        val mulBuilder = MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("path", "YWT_PIC_ATTACH/" + type)
                .addFormDataPart("type", type)

             .addPart(Headers.of("Content-Disposition", "form-data; name=upload; filename=$fileName"), fileBody)
        // Caller params come after the fixed parts; a key such as "type" adds a second part with
        // the same name rather than replacing the first.
        params.forEach {
            mulBuilder.addFormDataPart(it.key, it.value)
        }

        // _sk is always added last, after the caller's params.
        mulBuilder.addFormDataPart("_sk",Constant._skvalue)
        val multipartBody = mulBuilder.build()

        // Every upload goes to Constant.UPLOAD_URL with User-Agent "android", whatever the type.
        val request = Request.Builder().url(Constant.UPLOAD_URL).addHeader("User-Agent", "android").post(multipartBody).build()

        val newCall = OkClients.postFileClient.newCall(request)
        callback(newCall, type);

    }

    /**
     * body.string() is read on the background thread because it blocks; if the body is null, no
     * callback is made at all.
     */
    private fun callback(newCall: Call, type: String) {


        launch(CommonPool) {
            try {
                val response = newCall.execute()
                val body = response.body()
                var string = body?.string()
                string?.let{
                    launch(UI) {
                        this@OkJs.response?.onResult(it, type)
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                launch(UI) {
                    val shellBean = ShellBean()
                    // Failures become a ShellBean JSON with data "{}"; ec starts as LOCAL_ERROR
                    // and is replaced for a ConnectException.
                    shellBean.ec=ErrorUtils.LOCAL_ERROR
                    shellBean.et=e.message
                    shellBean.data="{}"
                    // 连接失败
                    if(e is ConnectException){
                        shellBean.ec=ErrorUtils.CONNECT_EXCEPTION
                        shellBean.data="{}"
                    }
                    val json = gson.toJson(shellBean)
                    // This is the handler field, since the try-block response is not visible in
                    // catch.
                    response?.onResult(json, type)
                }
            }
        }

    }
    /**
     * Same success path as callback, but a failure passes the bare exception message instead of a
     * ShellBean JSON.
     */
    private fun nocallback(newCall: Call, type: String) {


        launch(CommonPool) {
            try {
                val response = newCall.execute()
                val body = response.body()
                var string = body?.string()
                string?.let{
                    launch(UI) {
                        this@OkJs.response?.onResult(it, type)
                    }
                }

            } catch (e: Exception) {
                e.printStackTrace()
                launch(UI) {
                    response?.onResult(e.message, type)
                }
            }
        }

    }

}
