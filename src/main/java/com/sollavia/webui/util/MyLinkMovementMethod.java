/*
 * Link handling for TextViews that hands a tapped URL to the abstract onLinkClick instead of
 * opening it. A tap outside any link is passed on as a click on the parent view. A static helper
 * parses plain text with newlines as HTML.
 */
package com.sollavia.webui.util;

import android.support.v4.text.HtmlCompat;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

abstract public class MyLinkMovementMethod extends LinkMovementMethod {

    public static Spanned utilFromHtml(String text) {
        // HTML parsing collapses raw newlines, so each one gets a <br> to keep its line break.
        return HtmlCompat.fromHtml(text.replace("\n", "<br>\n"), 0);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getAction();

        if (action == MotionEvent.ACTION_UP) {
            int x = (int)event.getX();
            int y = (int)event.getY();

            // Touch coordinates are relative to the view; removing the padding and adding the
            // scroll turns them into layout coordinates.
            x -= widget.getTotalPaddingLeft();
            y -= widget.getTotalPaddingTop();

            x += widget.getScrollX();
            y += widget.getScrollY();

            Layout layout = widget.getLayout();
            int line = layout.getLineForVertical(y);
            int off = layout.getOffsetForHorizontal(line, x);

            URLSpan[] link = buffer.getSpans(off, off, URLSpan.class);

            if (link.length != 0)
                onLinkClick(link[0].getURL());
            else {
                if (widget.getParent() instanceof View) {
                    ((View) widget.getParent()).performClick();
                }
            }
            // The release is consumed whether or not a link was hit, so the base class never
            // handles it.
            return true;
        }
        return super.onTouchEvent(widget, buffer, event);
    }

    abstract public void onLinkClick(String url);
}
