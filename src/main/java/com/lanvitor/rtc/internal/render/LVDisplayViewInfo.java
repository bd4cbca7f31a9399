/*
 * Adds a context and an LVVideoRenderer to LVDisplayView. Both are public fields with getters and
 * with setters that return this, so both can be set in one chained expression; nothing here checks
 * for null.
 */
package com.lanvitor.rtc.internal.render;

import android.content.Context;

import com.lanvitor.rtc.render.LVDisplayView;

public class LVDisplayViewInfo extends LVDisplayView {

    public Context displayContext;

    public LVVideoRenderer displayRender;


    public Context getDisplayContext() {
        return displayContext;
    }

    public LVVideoRenderer getDisplayRender() {
        return displayRender;
    }

    public LVDisplayViewInfo setDisplayContext(Context displayContext) {
        this.displayContext = displayContext;
        return this;
    }

    public LVDisplayViewInfo setDisplayRender(LVVideoRenderer displayRender) {
        this.displayRender = displayRender;
        return this;
    }
}
