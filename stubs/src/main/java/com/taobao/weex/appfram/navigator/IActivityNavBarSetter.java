// Stand-in for the Weex SDK's IActivityNavBarSetter: an app hook that may take over navigator calls.
package com.taobao.weex.appfram.navigator;

public interface IActivityNavBarSetter {
    /**
     * @return true when the push was handled here.
     */
    boolean push(String param);

    boolean pop(String param);
}
