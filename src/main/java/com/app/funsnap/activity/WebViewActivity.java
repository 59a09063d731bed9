/*
 * Loads the address from the WEB_URL intent extra into a WebView with JavaScript turned on.
 */
package com.app.funsnap.activity;

import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.app.funsnap.R;
import com.app.funsnap.base.MyApplication;

public class WebViewActivity extends BaseActivity {

    private WebView mWebView;
    /**
     * Key that callers use for the URL extra read in initData.
     */
    public static final String WEB_URL="WEB_URL";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        MyApplication.getInstance().addActivity(this);
        initView();
        initData();
    }

    private void initData() {
        String WebUrl = getIntent().getStringExtra(WEB_URL);
        mWebView = (WebView) findViewById(R.id.act_web_view);

        WebSettings mWebSetting = mWebView.getSettings();

        // 设置可以运行JS脚本
        mWebSetting.setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing pages
        // to an outside browser.
        mWebView.setWebViewClient(new WebViewClient());
        mWebView.loadUrl(WebUrl);
    }

    private void initView() {
        mWebView = (WebView) findViewById(R.id.act_web_view);

    }
}
