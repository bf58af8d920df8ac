/*
 * Single callback that receives the whole OkHttp Response instead of a body string.
 */
package com.jj.weexhost.https

import okhttp3.Response

interface IHttpResponseHandleYourselfRaw {
    fun onResult(response: Response)
}
