/*
 * Runs HTTP calls through shared OkHttp clients on a background coroutine and passes outcomes to
 * an IHttpResponse inside launch(UI). getSimple hands back the raw body text. The POST methods and
 * file uploads parse the reply as a ShellBean and pick failure or success by checking et, then ec,
 * then a check code over data. Image uploads scale the picture, save it to a file and send it as a
 * multipart form. The caller's type string comes back with onResult and onFailed(message, type) so
 * the listener can tell replies apart.
 */
package com.jj.weexhost.https

import android.util.Log
import com.google.gson.Gson
import com.jj.weexhost.BuildConfig
import com.jj.weexhost.camare.CameraUtils
import com.jj.weexhost.constant.Constant
import com.jj.weexhost.https.unofficial.OkClients
import com.jj.weexhost.tool.UtilEncode
import com.jj.weexhost.tool.UtilJson
import com.galnetra.core.tool.ErrorUtils
import java.io.File
import java.net.ConnectException
import java.net.URLConnection
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import okhttp3.Call
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody

/**
 * 请求结果通过 IHttpResponse 的 onResult / onFailed 回调到主线程
 */
class OkReq(internal val response: IHttpResponse) {

    /**
     * String bodies go out as text/plain even when they hold JSON.
     */
    private val plain = MediaType.parse("text/plain; charset=utf-8")

    val gson = Gson()

    fun getSimple(url: String, type: String) {
        val request = Request.Builder().url(url).get().build()
        val newCall = OkClients.okHttpClient.newCall(request)
        simpleCallback(newCall, type)
    }

    /**
     * The map is sent as JSON with an empty type, so callbacks for it receive "" as type.
     */
    fun post(body: Map<String, String>, url: String) {
        post(UtilJson.toJson(body), url, "")
    }

    fun post(body: String, url: String, type: String) {
        val request = Request.Builder().url(url).post(RequestBody.create(plain, body)).build()
        val newCall = OkClients.okHttpClient.newCall(request)
        postCallback(newCall, type)
    }


    /**
     * 缩放图片后上传
     */
    fun postPic(type: String, imgUrl: String, params: Map<String, String>) {
        //缩放到 1080x1440
        val bitmap = CameraUtils.getScaleBitmap(imgUrl, 1080.0, 1440.0)
        // The scaled bitmap is written to a file derived from imgUrl, and that file is what gets
        // uploaded.
        val file = CameraUtils.saveBitmap2File(bitmap, imgUrl)
        postFile(file, type, params)
    }

    fun postFile(file: File, type: String, params: Map<String, String>) {

        val fileNameMap = URLConnection.getFileNameMap()
        // The '#' is stripped for both the MIME lookup and the Content-Disposition name, so
        // "a#1.jpg" becomes "a1.jpg". An unmapped name falls back to application/octet-stream.
        val filename = file.name.replace("#", "")
        val contentType: String? = fileNameMap.getContentTypeFor(filename)
        val mediaType = MediaType.parse(if (contentType.isNullOrEmpty()) "application/octet-stream" else contentType!!)
        val fileBody = RequestBody.create(mediaType, file)


        // The fixed parts come first, and path is built from type: type "x" gives
        // "YWT_PIC_ATTACH/x". The file travels in a part named upload.
        val mulBuilder = MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("path", "YWT_PIC_ATTACH/${type}")
                .addFormDataPart("type", type)
                .addFormDataPart("_app", "_app ")
                .addPart(Headers.of(
                        "Content-Disposition",
                        "form-data; name=upload; filename=$filename"),
                        fileBody)


        // Caller params are appended, not merged, so a key that matches a fixed field adds a
        // second part with the same name.
        params.entries.forEach {
            mulBuilder.addFormDataPart(it.key, it.value)
        }

        mulBuilder.addFormDataPart("_sk", Constant._skvalue)

        val body = mulBuilder.build()

        val request = Request.Builder()
                .url(Constant.UPLOAD_URL)
                .addHeader("User-Agent", "android")
                .post(body).build()
        // Uploads use postFileClient rather than okHttpClient, so they run with that client's own
        // settings.
        val newCall = OkClients.postFileClient.newCall(request)

        postCallback(newCall, type)
    }

    private fun postCallback(newCall: Call, type: String) {
        // execute() blocks, so the call runs on CommonPool, and each callback is switched back
        // with launch(UI).
        launch(CommonPool) {
            var errMsg: String?
            try {
                val httpResponse = newCall.execute()
                val string = httpResponse.body()?.string()
                val shellBean = gson.fromJson(string, ShellBean::class.java)
                // et wins whenever it is non-blank, so et "timeout" with ec "5" reports "timeout".
                // Otherwise an ec other than "0" gives ErrorUtils.check's message. Otherwise sc
                // must equal the check code of data.
                errMsg = if (!shellBean.et.isNullOrBlank()) {
                    //优先校验 et字段
                    shellBean.et
                } else if (!shellBean.ec.isNullOrBlank() && "0" != shellBean.ec) {
                    if (shellBean.ec != null) {
                        ErrorUtils.check(string)
                    } else null
                } else {
                    val checkCode = UtilEncode.getCheckCode(shellBean.data)
                    if (shellBean.sc != checkCode) {
                        "请求校验不通过"
                    } else null
                }

                // On failure, onFailed(message, type) and then onFailed() run in the same UI
                // coroutine.
                errMsg?.let {
                    launch(UI) {
                        response.onFailed(it, type)
                        response.onFailed()
                    }
                }

                // data is delivered only when every check above left errMsg null.
                if (errMsg == null) {
                    if (BuildConfig.DEBUG) {
                        Log.d("okData", shellBean.data.toString())
                    }
                    launch(UI) {
                        response.onResult(shellBean.data, type)
                    }

                }
            } catch (e: Exception) {
                Log.e("okError", "请求过程中出错", e)
                e.printStackTrace()
                launch(UI) {
                    // A connection failure calls onFailedConnect instead of onFailed(message,
                    // type), and onFailed() follows in both cases.
                    if (e is ConnectException) response.onFailedConnect()
                    else response.onFailed(e.message, type)
                    response.onFailed()
                }
            }
        }
    }

    /**
     * No ShellBean checks happen here. A null body produces no callback at all, and an exception
     * calls only onFailed(message, type), never the no-argument onFailed.
     */
    private fun simpleCallback(newCall: Call, type: String) {
        launch(CommonPool) {
            try {
                val httpResponse = newCall.execute()
                val string = httpResponse.body()?.string()
                if (string != null) {
                    launch(UI) { response.onResult(string, type) }
                }
            } catch (e: Exception) {
                e.printStackTrace()
                launch(UI) {
                    response.onFailed(e.message, type)
                }
            }
        }
    }

    companion object {
        // 活体检测视频
        const val AFTER_UPLOAD_ALIVE_VIDEO = "com.dfp.plugin.ywt.aliveCheck.AfterUploadAliveVideo"

        // 刷脸比对
        const val AFTER_UPLOAD_FACE_VERIFY = "com.dfp.plugin.ywt.aliveCheck.AfterUploadFaceVerify"

        // ORC 自动证件录入
        const val AFTER_UPLOAD_ID_CARD = "com.dfp.plugin.ywt.orc.AfterUploadIdCard"

        const val AFTER_DO_CLASS = "afterDoClass"
    }

}
