/*
 * Declares the public class misc in this package, with no members.
 */
package de.tum.ph.bio.sted.fiji.util;

public class misc {
}
