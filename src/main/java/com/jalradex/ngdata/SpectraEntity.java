/*
 * Holds a name and a list of points, both fixed at construction, with the list stored and returned
 * as given.
 */
package com.jalradex.ngdata;

import com.jalradex.math.Point;

import java.util.List;

public class SpectraEntity
{
	private final String mName;
	private final List<Point> mPoints;

	public SpectraEntity(String name, List<Point> points)
	{
		mName = name;
		mPoints = points;
	}

	public List<Point> getPoints()
	{
		return mPoints;
	}

	public String getName()
	{
		return mName;
	}

}
