/*
 * Declares an empty final class with no fields or methods of its own.
 */
package com.valnetor.batterycheck;

public final class Placeholder {
}
