// Stand-in for the Weex SDK's JSMethod annotation: marks a module method that pages may call.
package com.taobao.weex.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * No alias element here; in Weex, alias gives pages a name other than the Java method's.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSMethod {
    /**
     * Whether the bridge runs the method on the main thread.
     */
    boolean uiThread() default true;
}
