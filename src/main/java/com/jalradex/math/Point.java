/*
 * Immutable pair of double coordinates; the public final fields and the getters give the same
 * values.
 */
package com.jalradex.math;

/**
 * An (x, y) point.
 */
public class Point {
    public final double x;
    public final double y;

    public Point(double x, double y) {
        this.x = x;
        this.y = y;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
