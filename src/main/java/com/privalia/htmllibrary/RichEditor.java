package com.privalia.htmllibrary;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONObject;

/**
 * A rich text (HTML) editor: a WebView holding one editable block. setHtml/getHtml exchange its
 * content (getHtml gives the content as last typed or set); the listener hears every change and
 * taps on links. With darkModeEnabled set before it is created, it shows light text on dark.
 */
public class RichEditor extends WebView {

    /** Read when an editor is created. */
    public static boolean darkModeEnabled = false;

    public interface OnTextChangeListener {
        void onTextChange(String text);

        void onUrlClick(String url);
    }

    private static final String PAGE =
            "<!DOCTYPE html><html><head><meta name='viewport' content='width=device-width, user-scalable=no'>"
            + "<style>html,body{margin:0;padding:0;background:transparent;color:%1$s;font-family:sans-serif;}"
            + "#editor{min-height:100%%;padding:8px;outline:0;word-wrap:break-word;}"
            + "#editor:empty:before{content:attr(placeholder);color:#9c9e9c;}a{color:%2$s;}</style></head>"
            + "<body><div id='editor' contenteditable='true'></div><script>"
            + "var editor=document.getElementById('editor');"
            + "editor.addEventListener('input',function(){Editor.onChange(editor.innerHTML);});"
            + "</script></body></html>";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnTextChangeListener listener = null;
    private String contents = "";
    private String placeholder = "";
    private boolean editable = true;
    private boolean ready = false;

    public RichEditor(Context context) {
        this(context, null);
    }

    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public RichEditor(Context context, AttributeSet attrs) {
        super(context, attrs);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        getSettings().setJavaScriptEnabled(true);
        setBackgroundColor(0);
        addJavascriptInterface(new Bridge(), "Editor");
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                ready = false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                ready = true;
                pushState();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                if (listener != null) listener.onUrlClick(request.getUrl().toString());
                return true;
            }
        });
        String page = String.format(PAGE, darkModeEnabled ? "#ffffff" : "#000000", darkModeEnabled ? "#8ab4f8" : "#1a73e8");
        loadDataWithBaseURL("file:///android_asset/", page, "text/html", "UTF-8", null);
    }

    public void setOnTextChangeListener(OnTextChangeListener listener) {
        this.listener = listener;
    }

    public void setHtml(String html) {
        contents = html == null ? "" : html;
        if (ready) exec("editor.innerHTML=" + JSONObject.quote(contents) + ";");
    }

    public String getHtml() {
        return contents;
    }

    /** Text shown, greyed, while the editor is empty. */
    public void setPlaceholder(String text) {
        placeholder = text == null ? "" : text;
        if (ready) exec("editor.setAttribute('placeholder'," + JSONObject.quote(placeholder) + ");");
    }

    public void setContentEditable(boolean editable) {
        this.editable = editable;
        if (ready) exec("editor.contentEditable=" + editable + ";");
    }

    /** Puts the cursor in the editor. */
    public void focusEditor() {
        requestFocus();
        if (ready) exec("editor.focus();");
    }

    private void pushState() {
        exec("editor.innerHTML=" + JSONObject.quote(contents) + ";"
                + "editor.setAttribute('placeholder'," + JSONObject.quote(placeholder) + ");"
                + "editor.contentEditable=" + editable + ";");
    }

    private void exec(String script) {
        evaluateJavascript(script, null);
    }

    private class Bridge {
        @JavascriptInterface
        public void onChange(final String html) {
            handler.post(() -> {
                contents = html;
                if (listener != null) listener.onTextChange(html);
            });
        }
    }
}
