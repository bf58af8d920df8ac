/*
 * Turns status codes that come back with a request into Chinese messages for display. check maps
 * each known code to its message and passes "0" back unchanged as the success marker. Any code it
 * does not know, including null, is returned as it was given. Callers therefore compare the result
 * with RIGHT to detect success and otherwise show the returned text.
 */
package com.galnetra.core.tool

object ErrorUtils {
    const val RIGHT = "0"
    private const val AUTH_CODE_ERROR = "1"
    private const val PHONE_PWD_ERROR = "2"
    private const val LOCKED = "3"
    private const val SC_ERROR = "4"
    /**
     * ERROR_CREATE_PICTURE, LOCAL_ERROR and CONNECT_EXCEPTION have no branch in check, so check
     * returns them as the bare code string.
     */
    const val ERROR_CREATE_PICTURE = "20000"
    const val LOCAL_ERROR = "20001"
    const val ERROR_SERVER = "19202"
    const val ERROR_TIMEOUT = "19203"
    const val ERROR_CMD_ERR = "19204"
    const val ERROR_PARAMETER_ERR = "19205"
    const val ERROR_SECURITY_CODE = "19206"
    const val ERROR_FILE_TYPE = "19207"
    const val ERROR_USER_PWD = "19208"
    const val ERROR_USER_STATUS = "19209"
    const val ERROR_RESOURCES_NONE = "19210"
    const val ERROR_SMS_RECEIPT = "19211"
    const val ERROR_NO_CODE = "19401"
    const val ERROR_EXISTS_CODE = "19402"
    const val ERROR_YZM_ERROR = "19403"
    const val ERROR_YZM_TIMEOUT = "19404"
    const val ERROR_LOGIN_AGAIN = "19405"
    const val ERROR_NO_YZM_CODE = "19406"
    const val CONNECT_EXCEPTION = "20002"
    const val OTHER = "999"

    /**
     * Several codes share a message: "1" and "19403" both give 验证码错误, and "4" and "19206" both
     * give 防伪码错误. A null state matches no branch, so null is returned.
     */
    fun check(state: String?): String? {
        var stateResult = state
        when (state) {
            RIGHT -> stateResult = RIGHT
            AUTH_CODE_ERROR -> stateResult = "验证码错误"
            PHONE_PWD_ERROR -> stateResult = "用户或密码错误"
            LOCKED -> stateResult = "用户状态错误停用或锁定"
            SC_ERROR -> stateResult = "防伪码错误"
            ERROR_SERVER -> stateResult = "服务器错误"
            ERROR_TIMEOUT -> stateResult = "请求超时"
            ERROR_CMD_ERR -> stateResult = "语法错误，包解析错误"
            ERROR_PARAMETER_ERR -> stateResult = "参数错误"
            ERROR_SECURITY_CODE -> stateResult = "防伪码错误"
            ERROR_FILE_TYPE -> stateResult = "不合法的文件类型"
            ERROR_USER_PWD -> stateResult = "用户名或密码错误"
            ERROR_USER_STATUS -> stateResult = "用户状态错误，停用或锁定"
            ERROR_RESOURCES_NONE -> stateResult = "资源不存在"
            ERROR_SMS_RECEIPT -> stateResult = "短信回执信息错误，正确格式是手机号码_0/1"
            ERROR_NO_CODE -> stateResult = "账号不存在"
            ERROR_EXISTS_CODE -> stateResult = "该帐号已存在"
            ERROR_YZM_ERROR -> stateResult = "验证码错误"
            ERROR_YZM_TIMEOUT -> stateResult = "验证码已过期"
            ERROR_LOGIN_AGAIN -> stateResult = "未获取到登录信息，请重新登陆"
            ERROR_NO_YZM_CODE -> stateResult = "未获取到验证码信息"
            OTHER -> stateResult = "其他错误"
        }
        return stateResult
    }
}
