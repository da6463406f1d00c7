/*
 * Loads a table of X-ray fluorescence lines from a CSV resource into a static array shared by all
 * instances, and finds the lines nearest a chart x value. getLineAt returns markers for the
 * closest line and its immediate neighbours by energy, and records their element symbols.
 * getAtomicElements returns that same set, which the next getLineAt clears and refills, so callers
 * should read it right after a lookup.
 */
package com.jalradex.utils;

import com.jalradex.BaseModule;
import com.jalradex.XRFLine;
import com.jalradex.serialize.XRFLineCSVReader;

import java.awt.Color;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

import org.jfree.chart.plot.ValueMarker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinesUtils implements LineUtils{
	
	static Logger logger = LoggerFactory.getLogger(BaseModule.class);
	


	/**
	 * Static, so constructing any instance refreshes the table shared by all of them.
	 */
	private static XRFLine[] mXRFLines;
	
	public LinesUtils()
	{
		mXRFLines = getXRFLines();
	}
	

	/**
	 * Reused across calls rather than replaced.
	 */
	private Set<String> mAtomicElements = new HashSet<String> (3);
	
	@Override
	public ArrayList<ValueMarker> getLineAt(double x)
	{
		mAtomicElements.clear();
		
		ArrayList<ValueMarker> markers = new ArrayList<ValueMarker> (3);
		double  tmpDiff = 0;
		ArrayList<XRFLine> listOfClosestXRFLines = new ArrayList<>(10);
		// Only lines within 0.5 of x (in the same units as keV) are considered.
		double threshold = 0.5;

		//loop over all the lines populate temp arrayList
		//listOfClosestXRFLines
		//to narrow down the list of lines
		for(int i=0; i< mXRFLines.length; i++)
		{
            XRFLine line = mXRFLines[i];
			
			tmpDiff = Math.abs(x - line.keV);
			if(tmpDiff < threshold)
			{
				listOfClosestXRFLines.add(line);
			}
		}	

		//lets check the smallest diff in listOfClosestXRFLines
		
		if(!listOfClosestXRFLines.isEmpty())
		{
			// Sorting by energy makes indices one below and above the closest line its nearest
			// lower and higher candidates. Example: x = 6.40 with candidates 6.40 and 6.49 picks
			// index 0 and adds only the upper neighbour.
			Collections.sort(listOfClosestXRFLines, Comparator.comparing(line-> line.keV));
			
			double smallestDiff = Double.MAX_VALUE;
			int closestDiffIndex = 0;
			for(int i=0; i< listOfClosestXRFLines.size(); i++)
			{
                XRFLine line = listOfClosestXRFLines.get(i);
				
				tmpDiff = Math.abs(x - line.keV);
				
				// Strict less-than keeps the lower-energy line when two are equally close.
				if(tmpDiff < smallestDiff)
				{
					smallestDiff = tmpDiff;
					closestDiffIndex = i;
				}
			}

			////////////////////////////////
			//lets add the closest one ok
			////////////////////////////////
            XRFLine closestLine = listOfClosestXRFLines.get(closestDiffIndex);
			ValueMarker marker = Utils.createValueMarker(closestLine.keV, String.format("%s %s", closestLine.element.symbol,closestLine.lineType) , Color.BLUE, 30);
			markers.add(marker);
			mAtomicElements.add(closestLine.element.symbol);
				
			////////////////////////////////
			//lets add it's neighbors
			////////////////////////////////
			if((closestDiffIndex -1) >= 0)
			{
				closestLine = listOfClosestXRFLines.get(closestDiffIndex -1);
				marker = Utils.createValueMarker(closestLine.keV, String.format("%s %s", closestLine.element.symbol, closestLine.lineType), Color.BLUE, 10);
				markers.add(marker);
				mAtomicElements.add(closestLine.element.symbol);
				
			}						
			if((closestDiffIndex +1) < listOfClosestXRFLines.size() )
			{
				closestLine = listOfClosestXRFLines.get(closestDiffIndex +1);
				marker = Utils.createValueMarker(closestLine.keV, String.format("%s %s", closestLine.element.symbol, closestLine.lineType), Color.BLUE, 50);
				markers.add(marker);
				mAtomicElements.add(closestLine.element.symbol);
			}
		}

		return markers;
	}

    @Override
	public Set<String> getAtomicElements()
	{
		return mAtomicElements;
	}        
    
    public static XRFLine[] getXRFLines()
    {
    	// An empty cached array does not count as loaded, so a failed load is retried on the next
    	// call.
    	if(mXRFLines != null && mXRFLines.length > 0)return mXRFLines;
    	
		InputStream in = LinesUtils.class.getResourceAsStream("/data/XRFLINES.csv");
   	   	XRFLineCSVReader reader = new XRFLineCSVReader();
    	
   	   	try
		{
			mXRFLines = reader.load(in);
		} 
    	catch (IOException e)
		{
    		logger.error("",e);
		}
		finally
		{
			try
			{
				in.close();
			}
			catch (IOException e)
			{
				// swallow
			}
		}
    	
    	// A failed load leaves an empty table, so getLineAt returns no markers instead of failing.
    	if(mXRFLines == null)
    	{
    		mXRFLines = new XRFLine[0];
    	}
    	
    	return mXRFLines;

	}
}
