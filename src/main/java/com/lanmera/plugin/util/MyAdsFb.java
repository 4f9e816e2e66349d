/*
 * Declares a public class with no fields, constructors or methods of its own.
 */
package com.lanmera.plugin.util;

public class MyAdsFb {
}
