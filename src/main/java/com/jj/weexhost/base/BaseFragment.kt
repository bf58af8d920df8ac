/*
 * Base for fragments, a smaller form of the activity base. In onCreate it applies the screen
 * density helper and creates an OkReq that targets itself. It shows failures through one reused
 * toast and raises a connection-failure dialog with a settings shortcut. It has no EventBus
 * registration and no click limit.
 */
package com.jj.weexhost.base

import android.content.Intent
import android.os.Bundle
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.KeyEvent
import android.widget.Toast

import com.jj.weexhost.https.IHttpResponse
import com.jj.weexhost.https.OkReq
import com.jj.weexhost.tool.RudenessScreenHelper

/**
 * Android Fragment 的基类
 */
open class BaseFragment : Fragment(), IHttpResponse {


    /**
     * 网络请求的具体操作者
     */
    protected lateinit var http: OkReq


    /**
     * 记录最后一次显示的吐司
     */
    private var toast: Toast? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        RudenessScreenHelper.resetDensity(context, 1080f)
        http = OkReq(this)
    }

    /**
     * 显示一条快捷短暂的吐司
     *
     * @param text 吐司内容
     */
    protected fun showToast(text: String) {
        if (toast != null) {
            toast!!.setText(text)
            toast!!.setDuration(Toast.LENGTH_SHORT)
            toast!!.show()
        } else {
            // The toast is built on the host activity and reused for later messages.
            toast = Toast.makeText(activity, text, Toast.LENGTH_SHORT)
            toast?.show()
        }
    }

    override fun onResult(bean: String?, type: String) {

    }

    override fun onFailed() {

    }

    override fun onFailed(failReason: String?, type: String) {
        if (failReason != null)
            showToast(failReason)
    }

    override fun onFailedConnect() {

        // A detached fragment has no activity to host the dialog, so the failure is then ignored.
        if (activity != null) {
            val alertDialog = AlertDialog.Builder(activity!!)
                    .setTitle("无法连接服务器，请检查网络")
                    .setPositiveButton("确定") { _, _ ->
                        val intent = Intent(Settings.ACTION_SETTINGS)
                        startActivity(intent)
                    }
                    .setNegativeButton("取消") { _, _ -> }
                    .create()
            alertDialog.setCanceledOnTouchOutside(false)
            // Back is consumed and outside touches don't cancel, so the buttons are the only way
            // to close the dialog.
            alertDialog.setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
            alertDialog.show()
        }
    }

    override fun onSocketFailed() {

    }


}
