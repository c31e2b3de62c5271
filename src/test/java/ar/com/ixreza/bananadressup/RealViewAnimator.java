package ar.com.ixreza.bananadressup;

import android.widget.ViewAnimator;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * The host's part: Robolectric's own ViewAnimator shadow switches children without Android's
 * animations and without the state that ViewSwitcher.getNextView reads. This shadow, named in
 * robolectric.properties, lets Android's ViewAnimator run.
 */
@Implements(ViewAnimator.class)
public class RealViewAnimator extends ShadowViewGroup {
}
