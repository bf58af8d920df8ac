/*
 * Checks that Constant.buildURL builds HOST_URL and UPLOAD_URL from the static RUNNING_MODE, and
 * that a page path given to a ServerParam is stored with the address built before it as a prefix.
 * Because the test overwrites the shared mode, the mode in force beforehand is captured at
 * construction and put back after each test.
 */
package com.jj.weexhost.constant;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The server address and the server parameters the first screens rest on. */
public class ConstantTest {
    /**
     * JUnit makes a new instance for each test, so this holds the mode as it was before that test
     * changed it.
     */
    private final Constant.EnvConst mode = Constant.RUNNING_MODE;

    @After
    public void restore() {
        Constant.RUNNING_MODE = mode;
    }

    @Test
    public void buildURLAndPageParamsFollowTheRunningMode() {
        Constant.RUNNING_MODE = Constant.EnvConst.DEV;
        Constant.buildURL();
        assertEquals("http://192.168.1.74:8080/byg", Constant.HOST_URL);
        assertEquals("http://192.168.1.74:8080/byg/attach/upload.do", Constant.UPLOAD_URL);

        // page paths are stored against the address built before them
        Constant.ServerParam.LOGIN_URI.modifyValue("/weex/login.js");
        assertEquals("http://192.168.1.74:8080/byg/weex/login.js", Constant.ServerParam.LOGIN_URI.getValue());
    }
}
