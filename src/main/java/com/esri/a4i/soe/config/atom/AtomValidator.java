/*
 * Declares an empty public class with no fields or methods.
 */
package com.esri.a4i.soe.config.atom;

public class AtomValidator {
}
