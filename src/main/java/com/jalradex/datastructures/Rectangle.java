package com.jalradex.datastructures;

// Class to represent a rectangle with lower left xy coords, width, and height
public final class Rectangle {
	/**
	 * The origin is the lower-left corner. Width and height are not checked for sign.
	 */
	public final Vector2D mLowerLeft;
	public float mWidth;
	public float mHeight;
	public Rectangle(float x, float y, float width, float height) {
		mLowerLeft = new Vector2D(x,y);
		mWidth = width;
		mHeight = height;
	}
}
