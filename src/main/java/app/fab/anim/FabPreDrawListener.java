/*
 * Before each draw, compares the button's rotation with the value cached in the owner's field l.
 * Only when they differ does it store the new value and call the owner's k(). Returning true lets
 * the draw go ahead.
 */
package app.fab.anim;

import android.view.ViewTreeObserver;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.floatingactionbutton.d_2;

/**
 * FloatingActionButton의 PreDraw 리스너.
 * 회전값이 바뀌면 구현체에 반영한다.
 */
public final class FabPreDrawListener implements ViewTreeObserver.OnPreDrawListener {

    public final d_2 owner;

    public FabPreDrawListener(d_2 owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onPreDraw() {
        d_2 impl = this.owner;
        FloatingActionButton button = impl.r;
        float rotation = button.getRotation();
        if (impl.l != rotation) {
            impl.l = rotation;
            impl.k();
        }

        return true;
    }
}
