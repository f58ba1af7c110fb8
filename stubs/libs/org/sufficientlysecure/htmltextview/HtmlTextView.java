/*
 * Stand-in for the html-textview library (org.sufficientlysecure.htmltextview), which no package
 * registry reachable here serves. Written from this app's caller (TicketMessageAdapter).
 */
package org.sufficientlysecure.htmltextview;

import android.content.Context;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.AttributeSet;
import android.widget.TextView;
import org.xml.sax.XMLReader;

/**
 * A TextView that shows HTML (Html.fromHtml, images through the HtmlHttpImageGetter made for it).
 * Each table is collapsed to a link: the text of the DrawTableLinkSpan, tapped through a copy of the
 * ClickableTableSpan.
 */
public class HtmlTextView extends TextView {

    private static final DrawTableLinkSpan DEFAULT_TABLE_LINK = new DrawTableLinkSpan();

    private boolean removeTrailingWhiteSpace = true;
    private Html.ImageGetter imageGetter;
    private ClickableTableSpan clickableTableSpan;
    private DrawTableLinkSpan drawTableLinkSpan;

    public HtmlTextView(Context context) {
        super(context);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setRemoveTrailingWhiteSpace(boolean removeTrailingWhiteSpace) {
        this.removeTrailingWhiteSpace = removeTrailingWhiteSpace;
    }

    public void setClickableTableSpan(ClickableTableSpan clickableTableSpan) {
        this.clickableTableSpan = clickableTableSpan;
    }

    public void setDrawTableLinkSpan(DrawTableLinkSpan drawTableLinkSpan) {
        this.drawTableLinkSpan = drawTableLinkSpan;
    }

    void setImageGetter(Html.ImageGetter imageGetter) {
        this.imageGetter = imageGetter;
    }

    public void setHtml(String html) {
        Spanned spanned = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY, imageGetter, new TableHandler());
        SpannableStringBuilder text = spanned instanceof SpannableStringBuilder
                ? (SpannableStringBuilder) spanned : new SpannableStringBuilder(spanned);
        if (removeTrailingWhiteSpace) {
            int end = text.length();
            while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
                end--;
            }
            text.delete(end, text.length());
        }
        setText(text);
        setMovementMethod(LinkMovementMethod.getInstance());
    }

    /** Replaces the rendered text of each outermost table by the table link text, tappable through the ClickableTableSpan. */
    private final class TableHandler implements Html.TagHandler {
        private int depth;
        private int start;

        @Override
        public void handleTag(boolean opening, String tag, Editable output, XMLReader xmlReader) {
            if (!"table".equalsIgnoreCase(tag)) {
                return;
            }
            if (opening) {
                if (depth++ == 0) {
                    start = output.length();
                }
                return;
            }
            if (depth == 0 || --depth > 0) {
                return;
            }
            String link = (drawTableLinkSpan != null ? drawTableLinkSpan : DEFAULT_TABLE_LINK).getTableLinkText();
            output.replace(start, output.length(), link);
            int end = start + link.length();
            if (clickableTableSpan != null) {
                output.setSpan(clickableTableSpan.newInstance(), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
    }
}
