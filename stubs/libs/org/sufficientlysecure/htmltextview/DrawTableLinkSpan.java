/*
 * Stand-in for the html-textview library (org.sufficientlysecure.htmltextview), which no package
 * registry reachable here serves. Written from this app's caller (TicketMessageAdapter).
 */
package org.sufficientlysecure.htmltextview;

/** How HtmlTextView draws a collapsed table: as this link text (e.g. "[.....]"). */
public class DrawTableLinkSpan {

    private String tableLinkText = "[table]";

    public void setTableLinkText(String tableLinkText) {
        this.tableLinkText = tableLinkText;
    }

    public String getTableLinkText() {
        return tableLinkText;
    }
}
