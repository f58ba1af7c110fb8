/*
 * Shows an HTML string in a white WebView set inside a padded frame, so the frame's translucent
 * dark background shows around the page as an overlay. The WebView runs with JavaScript and file
 * access switched off and loads only the markup passed to setHtml.
 */
package com.privalia.outputdesklib.gui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.privalia.outputdesklib.R;

public class HtmlView extends FrameLayout {

    private Resources resources = null;
    private WebView webView = null;

    public HtmlView(Context context) {
        super(context);
        resources = context.getResources();
        // Horizontal padding comes from one dimension and vertical padding from another, leaving a
        // band of backdrop on each side.
        short w = (short) resources.getDimension(R.dimen.value_util_20);
        short h = (short) resources.getDimension(R.dimen.value_util_40);
        setPadding(w, h, w, h);
        setBackgroundColor(Color.parseColor("#aa000000"));
        webView = new WebView(context);
        webView.setBackgroundColor(Color.WHITE);
        addView(webView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        WebSettings settings = webView.getSettings();
        // JavaScript and file and file-URL access are turned off, while content-provider URLs and
        // automatic image loading stay on.
        settings.setJavaScriptEnabled(false);
        settings.setAllowContentAccess(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setLoadsImagesAutomatically(true);
        // With wide-viewport mode off, the page lays out to the WebView's own width instead of a
        // desktop-sized viewport.
        settings.setUseWideViewPort(false);
        settings.setLoadWithOverviewMode(true);
    }

    public void setHtml(String html) {
        // A null base URL means relative links and images in the markup have no origin to resolve
        // against.
        webView.loadDataWithBaseURL(null, html, "text/html", "UTF-8", null);
    }

}
