/*
 * Builds and shows ready-made Android dialogs that either write the user's choice straight into a
 * TextView or hand the button clicks to caller listeners. The list and date dialogs fill the given
 * view in place. The permission and confirm dialogs are modal: taps outside don't dismiss them and
 * the back key is consumed, so the user must press a button. Each method shows its dialog at once
 * and returns nothing.
 */
package com.galnetra.core.tool

import android.annotation.SuppressLint
import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.support.v7.app.AlertDialog
import android.view.KeyEvent
import android.widget.TextView

import com.jj.weexhost.application.MyApplication

object DialogUtils {

    fun itemDialog(context: Context, view: TextView, map: Map<*, String>) {
        val builder = AlertDialog.Builder(context)
        // The values are copied into an array in the map's iteration order, and the click index
        // `which` points into this same array, so the keys are never used; a caller needing the
        // code must map the text back, e.g. with Enums.getKeyByValue.
        val array = map.values.toTypedArray()
        builder.setItems(array) { _, which -> view.text = array[which] }
        builder.show()
    }

    @SuppressLint("SetTextI18n")
    fun dateDialog(context: Context, view: TextView) {
        // DatePickerDialog reports months zero-based, hence the +1; picking 5 January 2020 gives
        // monthOfYear 0 and the text "2020-01-05". The picker opens at year 1990, month index 3
        // (April), day 1.
        val dialog = DatePickerDialog(context, DatePickerDialog.OnDateSetListener { _, year, monthOfYear, dayOfMonth ->
            val month = String.format("%02d", monthOfYear + 1)
            val day = String.format("%02d", dayOfMonth)
            view.text = "$year-$month-$day"
        }, 1990, 3, 1)
        dialog.show()
    }

    fun permissionDialog(activity: Activity, text: String) {
        val alertDialog =
                AlertDialog.Builder(activity)
                        .setTitle(text)
                        .setPositiveButton("确定") { _, _ ->
                            //用户主动去设置界面开权限
                            val packageURI = Uri.parse("package:com.jj.app.ywt")
                            val intent = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI)
                            activity.startActivity(intent)
                            // Called right after startActivity, so the app settings screen is
                            // requested before the app is told to exit.
                            MyApplication.exitApp()
                        }
                        .setNegativeButton("取消") { _, _ ->
                        }
                        .create()
        alertDialog.setCanceledOnTouchOutside(false) //此句是点击框外部不会使框小时
        // Returning true for the back key consumes it, so together with the line above the dialog
        // can close only through one of its buttons.
        alertDialog.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                //Backbutton pressed
                true // if true not propagate
            } else false // let the system handle the request
        }
        alertDialog.show()
    }

    fun confirmDialog(activity: Activity, text: String, ok: DialogInterface.OnClickListener,
                      cancel: DialogInterface.OnClickListener) {
        val alertDialog = AlertDialog.Builder(activity)
                .setTitle(text)
                .setPositiveButton("确定", ok)
                .setNegativeButton("取消", cancel)
                .create()
        alertDialog.setCanceledOnTouchOutside(false) //此句是点击框外部不会使框小时
        alertDialog.setOnKeyListener { _, keyCode, _ ->
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                //Backbutton pressed
                true // if true not propagate
            } else false // let the system handle the request
        }
        alertDialog.show()
    }
}
