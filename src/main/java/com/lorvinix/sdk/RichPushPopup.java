/*
 * Shows a web page full screen in a popup over an activity, with a Close button centred at the
 * bottom that dismisses it. The constructor only builds the popup and its WebView; show loads the
 * URL and posts the display to the decor view, so it must be called separately after construction.
 */
package com.lorvinix.sdk;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;

class RichPushPopup {

    private final Activity activity;
    private final PopupWindow popUp;
    private final String url;
    private WebView webView;

    RichPushPopup(final Activity activity, final String url) {
        this.activity = activity;
        this.url = url;

        popUp = new PopupWindow(activity);
        popUp.setWidth(LayoutParams.MATCH_PARENT);
        popUp.setHeight(LayoutParams.MATCH_PARENT);

        RelativeLayout popupLayout = new RelativeLayout(activity);
        popUp.setContentView(popupLayout);

        webView = new WebView(activity);
        // Overview mode with a wide viewport zooms the page out to fit the popup width.
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        webView.setWebViewClient(new WebViewClient());

        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT);
        popupLayout.addView(webView, webViewParams);

        Button closePopup = new Button(activity);
        closePopup.setText("Close");
        closePopup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popUp.dismiss();
            }
        });

        RelativeLayout.LayoutParams closePopupParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        // Added after the WebView, so the RelativeLayout draws the button on top of the page.
        closePopupParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        closePopupParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        popupLayout.addView(closePopup, closePopupParams);
    }

    void show() {
        webView.loadUrl(url);
        final View parent = activity.getWindow().getDecorView().getRootView();
        // Posting runs showAtLocation later on the view's message queue, once the decor view is
        // attached and has a window token.
        parent.post(new Runnable() {
            @Override
            public void run() {
                popUp.showAtLocation(parent, Gravity.FILL, 0, 0);
            }
        });
    }

}
