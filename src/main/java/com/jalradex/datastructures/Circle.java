package com.jalradex.datastructures;

// Class to represent a circle with center xy and radius
public final class Circle {
	/**
	 * The center reference is final, but the radius can be reassigned after construction.
	 */
	public final Vector2D mCenter;
	public float mRadius;
	public Circle(float x, float y, float radius) {
		mCenter = new Vector2D(x,y);
		mRadius = radius;
	}
}
