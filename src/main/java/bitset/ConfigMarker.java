package bitset;

import codec.AnchorCodec;

/**
 * Marker type that adds no members beyond AnchorCodec.
 */
public interface ConfigMarker extends AnchorCodec {}
