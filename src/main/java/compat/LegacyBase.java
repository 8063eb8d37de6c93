/*
 * Declares an empty subclass adding no members to geo.GeoMath.
 */
package compat;

public class LegacyBase extends geo.GeoMath {
}
