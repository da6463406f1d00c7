/*
 * Fits a least-squares straight line to a list of points with Apache Commons Math SimpleRegression
 * and returns its slope and intercept.
 */
package com.jalradex.math;

import java.util.List;

import org.apache.commons.math3.stat.regression.SimpleRegression;

public class LineFitter {

  public static class Result {
    public double mSlope;
    public double mIntercept;
  }
  
  public static Result fitToLine(List<Point> points) {
    SimpleRegression regression = new SimpleRegression();
    for( Point p : points) {
      regression.addData(p.x, p.y);
    }
    
    Result r = new Result();
    // With fewer than two points, SimpleRegression returns NaN for both intercept and slope.
    r.mIntercept = regression.getIntercept();
    r.mSlope = regression.getSlope();
    return r;
  }
}
