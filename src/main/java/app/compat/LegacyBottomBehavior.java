package app.compat;

import app.behavior.BottomBehavior;

/**
 * Kept only as a deprecated alias of BottomBehavior.
 */
@Deprecated
public final class LegacyBottomBehavior extends BottomBehavior {
}
