/*
 * Draws emission lines for the selected elements over a spectrum chart. The previous markers,
 * annotations and line series are cleared first. Then, on a background task with a loading
 * overlay, each XRF line of each element becomes a vertical spike and a text label, and these are
 * added to the chart once the task finishes. Lines are built only when the line radio button is
 * selected and the spectrum dataset has at least one series. Spike heights follow the spectrum's
 * highest intensity, or 1 when the spectrum is normalized.
 */
package com.jalradex.components;

import com.jalradex.AtomicElement;
import com.jalradex.BaseFrame;
import com.jalradex.XRFLine;
import com.jalradex.utils.BackgroundTask;
import com.jalradex.utils.LinesUtils;
import com.jalradex.utils.OverlayLoadingBackgroundTask;

import java.awt.Color;
import java.util.ArrayList;

import org.jfree.chart.annotations.XYAnnotation;
import org.jfree.chart.annotations.XYTextAnnotation;
import org.jfree.data.xy.XYSeries;
import org.jfree.ui.TextAnchor;

public class NgxEmissionLinesPanel extends EmissionLinesPanel
{
	public NgxEmissionLinesPanel()
	{
		completeDoLayout();
	}
	
	@Override
	public void drawLinesForElements(ArrayList<AtomicElement> elements)
	{
		// Clearing happens before any early return, so an empty or null selection simply removes
		// the lines already drawn.
		mXYPlot.clearDomainMarkers();
		mXYPlot.clearAnnotations();
		mSeriesCollection.removeAllSeries();
		mNumLinesLabel.setText("Lines: n/a"); //TODO Should update this


		if (elements == null || elements.isEmpty())
		{
			return;
		}

		if (mSeriesCollection == null)
		{
			showDialog("Error, Line Chart Series is not initialized.");
			return;
		}

		if (mSpectrumDataset == null || mSpectrumDataset.getSeriesCount() == 0)
			return;

		// Copies the list so that later changes by the caller do not affect the background loop.
		final ArrayList<AtomicElement> selectedElements = new ArrayList<>(elements);
		
		BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(BaseFrame.mLayeredPane)
		{
			// Counts lines across all elements, both for the label text and to stagger the
			// annotation heights.
			int cnt = 0;
			ArrayList<XYSeries> theSeries = new ArrayList<>();
			ArrayList<XYAnnotation> theAnnotations = new ArrayList<>();
			
			XYSeries theIntensityEndingWithGSeries;
			
			@Override
			public void onBackground()
			{
				for (AtomicElement element : selectedElements)
				{
					XYSeries series = new XYSeries(element.name());
					theSeries.add(series);
					theIntensityEndingWithGSeries = new XYSeries(element.name() + "-g");
					
					// create annotation and line series
					double highestIntensity = 1;
					if (!mSpectrumNormalized)
					{
						highestIntensity = getSpectrumHighestIntensity();						
					}
					
					if (mLineRadioButton.isSelected())
					{
						for (XRFLine xrfLine : LinesUtils.getXRFLines())
						{
							if (xrfLine.element.symbol.compareTo(element.symbol) == 0)
							{
								double x = xrfLine.keV;
								double y = highestIntensity;
								// Each label sits 5% of the height lower than the one before it,
								// counting across all elements. With a height of 1000, the labels
								// fall at 950, 900, 850 and so on, and the 20th reaches 0.
								XYTextAnnotation annotation = new XYTextAnnotation(xrfLine.element.symbol + " " + xrfLine.lineType, x, y-y*0.05*(cnt+1));
								annotation.setTextAnchor(TextAnchor.BASELINE_LEFT);
								theAnnotations.add(annotation);
								
								// The points at 0, then y, then 0 draw a spike up and back down,
								// so several lines in one series join along the baseline.
								series.add(x, 0);
								series.add(x, y);
								series.add(x, 0);
								
								cnt++;
							}
						}
					}
				}
			}
			
			@Override
			public void onAfter()
			{
				super.onAfter();
				
				for (XYSeries series : theSeries)
					mSeriesCollection.addSeries(series);
				
				for (XYAnnotation annotation : theAnnotations)
					mXYPlot.addAnnotation(annotation);
				
				// The "-g" series is added only when it holds points.
				if (!theIntensityEndingWithGSeries.isEmpty())
					mSeriesCollection.addSeries(theIntensityEndingWithGSeries);
				
				mNumLinesLabel.setText("Lines: " + cnt);
				// A red background makes a selection with no matching lines stand out.
				if (cnt == 0)
					mNumLinesLabel.setBackground(Color.RED);
				else
					mNumLinesLabel.setBackground(null);
			}
		});
	}
}
