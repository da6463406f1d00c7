/*
 * Approximates a definite integral with the composite trapezoidal rule over n equal steps.
 */
package com.jalradex;

import org.apache.commons.math3.analysis.UnivariateFunction;

public class TrapezoideIntegrator {
    public final int n;

    public TrapezoideIntegrator(int n) {
        this.n = n;
    }

    public double integrate(UnivariateFunction f, double min, double max) {
        return integrate(f, min, max, n);
    }

    /**
     * Endpoints weigh half. Example: f(x)=x on [0,2], n=2: h=1, sum=0.5*(0+2)+f(1)=2, result 2.
     */
    public static double integrate(UnivariateFunction f, double min, double max, int n) {
        double h = (max - min) / n;
        double sum = .5 * (f.value(min) + f.value(max));
        for (int i = 1; i < n; i++) {
            double x = min + h * i;
            sum += f.value(x);
        }

        return sum * h;
    }
}
