package app.compat;

import app.footer.FooterBehavior;

/**
 * Kept only as a deprecated alias of FooterBehavior.
 */
@Deprecated
public final class LegacyFooterBehavior extends FooterBehavior {
}
