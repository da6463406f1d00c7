/*
 * Carries the settings of a measurement setup as a mutable bean: a detector, a tube, two angles
 * and a list of beams, where each beam holds a tube voltage, its filters and its line lists. Every
 * nested type is a non-static inner class, so code outside this class must create one through an
 * enclosing instance, for example config.new Beams(). Each setter keeps the exact reference it
 * receives, so a list handed in stays shared with the caller. Objects and lists that were never
 * set come back as null, and unset numbers come back as zero.
 */
package com.jalradex.data;

import java.util.List;

public class SoilTwoBeamConfig{
    public static final String COMPTON_BASE_LINE_SUBTRACTION="comptonBaseLineSubtraction";
    /**
     * Names positions 0 to 3: element at 0, deconvolution type at 1, right wing at 2 and left wing
     * at 3; the right wing comes before the left, the opposite of the field order in
     * DeconvolutionType.
     */
    public static final int ELEMENT_INDEX = 0;
    public static final int DECON_TYPE_INDEX = 1;
    public static final int LEFT_WING_INDEX = 3;
    public static final int RIGHT_WING_INDEX = 2;
    private Detector detector;
    private Tube tube;
    /**
     * Separate from the takeoffAngle inside Tube, so changing one does not change the other; both
     * are ints and hold whole degrees only.
     */
    private int takeoffAngle;
    private int incidenceAngle;
    private List<Beams> beams;
    public void setDetector(Detector value) { this.detector = value; }
    public Detector getDetector() { return this.detector; }
    public void setTube(Tube value) { this.tube = value; }
    public Tube getTube() { return this.tube; }
    public void setTakeoffAngle(int value) { this.takeoffAngle = value; }
    public int getTakeoffAngle() { return this.takeoffAngle; }
    public void setIncidenceAngle(int value) { this.incidenceAngle = value; }
    public int getIncidenceAngle() { return this.incidenceAngle; }
    public void setBeams(List<Beams> value) { this.beams = value; }
    public List<Beams> getBeams() { return this.beams; }

    public class Detector{
        private int Z;
        private int thickness;
        private int windowZ;
        /**
         * The only double among the Detector fields, so only the window thickness can hold a
         * fraction while the other values stay whole numbers.
         */
        private double windowThickness;
        private int measuredFWHMEnergy;
        private int measuredFWHM;
        public void setZ(int value) { this.Z = value; }
        public int getZ() { return this.Z; }
        public void setThickness(int value) { this.thickness = value; }
        public int getThickness() { return this.thickness; }
        public void setWindowZ(int value) { this.windowZ = value; }
        public int getWindowZ() { return this.windowZ; }
        public void setWindowThickness(double value) { this.windowThickness = value; }
        public double getWindowThickness() { return this.windowThickness; }
        public void setMeasuredFWHMEnergy(int value) { this.measuredFWHMEnergy = value; }
        public int getMeasuredFWHMEnergy() { return this.measuredFWHMEnergy; }
        public void setMeasuredFWHM(int value) { this.measuredFWHM = value; }
        public int getMeasuredFWHM() { return this.measuredFWHM; }
    }

    public class Tube{
        private int anodeZ;
        private int anodeThickness;
        private int takeoffAngle;
        private int windowZ;
        /**
         * An int here, unlike the double window thickness in Detector, so a fractional value must
         * be rounded before it is set.
         */
        private int windowThickness;
        public void setAnodeZ(int value) { this.anodeZ = value; }
        public int getAnodeZ() { return this.anodeZ; }
        public void setAnodeThickness(int value) { this.anodeThickness = value; }
        public int getAnodeThickness() { return this.anodeThickness; }
        public void setTakeoffAngle(int value) { this.takeoffAngle = value; }
        public int getTakeoffAngle() { return this.takeoffAngle; }
        public void setWindowZ(int value) { this.windowZ = value; }
        public int getWindowZ() { return this.windowZ; }
        public void setWindowThickness(int value) { this.windowThickness = value; }
        public int getWindowThickness() { return this.windowThickness; }
    }

    public class Filters{
        private String compound;
        private int thickness;
        public void setCompound(String value) { this.compound = value; }
        public String getCompound() { return this.compound; }
        public void setThickness(int value) { this.thickness = value; }
        public int getThickness() { return this.thickness; }
    }

    public class DeconvolutionType{
        private String element;
        private String type;
        /**
         * The wings are floats, while Beams stores deconvolution entries as lists of strings, so
         * passing a value between the two forms needs a string conversion.
         */
        private float leftWing;
        private float rightWing;
        public void setElement(String value) { this.element = value; }
        public String getElement() { return this.element; }
        public void setType(String value) { this.type = value; }
        public String getType() { return this.type; }
        public void setLeftWing(float value) { this.leftWing = value; }
        public float getLeftWing() { return this.leftWing; }
        public void setRightWing(float value) { this.rightWing = value; }
        public float getRightWing() { return this.rightWing; }
    }

    public class Beams{
        private int tubeKeV;
        private List<Filters> filters;
        /**
         * Each inner list is a row of strings rather than a DeconvolutionType object, so a numeric
         * wing value in a row stays text until it is converted.
         */
        private List<List<String>> deconvolutionType;
        private List<String> allLines;
        private List<String> LEElements;
        /**
         * A double, unlike the int tubeKeV, so this energy can hold a fractional keV value such as
         * 2.5.
         */
        private double LEEnergyKeV;
        public void setTubeKeV(int value) { this.tubeKeV = value; }
        public int getTubeKeV() { return this.tubeKeV; }
        public void setFilters(List<Filters> value) { this.filters = value; }
        public List<Filters> getFilters() { return this.filters; }
        public void setDeconvolutionType(List<List<String>> value) { this.deconvolutionType = value; }
        public List<List<String>> getDeconvolutionType() { return this.deconvolutionType; }
        public void setAllLines(List<String> value) { this.allLines = value; }
        public List<String> getAllLines() { return this.allLines; }
        public void setLEElements(List<String> value) { this.LEElements = value; }
        public List<String> getLEElements() { return this.LEElements; }
        public void setLEEnergyKeV(double value) { this.LEEnergyKeV = value; }
        public double getLEEnergyKeV() { return this.LEEnergyKeV; }
    }
}
