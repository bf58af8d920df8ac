/*
 * Base for the app's activities: each instance is registered with MyApplication and the default
 * EventBus from onCreate until onDestroy. It locks portrait orientation and gives subclasses an
 * OkReq built on itself, whose results come back through the IHttp* overrides at the end. Touches
 * pass through dispatchTouchEvent, which drops a press that comes within 300 ms of the last
 * accepted one. Network failures show either as one reused toast or as a dialog that offers the
 * system settings.
 */
package com.jj.weexhost.base

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.view.KeyEvent
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import android.widget.Toast

import com.google.gson.Gson
import com.jj.weexhost.R
import com.jj.weexhost.application.MyApplication
import com.jj.weexhost.https.IHttpDownload
import com.jj.weexhost.https.IHttpResponse
import com.jj.weexhost.https.IHttpResponseHandleYourself
import com.jj.weexhost.https.OkReq
import com.jj.weexhost.tool.RudenessScreenHelper

import java.io.File

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

/**
 * Android Activity 的基类
 *
 */
abstract class BaseActivity : AppCompatActivity(), IHttpResponse, IHttpResponseHandleYourself, IHttpDownload {

    /**
     * 网络请求的具体操作者
     */
    protected lateinit var http: OkReq

    /**
     * 上一次点击的时间
     */
    private var lastClickTime: Long = 0

    /**
     * 是否开启连点限制
     */
    private var clickLimit: Boolean = true

    /**
     * 记录最后一次显示的吐司
     */
    private var toast: Toast? = null
    protected val gson: Gson = Gson()
    protected var toolbar: Toolbar? = null

    //连击快速点击事件
    private val isFastDoubleClick: Boolean
        get() {
            // lastClickTime moves only on an accepted press, so a burst is measured from its first
            // touch. With lastClickTime 1000, a press at 1200 gives 200 and is rejected; a press
            // at 1400 gives 400, is accepted and becomes the new reference.
            val time = System.currentTimeMillis()
            val timeD = time - lastClickTime
            if (timeD > 300) {
                lastClickTime = time
            }
            // With the limit off, the time is still tracked, but only a clock that ran backwards
            // counts as a fast click.
            return if (!clickLimit) timeD < 0 else timeD <= 300
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        addActivity()
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        // Registration needs at least one @Subscribe method, which onBusEvent supplies; onDestroy
        // removes it again.
        EventBus.getDefault().register(this)
        // OkReq gets this activity as its response target, so results and failures return through
        // the callback overrides below.
        http = OkReq(this)
    }

    private fun addActivity() {
        if (application is MyApplication) {
            (application as MyApplication).addActivity_(this)
        }
    }

    private fun removeActivity() {
        if (application is MyApplication) {
            (application as MyApplication).removeActivity_(this)
        }
    }

    override fun setTitle(title: CharSequence?) {
        val titleTv = findViewById<View>(R.id.title_tv) as TextView?
        titleTv?.text = title
        // The framework title is used only when the layout has no title_tv view.
        if (findViewById<View>(R.id.title_tv) == null) {
            super.setTitle(title)
        }
    }

    /**
     * 将BaseActivity进行适屏处理
     * @param newConfig
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        RudenessScreenHelper.resetDensity(this, 1080f)
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        //按下时过滤过快的连击
        return if (ev.action == MotionEvent.ACTION_DOWN && isFastDoubleClick) {
            // Returning true consumes the ACTION_DOWN, so the views never get the start of the
            // rejected gesture.
            true
        } else super.dispatchTouchEvent(ev)
    }

    protected fun setClickLimit(clickLimit: Boolean) {
        this.clickLimit = clickLimit
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("imageUrl", imageUrl)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // A value set before restoration wins over the saved one.
        if (TextUtils.isEmpty(imageUrl)) {
            imageUrl = savedInstanceState.getString("imageUrl")
        }
    }

    var imageUrl: String? = null
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Stores the new intent so later getIntent calls return it instead of the launch intent.
        setIntent(intent)
    }

    /**
     * 显示一条快捷短暂的吐司
     *
     * @param text 吐司内容
     */
    protected fun showToast(text: String) {
        // One Toast is reused, so a new message replaces the visible text instead of queueing
        // behind it.
        if (toast != null) {
            toast!!.setText(text)
            toast!!.setDuration(Toast.LENGTH_SHORT)
            toast!!.show()
        } else {
            toast = Toast.makeText(this, text, Toast.LENGTH_SHORT)
            toast?.show()
        }
    }

    /**
     * Takes any posted object on the main thread; the base does nothing, and subclasses override
     * it to react.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    open fun onBusEvent(`object`: Any) {
    }


    override fun onDestroy() {
        removeActivity()
        // Unregistering before super stops EventBus from delivering to a destroyed activity.
        EventBus.getDefault().unregister(this)
        super.onDestroy()
    }

    override fun onResult(bean: File, type: String) {

    }

    override fun onFailed(failReason: String?, type: String) {
        // A null reason shows nothing.
        if (failReason != null)
            showToast(failReason)
    }

    override fun onResult(bean: String?, type: String) {

    }

    override fun onFailed() {

    }

    override fun onFailedConnect() {
        val alertDialog = AlertDialog.Builder(this)
                .setTitle("无法连接服务器，请检查网络")
                .setPositiveButton("确定") { _, _ ->
                    val intent = Intent(Settings.ACTION_SETTINGS)
                    startActivity(intent)
                }
                .setNegativeButton("取消") { _, _ -> }
                .create()
        alertDialog.setCanceledOnTouchOutside(false)
        // The listener consumes the back key and touches outside can't cancel, so only the two
        // buttons close the dialog.
        alertDialog.setOnKeyListener { _, keyCode, _ -> keyCode == KeyEvent.KEYCODE_BACK }
        alertDialog.show()
    }

    override fun onSocketFailed() {

    }


}
