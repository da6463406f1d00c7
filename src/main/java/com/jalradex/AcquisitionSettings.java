package com.jalradex;

import java.util.List;

/**
 * beamParams starts out null until it is assigned.
 */
public class AcquisitionSettings
{
    public int testType;

    /**
     * Multiple beam acquisition list
     */
    public List<BeamSettings> beamParams;

}
