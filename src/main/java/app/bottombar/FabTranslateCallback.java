/*
 * Callback holding a BottomAppBar and an int: given a FloatingActionButton, it sets the button's
 * translationX to bar.t(offset) and then passes fab.k a fresh nested callback along with the flag
 * true.
 */
package app.bottombar;

import com.google.android.material.bottomappbar.BottomAppBar;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

public final class FabTranslateCallback extends FloatingActionButton.a_2 {
    public final int offset;

    @Override
    public final void a(FloatingActionButton fab) {
        BottomAppBar bottomAppBar = this.bar;
        int fabOffset = this.offset;
        fab.setTranslationX(bottomAppBar.t(fabOffset));
        // A new nested callback object is built on each call, so repeated calls pass distinct
        // instances to fab.k.
        FloatingActionButton.a_2 listener = new FloatingActionButton.a_2() {
            @Override
            public final void b() {
                BottomAppBar outerBar = FabTranslateCallback.this.bar;
                int mode = BottomAppBar.c0;
                outerBar.getClass();
            }
        };
        fab.k(listener, true);
    }

    public FabTranslateCallback(BottomAppBar bar, int fabAlign) {
        this.bar = bar;
        this.offset = fabAlign;
    }

    public final BottomAppBar bar;
}
