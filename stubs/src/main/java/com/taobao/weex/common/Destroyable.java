// Stand-in for the Weex SDK's Destroyable: a module released with its instance.
package com.taobao.weex.common;

public interface Destroyable {
    void destroy();
}
