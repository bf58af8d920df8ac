/*
 * Fixes the start-up order for subclasses. After the superclass's onCreate, the launch parameters
 * are read, then the layout is set, then data is prepared, so prepareData can rely on both
 * parameters and views being ready.
 */
package com.jj.weexhost.base;

import android.os.Bundle;

/**
 * 模板 Activity：onCreate 中依次调用 getIntentParams、initLayout、prepareData。
 * 继承 BaseActivity，因此也登记在 MyApplication 的 Activity 列表中，exitApp 时一并关闭。
 */
public abstract class BasicAppCompatActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntentParams();
        initLayout();
        prepareData();
    }

    /**
     * 读取启动参数
     */
    protected abstract void getIntentParams();

    /**
     * 设置布局、查找控件
     */
    protected abstract void initLayout();

    /**
     * 准备数据
     */
    protected abstract void prepareData();
}
