/*
 * Gson maps a version response onto these fields. Missing keys keep the defaults: zero versions,
 * empty strings and an empty patch list.
 */
package com.jj.weexhost.guide

import com.google.gson.annotations.SerializedName

data class VersionBean(
    @SerializedName("android_url")
    var androidUrl: String = "",
    @SerializedName("android_vs")
    var androidVs: Int = 0,
    @SerializedName("js_full_zip")
    var jsFullZip: String = "",
    @SerializedName("js_vs")
    var jsVs: Int = 0,
    @SerializedName("patch")
    var patch: List<Patch> = listOf()
)
