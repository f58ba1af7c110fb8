package privalia.outputmessenger.launch;

import android.text.Html;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONTokener;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The phone's web view, for the pages the app makes itself (shadow listed in robolectric.properties). It runs no
 * JavaScript. A page given as data loads, its client told it started and finished, as on a phone (Robolectric's
 * never loads one). A page's editable block (contenteditable) takes keyed text: the phone keeps the block's content
 * (its HTML, as the page holds it and as the app's scripts set it: `X.innerHTML="..."`, `X.contentEditable=...`),
 * keys the text in at its end, and on each key does what the page's own script does on its input event: hands the
 * block's innerHTML to the app's JavaScript interface that script calls (`Bridge.method(X.innerHTML)`), on a thread
 * of its own, as Android's web view calls an interface.
 */
@Implements(WebView.class)
public class WebPage extends ShadowWebView {
    private static final Pattern BLOCK = Pattern.compile("contenteditable=['\"]?true['\"]?[^>]*>(.*?)</div>", Pattern.DOTALL);
    private static final Pattern ON_INPUT = Pattern.compile(
            "addEventListener\\(\\s*['\"]input['\"]\\s*,\\s*function\\s*\\(\\)\\s*\\{\\s*(\\w+)\\.(\\w+)\\(\\s*\\w+\\.innerHTML\\s*\\)");
    private static final Pattern SET = Pattern.compile(
            "\\.(innerHTML|contentEditable)\\s*=\\s*(\"(?:[^\"\\\\]|\\\\.)*\"|true|false)|setAttribute\\(\\s*'placeholder'\\s*,\\s*(\"(?:[^\"\\\\]|\\\\.)*\")");

    private String page = "";
    /** The editable block's innerHTML, null where the page has none. */
    private String block;
    private boolean editable;
    private String placeholder = "";

    @Override
    @Implementation
    protected void loadDataWithBaseURL(String baseUrl, String data, String mimeType, String encoding, String historyUrl) {
        loaded(data);
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl);
    }

    @Override
    @Implementation
    protected void loadData(String data, String mimeType, String encoding) {
        loaded(data);
        super.loadData(data, mimeType, encoding);
    }

    private void loaded(String data) {
        performSuccessfulPageLoadClientCallbacks();
        page = data == null ? "" : data;
        Matcher m = BLOCK.matcher(page);
        editable = m.find();
        block = editable ? m.group(1) : null;
        placeholder = "";
    }

    @Override
    @Implementation
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        if (block == null) return;
        Matcher m = SET.matcher(script);
        while (m.find()) {
            try {
                if (m.group(3) != null) placeholder = (String) new JSONTokener(m.group(3)).nextValue();
                else if (m.group(1).equals("innerHTML")) block = (String) new JSONTokener(m.group(2)).nextValue();
                else editable = m.group(2).equals("true");
            } catch (org.json.JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Whether the page has a block that takes keyed text. */
    public boolean editable() {
        return block != null && editable;
    }

    /** The text the editable block shows (null where there is none), or, empty, its placeholder as a field's hint. */
    public CharSequence text(boolean hint) {
        if (block == null) return null;
        String shown = Html.fromHtml(block, Html.FROM_HTML_MODE_LEGACY).toString().trim();
        return hint ? (shown.isEmpty() && !placeholder.isEmpty() ? placeholder : null) : shown;
    }

    /** The keys typed into the editable block, after what it holds (or, with `replace`, over all of it selected). */
    public void key(String text, boolean replace) throws Exception {
        if (!editable()) throw new IllegalArgumentException("the page takes no text");
        if (replace) block = "";
        List<String> inputs = new ArrayList<>();
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            String c = text.substring(i, text.offsetByCodePoints(i, 1));
            block += c.equals("\n") ? "<br>" : c.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
            inputs.add(block);
        }
        Matcher m = ON_INPUT.matcher(page);
        Object bridge = m.find() ? getJavascriptInterface(m.group(1)) : null;
        for (Method report : bridge == null ? new Method[0] : bridge.getClass().getMethods()) {
            if (!report.getName().equals(m.group(2)) || !report.isAnnotationPresent(JavascriptInterface.class)) continue;
            report.setAccessible(true);
            Exception[] failed = new Exception[1];
            Thread t = new Thread(() -> {
                try {
                    for (String html : inputs) report.invoke(bridge, html);
                } catch (Exception e) {
                    failed[0] = e;
                }
            }, "JavaBridge");
            t.start();
            t.join();
            if (failed[0] != null) throw failed[0];
        }
    }
}
