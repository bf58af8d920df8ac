/*
 * Callback that receives a downloaded File together with a type string.
 */
package com.jj.weexhost.https

import java.io.File

interface IHttpDownload {
    fun onResult(file: File, type: String)
}
