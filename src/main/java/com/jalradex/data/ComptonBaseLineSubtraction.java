/*
 * Holds a list of ComptonBaseLineSubtractionLERates entries; the setter keeps the caller's list
 * reference itself, and the getter returns null until it is set.
 */
package com.jalradex.data;

import com.jalradex.datastructures.ComptonBaseLineSubtractionLERates;

import java.util.List;

public class ComptonBaseLineSubtraction{
    private List<ComptonBaseLineSubtractionLERates> comptonBaseLineSubtractionLERates;
    public void setComptonBaseLineSubtractionLERates(List<ComptonBaseLineSubtractionLERates> value) { this.comptonBaseLineSubtractionLERates = value; }
    public List<ComptonBaseLineSubtractionLERates> getComptonBaseLineSubtractionLERates() { return this.comptonBaseLineSubtractionLERates; }
}
