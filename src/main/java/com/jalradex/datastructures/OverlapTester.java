package com.jalradex.datastructures;

//class of various intersection tests
public final class OverlapTester {
	/**
	 * Tests to see if two circles overlap
	 * @param c1
	 * @param c2
	 * @return true if c1 and c2 overlap
	 */
	public static boolean doCirclesOverlap(final Circle c1, final Circle c2 ) {
		double distSq = c1.mCenter.distSquared(c2.mCenter);
		double radiiSum = c1.mRadius + c2.mRadius;
		// Touching circles count as overlapping. Comparing squared values avoids a square root.
		return distSq <= radiiSum*radiiSum;
	}
	
	/**
	 * Tests to see if a point is in a circle
	 * @param p
	 * @param c
	 * @return true if p is in c
	 */
	public static boolean isPointInCircle(final Vector2D p, final Circle c) {
		// The comparison is strict, so a point exactly on the edge is not inside.
		return c.mCenter.distSquared(p) < c.mRadius*c.mRadius;
	}

	private OverlapTester(){}//prevent instantiation
}
