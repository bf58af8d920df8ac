package com.jj.weexhost.https

import com.google.gson.Gson
import com.jj.weexhost.https.unofficial.OkClients
import com.jj.weexhost.tool.ZipUtils
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.experimental.CommonPool
import kotlinx.coroutines.experimental.android.UI
import kotlinx.coroutines.experimental.launch
import okhttp3.Request
import okhttp3.Response

/**
 * Runs each request on a background pool and reports the result to response on the UI thread.
 */
class OkDownload(private val response: IHttpDownload) {
    val gson: Gson = Gson()


    fun download(url: String, file: File, type: String) {

        // Prepared before the request is sent, and bytes are written below only if the file then
        // exists.
        ZipUtils.createFile(file)

        val request = Request.Builder()
                .url(url)
                .get()
                .build()
        val newCall = OkClients.okHttpClient.newCall(request)
        launch(CommonPool) {
            try {
                val response = newCall.execute()
                val bytes = response.body()?.byteStream()

                // A null body leaves the file unwritten, but onResult is still called below.
                if (file.exists() && bytes != null) {
                    FileOutputStream(file).use { fos ->
                        val b = ByteArray(1024)
                        var len = bytes.read(b)
                        // Copies in 1024-byte chunks until read returns -1 at end of stream.
                        while (len != -1) {
                            fos.write(b, 0, len)
                            len = bytes.read(b)
                        }
                    }
                }
                response.body()?.close()
            } catch (e: Exception) {
                e.printStackTrace()
                file.delete()
            }

            // Called whether or not anything was written (a failed request or write leaves no
            // file), so the receiver must check the file itself.
            launch(UI) {
                this@OkDownload.response.onResult(file, type)
            }
        }
    }

    // Takes the file name from the Content-Disposition header, or "" if there is none
    private fun getHeaderFileName(response: Response): String {
        var header = response.header("Content-Disposition")
        if (header != null && header.isNotEmpty()) {
            header = header.replace("attachment;filename=", "attachment; filename=")
            header = header.replace("filename*=utf-8", "")
            val strings = header.split("; ")
            // Only the second "; "-separated part is used: 'attachment; filename="a.zip"' gives
            // a.zip.
            return if (strings.size > 1) {
                header = strings[1].replace("filename=", "")
                header.replace("\"", "")
            } else {
                ""
            }
        }
        return ""
    }


    fun download(url: String, fileDir: String, type: String) {
        val request = Request.Builder()
                .url(url)
                .get()
                .build()
        val newCall = OkClients.okHttpClient.newCall(request)
        launch(CommonPool) {
            try {
                val response = newCall.execute()
                val bytes = response.body()?.byteStream()

                // Without a file name in the header the URL's last segment names the file. Keeping
                // only the last path part and dropping "." or ".." keeps the file directly inside
                // fileDir.
                val fileName = File(getHeaderFileName(response).takeIf { it.isNotEmpty() } ?: request.url().pathSegments().last()).name.let {
                    if (it == "." || it == "..") "" else it
                }

                val file = File(fileDir, fileName)
                ZipUtils.createFile(file)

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
                response.body()?.close()
                launch(UI) {
                    this@OkDownload.response.onResult(file, type)
                }
            } catch (e: Exception) {
                e.printStackTrace()
                // A failed request or write reports the folder itself, not a file.
                launch(UI) {
                    this@OkDownload.response.onResult(File(fileDir), type)
                }
            }
        }
    }
}
