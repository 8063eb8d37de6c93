/*
 * Extends LegacyBase without adding fields, methods or constructors.
 */
package compat;

public class LegacyCore extends LegacyBase {

}
