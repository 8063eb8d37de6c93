/*
 * Extends LegacyCore with no members; CharSearch builds on it.
 */
package compat;

public class LegacyExtended extends LegacyCore {

}
