/*
 * Plain holder for one element's Compton baseline subtraction inputs: the element name, the rates
 * in the element region and in its wings, the livetime those rates cover, and a beam number.
 */
package com.jalradex.datastructures;

public class ComptonBaseLineSubtractionLERates {

    private String element;
    private double elementRegion;
    private double wingsRegion;
    private double livetime;
    private int beam;

    public void setElement(String element) { this.element = element; }
    public String getElement() { return element;}

    public void setElementRegion(double elementRegion) {this.elementRegion = elementRegion; }
    public double getElementRegion() { return elementRegion; }

    public void setWingsRegion(double wingsRegion) {this.wingsRegion = wingsRegion; }
    public double getWingsRegion() { return wingsRegion; }

    public void setLELivetime(double livetime) {this.livetime = livetime; }
    public double getLELivetime() { return livetime; }


    public void setBeam(int beam) {this.beam = beam; }
    public int getBeam() {
       // A beam left at 0 reads back as 1, so callers cannot tell beam 0 from beam 1.
       return (this.beam == 0)? 1: this.beam;
    }
}
