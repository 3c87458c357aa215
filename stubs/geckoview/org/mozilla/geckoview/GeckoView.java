/*
 * Stand-in for GeckoView's GeckoView (the engine is served by no registry here): the view a
 * session is shown in. It draws nothing.
 */
package org.mozilla.geckoview;

import android.content.Context;
import android.widget.FrameLayout;

public class GeckoView extends FrameLayout {

    private GeckoSession session;

    public GeckoView(Context context) { super(context); }

    public void setSession(GeckoSession session) { this.session = session; }
}
