/*
 * Gson maps one patch entry to a JS version number and download URL.
 */
package com.jj.weexhost.guide

import com.google.gson.annotations.SerializedName

data class Patch(
    @SerializedName("js_vs")
    var jsVs: Int = 0,
    @SerializedName("url")
    var url: String = ""
)
