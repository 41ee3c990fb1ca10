/*
 * Empty final class with no fields, constructors or methods.
 */
package com.jaltavio.kds2;

public final class PackageMarker {
}
