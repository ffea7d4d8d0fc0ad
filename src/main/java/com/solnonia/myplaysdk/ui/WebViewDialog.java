/*
 * Builds a dialog without a title bar whose vertical layout holds an optional title line, a close
 * button that starts hidden, and a WebView filling the remaining space. It starts loading the
 * given URL at once. Callers can then replace the WebViewClient, register the page's script
 * object, or reveal the close button.
 */
package com.solnonia.myplaysdk.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A dialog that shows one myPlay1 web page. The pages call back through the object added with
 * addJavascriptInterface, under the name they know.
 */
public class WebViewDialog extends Dialog {
    public static final String JS_INTERFACE_NAME = "myPlay1";

    private final WebView webView;
    private final Button closeButton;

    @SuppressLint("SetJavaScriptEnabled")
    public WebViewDialog(Context context, String title, String url) {
        super(context);
        // Must come before setContentView, because window features cannot be requested once
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        // A null or empty title adds no title view.
        if (!TextUtils.isEmpty(title)) {
            TextView titleView = new TextView(context);
            titleView.setText(title);
            layout.addView(titleView);
        }
        closeButton = new Button(context);
        closeButton.setText("X");
        closeButton.setVisibility(View.GONE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // cancel, unlike dismiss, also runs any cancel listener set on the dialog.
                cancel();
            }
        });
        layout.addView(closeButton);
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        // The plain WebViewClient keeps link navigation inside this WebView instead of handing it
        // to a browser.
        webView.setWebViewClient(new WebViewClient());
        layout.addView(webView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(layout);
        webView.loadUrl(url);
    }

    public void setWebViewClient(WebViewClient client) {
        webView.setWebViewClient(client);
    }

    public void addJavascriptInterface(Object handler) {
        webView.addJavascriptInterface(handler, JS_INTERFACE_NAME);
    }

    public void enableCloseButton() {
        closeButton.setVisibility(View.VISIBLE);
    }

    public WebView getWebView() {
        return webView;
    }
}
