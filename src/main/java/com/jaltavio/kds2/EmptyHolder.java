/*
 * Declares a final class that has no fields, constructors or methods.
 */
package com.jaltavio.kds2;

public final class EmptyHolder {
}
