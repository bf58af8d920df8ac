/*
 * Builds two shared OkHttp clients when the object is first used: one with the timeouts from
 * Constant, and postFileClient with every timeout left at 0, which OkHttp treats as no limit.
 */
package com.jj.weexhost.https.unofficial

import com.jj.weexhost.BuildConfig
import com.jj.weexhost.constant.Constant
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor

object OkClients {

    // okHttpClient for postFile
    val postFileClient: OkHttpClient = getOkHttpClients()

    val okHttpClient: OkHttpClient = getOkHttpClients(Constant.READ_SECONDS, Constant.CONNECT_SECONDS, Constant.WRITE_SECONDS)

    /**
     * A logging interceptor is always added, but it prints full request and response bodies only
     * when BuildConfig.DEBUG is true.
     */
    private fun getOkHttpClients(readSeconds: Long = 0L, connectSeconds: Long = 0L, writeSeconds: Long = 0L): OkHttpClient {
        return OkHttpClient.Builder()
            .addInterceptor (if (BuildConfig.DEBUG)HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.BODY)
            else HttpLoggingInterceptor().setLevel(HttpLoggingInterceptor.Level.NONE))
            .readTimeout(readSeconds, TimeUnit.SECONDS)//设置读取超时
            .connectTimeout(connectSeconds, TimeUnit.SECONDS)//设置超时时间
            .writeTimeout(writeSeconds, TimeUnit.SECONDS)//设置写入超时时间
            .build()
    }


}
