/*
 * One success callback and four failure callbacks. Only the first two receive a body and type.
 */
package com.jj.weexhost.https

interface IHttpResponse {
    fun onResult(body: String?, type: String)
    fun onFailed(body: String?, type: String)
    fun onFailed()
    fun onFailedConnect()
    fun onSocketFailed()
}
