package com.jalradex.datastructures;

// Class to represent a 2D vector (or point) with float coordinates
public final class Vector2D {
	public float mX;
	public float mY;

	public Vector2D(float x, float y) {
		mX = x;
		mY = y;
	}

	/**
	 * Squared distance to other; comparing squares avoids a square root.
	 */
	public double distSquared(final Vector2D other) {
		double dx = mX - other.mX;
		double dy = mY - other.mY;
		return dx*dx + dy*dy;
	}
}
