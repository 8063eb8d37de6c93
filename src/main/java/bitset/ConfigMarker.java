/*
 * Declares a marker interface that adds nothing to AnchorCodec.
 */
package bitset;

import app.support.AnchorCodec;

public interface ConfigMarker extends AnchorCodec {}
