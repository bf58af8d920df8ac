/*
 * Holds a JSON payload read by Gson from the underscored keys; every field is nullable and starts
 * null.
 */
package com.jj.weexhost.https

import com.google.gson.annotations.SerializedName

data class ShellBean(
        @SerializedName("_ec") var ec:String? = null,
        @SerializedName("_et") var et:String?=  null,
        @SerializedName("_sc") var sc:String? =  null,
        @SerializedName("data") var data:String? = null){

    /**
     * True only when all four fields are null, so an empty string still counts as present.
     */
    fun isAllDataEmpty(): Boolean {
        return data==null && ec==null && et==null && sc==null
    }

}
