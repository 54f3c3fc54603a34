/*
 * Plain mutable pair of grid coordinates, column and row, both defaulting to 0.
 */
package com.soldelix.tonot.sdk.event;

public class Point {
    public int column;
    public int row;
}
