/*
 * Holds one acquisition's beam, power and count-rate limits as public mutable fields; the numbers
 * start at -1 and the beam name starts empty.
 */
package com.jalradex;

public class AcquisitionParams
{
    public String beamName = "";
    public int filterPos = -1;

    public float keV = -1;
    public float uA = -1;
    public long maxTimeMillisec = -1;

    public float lowCountRate = -1;
    public float maxCountRate = -1;
    public float setCountRate = -1;

    public AcquisitionParams()
    {

    }

    /**
     * Copies all eight fields, so later changes to either object do not reach the other.
     */
    public AcquisitionParams(AcquisitionParams copy)
    {
        this.beamName = copy.beamName;
        this.filterPos = copy.filterPos;

        this.keV = copy.keV;
        this.uA = copy.uA;
        this.maxTimeMillisec = copy.maxTimeMillisec;

        this.lowCountRate = copy.lowCountRate;
        this.maxCountRate = copy.maxCountRate;
        this.setCountRate = copy.setCountRate;
    }

}
