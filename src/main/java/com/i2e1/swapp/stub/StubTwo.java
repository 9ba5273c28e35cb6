/*
 * Declares an empty public class with no fields or methods.
 */
package com.i2e1.swapp.stub;

public class StubTwo {
}
