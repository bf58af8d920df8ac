/*
 * Error screen that WxPageActivity opens when a page bundle fails to download, offering a retry.
 */
package com.jj.weexhost.weex;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.jj.weexhost.R;
import com.jj.weexhost.weex.module.JJWXNavigtorModule;

public class WxErrorPageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wx_error);
    }

    public void refresh(View v) {
        // Falls back to a fresh WxPageActivity when recoverStackTop reports false, then closes
        // this screen either way.
        boolean isStackRecover = JJWXNavigtorModule.recoverStackTop();
        if (!isStackRecover) startActivity(new Intent(this, WxPageActivity.class));
        finish();
    }
}
