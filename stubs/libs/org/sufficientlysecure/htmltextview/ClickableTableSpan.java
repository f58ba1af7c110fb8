/*
 * Stand-in for the html-textview library (org.sufficientlysecure.htmltextview), which no package
 * registry reachable here serves. Written from this app's caller (TicketMessageAdapter).
 */
package org.sufficientlysecure.htmltextview;

import android.text.style.ClickableSpan;

/**
 * The tap target HtmlTextView puts on each table it collapses to a link; subclasses say what a tap
 * does. HtmlTextView sets one fresh copy (newInstance) on each table.
 */
public abstract class ClickableTableSpan extends ClickableSpan {

    public abstract ClickableTableSpan newInstance();
}
