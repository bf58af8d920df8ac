/*
 * Single callback that receives a possibly null body string and a type string.
 */
package com.jj.weexhost.https

interface IHttpResponseHandleYourself {
    fun onResult(body: String?, type: String)
}
