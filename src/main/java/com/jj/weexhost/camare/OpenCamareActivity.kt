package com.jj.weexhost.camare

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.View

import com.jj.weexhost.weex.module.CameraModule
import com.taobao.weex.bridge.JSCallback

class OpenCamareActivity : AppCompatActivity() {

    private var url: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(View(this))

        // Request code 1 must match the branch in onActivityResult. A null path means no photo
        // file, so JS gets error 20000 and the activity closes. A recreated activity keeps the
        // photo path of the camera it already opened.
        url = savedInstanceState?.getString("url") ?: CameraUtils.openCamera(this, 1)
        if (url == null) {
            CameraModule.takePhotoCallback?.invokeAndKeepAlive("{\"_ec\": \"20000\",\"_et\": \"不能生成照片\",\"data\": {}}")
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("url", url)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                1 -> if (!url.isNullOrBlank()) {
                    CameraModule.takePhotoCallback?.invokeAndKeepAlive("{\"_ec\": \"0\",\"_et\": \"\",\"data\": {\"url\":\"${url!!}\"}}")
                    // Cleared only after a successful photo. A cancel leaves the callback set.
                    CameraModule.takePhotoCallback = null
                    url = null
                }
            }
        }
        finish()
    }

}
