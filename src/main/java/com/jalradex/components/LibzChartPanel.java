/*
 * Wraps a JFreeChart XY chart in a layered pane. A transparent overlay on top holds pan and zoom
 * buttons and a row for line buttons supplied by the caller. Holding a pan or zoom button starts a
 * loop on a ThreadUtils.IO_THREADS worker that posts one 2% axis step to the Swing event thread
 * every 100 ms until the mouse is released; the volatile mMousePressed flag is shared between the
 * two threads. Zoom steps, drag-zooms and the reset button report to an optional
 * LibzChartListener, and without one the reset button auto-ranges both axes.
 */
package com.jalradex.components;

import com.jalradex.ThreadUtils;
import com.jalradex.common.SVGIcon;
import com.jalradex.components.JalradexChart.JalradexChartPanel;
import com.jalradex.utils.IconFactory;

import java.awt.Component;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;

import javax.swing.JLayeredPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.data.Range;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LibzChartPanel extends JPanel
{
	private static final Logger logger = LoggerFactory.getLogger(LibzChartPanel.class);
	/**
	 * Icons for the overlay buttons are requested at 20 by 20 pixels.
	 */
	private static final int ICON_WIDTH = 20;
	private static final int ICON_HEIGHT = 20;
	/**
	 * Action codes passed from the buttons to doMousePressedAction and then to
	 * createDomainRange/createRangeRange; they must stay distinct so that each switch or if-chain
	 * picks exactly one branch.
	 */
	private static final int LEFT = 0;
	private static final int RIGHT = 1;
	private static final int UP = 2;
	private static final int DOWN = 3;
	private static final int ZOOM_IN = 4;
	private static final int ZOOM_OUT = 5;
	/**
	 * Fraction of the current axis span moved per step: with an axis from 0 to 100, a pan moves
	 * both bounds by 2, and a zoom step moves each end inward or outward by 2.
	 */
	private static final double SHIFT_PERCENTAGE = 0.02;
	public JalradexChartPanel mChartPanel;
	/**
	 * Both axes are read from the chart's XY plot once, in the constructor, and every pan, zoom
	 * and range setter acts on these references.
	 */
	public ValueAxis mDomainAxis;
	public ValueAxis mRangeAxis;
	public JPanel mControlPanel;

	/**
	 * Volatile because the mouse listeners write it on the event thread while the repeat loop
	 * reads it on a worker thread.
	 */
	private volatile boolean mMousePressed = false;
	private final JLayeredPane mLayeredPane;
	private JPanel mTransparentControlLayout;
	private JPanel mLineControlsLayout;
	private XYPlot mXYPlot;
	private LibzChartListener mListener;

	public LibzChartPanel(JFreeChart chart)
	{
		// Overrides zoom so that zooms done by the panel itself, such as a drag-selection, also
		// notify the listener, but only when a zoom rectangle or zoom point is still set after the
		// base zoom runs.
		mChartPanel = new JalradexChartPanel(chart)
		{
			@Override
			public void zoom(Rectangle2D selection)
			{
				super.zoom(selection);
				
				if (zoomRectangle != null || zoomPoint != null)
					notifyListenerZoomChanged();
			}
		};
		
		// Assumes the chart's plot is an XYPlot, since getXYPlot casts the plot to that type.
		mXYPlot = mChartPanel.getChart().getXYPlot();
		mDomainAxis = mChartPanel.getChart().getXYPlot().getDomainAxis();
		mRangeAxis = mChartPanel.getChart().getXYPlot().getRangeAxis();
		mControlPanel = createControlPanel();
		
		mLineControlsLayout = new JPanel(new MigLayout("fill"));
		mLineControlsLayout.setOpaque(false);
		
		JPanel filler = new JPanel();
		filler.setOpaque(false);
		
		
		// Overlay grid: the line controls are centred in cell 0 0, the navigation panel is docked
		// north-east, and the filler spans row 1 with push/grow so that it takes the spare height
		// and keeps the buttons at the top.
		mTransparentControlLayout = new JPanel(new MigLayout("fill, ins 0"));
		mTransparentControlLayout.setOpaque(false);
		mTransparentControlLayout.add(mLineControlsLayout, "cell 0 0, align center");
		mTransparentControlLayout.add(mControlPanel, "north, east");
		mTransparentControlLayout.add(filler, "cell 0 1 2 1, push, grow");
		
		// JLayeredPane has no layout manager, so its children get no size until the resize
		// listener below sets their bounds.
		mLayeredPane = new JLayeredPane();
		mLayeredPane.add(mChartPanel, JLayeredPane.DEFAULT_LAYER);
		// The overlay sits on PALETTE_LAYER, so it paints above the chart on DEFAULT_LAYER.
		mLayeredPane.add(mTransparentControlLayout, JLayeredPane.PALETTE_LAYER);
		
		setLayout(new MigLayout("fill, insets 0"));
		add(mLayeredPane, "push, grow");
		
		mLayeredPane.addComponentListener(new ComponentAdapter()
		{
			@Override
			public void componentResized(ComponentEvent componentEvent)
			{
				int width = mLayeredPane.getWidth();
				int height = mLayeredPane.getHeight();
				// Stretches every layer to the full pane on each resize; without this the chart
				// and the overlay would stay at zero size.
				for (Component c : mLayeredPane.getComponents())
				{
					c.setBounds(0, 0, width, height);
				}
				mLayeredPane.revalidate();
			}
		});
	}

	private JPanel createControlPanel()
	{		
		PBButton resetZoomButton;
		// Reset uses an action listener, so it fires once per click, while the six other buttons
		// use press/release listeners so that holding them repeats.
		resetZoomButton = new PBButton(getIcon("/open-iconic/svg/target.svg"));
		resetZoomButton.setToolTipText("Reset Zoom");
		resetZoomButton.addActionListener(actionEvent -> {
			doZoomReset();
		});
		
		
		PBButton zoomInButton = new PBButton(getIcon("/open-iconic/svg/zoom-in.svg"));
		zoomInButton.setToolTipText("Zoom In");
		zoomInButton.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				super.mousePressed(e);
				// The flag is set before the loop starts, so the loop's first check after its
				// sleep sees true while the button is still held.
				mMousePressed = true;
				doMousePressedAction(ZOOM_IN);
			}

			@Override
			public void mouseReleased(MouseEvent evt)
			{
				super.mousePressed(evt);
				// Clearing the flag ends the repeat loop at its next check, after the current 100
				// ms sleep.
				mMousePressed = false;
			}
		});

		PBButton zoomOutButton = new PBButton(getIcon("/open-iconic/svg/zoom-out.svg"));
		zoomOutButton.setToolTipText("Zoom Out");
		zoomOutButton.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				super.mousePressed(e);
				mMousePressed = true;
				doMousePressedAction(ZOOM_OUT);
			}

			@Override
			public void mouseReleased(MouseEvent evt)
			{
				super.mousePressed(evt);
				mMousePressed = false;
			}
		});
		
		PBButton upButton = new PBButton(getIcon("/open-iconic/svg/arrow-circle-top.svg"));
		upButton.setToolTipText("Up");
		upButton.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				super.mousePressed(e);
				mMousePressed = true;
				doMousePressedAction(UP);
			}

			@Override
			public void mouseReleased(MouseEvent evt)
			{
				super.mousePressed(evt);
				mMousePressed = false;
			}
		});

		PBButton downButton = new PBButton(getIcon("/open-iconic/svg/arrow-circle-bottom.svg"));
		downButton.setToolTipText("Down");
		downButton.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				super.mousePressed(e);
				mMousePressed = true;
				doMousePressedAction(DOWN);
			}

			@Override
			public void mouseReleased(MouseEvent evt)
			{
				super.mousePressed(evt);
				mMousePressed = false;
			}
		});
		
		PBButton leftButton = new PBButton(getIcon("/open-iconic/svg/arrow-circle-left.svg"));
		leftButton.setToolTipText("Left");
		leftButton.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				super.mousePressed(e);
				mMousePressed = true;
				doMousePressedAction(LEFT);
			}

			@Override
			public void mouseReleased(MouseEvent evt)
			{
				super.mousePressed(evt);
				mMousePressed = false;
			}
		});
				
		PBButton rightButton = new PBButton(getIcon("/open-iconic/svg/arrow-circle-right.svg"));
		rightButton.setToolTipText("Right");
		rightButton.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mousePressed(MouseEvent e)
			{
				super.mousePressed(e);
				mMousePressed = true;
				doMousePressedAction(RIGHT);
			}

			@Override
			public void mouseReleased(MouseEvent evt)
			{
				super.mousePressed(evt);
				mMousePressed = false;
			}
		});
		
		// The MigLayout insets are top, left, bottom, right, so only a 10 pixel right margin is
		// added.
		JPanel panel = new JPanel(new MigLayout("ins 0 0 0 10"));
		panel.add(leftButton);
		panel.add(rightButton);
		panel.add(upButton);
		panel.add(downButton);
		panel.add(zoomInButton);
		panel.add(zoomOutButton);
		panel.add(resetZoomButton);
		panel.setOpaque(false);

		return panel;
	}

	public JLayeredPane getLayeredPane()
	{
		return mLayeredPane;
	}

	private SVGIcon getIcon(String path)
	{
		return IconFactory.createIcon(path, ICON_WIDTH, ICON_HEIGHT);
	}
	
	/**
	 * Each step is posted with invokeLater, so axis changes happen on the event thread. One step
	 * always runs, even for a short click. For example, a press held for 250 ms posts steps at
	 * about 0, 100 and 200 ms, and the check at 300 ms sees false and stops. Each held button
	 * occupies one worker for as long as it is held.
	 */
	private void doMousePressedAction(int action)
	{
		ThreadUtils.IO_THREADS.execute(() -> {
			while (true)
			{
				SwingUtilities.invokeLater(() -> 
				{
					switch (action)
					{
						case LEFT:
							doShiftLeft();
							break;
						case RIGHT:
							doShiftRight();
							break;
						case UP:
							doShiftUp();
							break;
						case DOWN:
							doShiftDown();
							break;
						case ZOOM_IN:
							doZoomIn();
							break;
						case ZOOM_OUT: 
							doZoomOut();
							break;
						default:
							// An unknown action code clears the flag, so the loop stops after its
							// current sleep.
							mMousePressed = false;
							break;
					}
				});
				
				try
				{
					Thread.sleep(100);
				}
				catch (InterruptedException ex)
				{
					// An interrupt clears the shared flag, which ends the loop at the check below.
					mMousePressed = false;
				}
				
				if (!mMousePressed)
					break;
			}
		});
	}

	/**
	 * Returns null for UP, DOWN or any unknown code. For example, with a domain of 10 to 60 the
	 * shift is 1, so LEFT gives 9 to 59 and ZOOM_IN gives 11 to 59.
	 */
	private Range createDomainRange(int action)
	{		
		double lowerBound = mDomainAxis.getRange().getLowerBound();
		double upperBound = mDomainAxis.getRange().getUpperBound();
		
		double shiftValue = (upperBound - lowerBound) * SHIFT_PERCENTAGE;

		if (action == LEFT)
		{
			return new Range(lowerBound - shiftValue, upperBound - shiftValue);
		}
		else if (action == RIGHT)
		{
			return new Range(lowerBound + shiftValue, upperBound + shiftValue);
		}
		else if (action == ZOOM_IN)
		{
			return new Range(lowerBound + shiftValue, upperBound - shiftValue);
		}
		else if (action == ZOOM_OUT)
		{
			return new Range(lowerBound - shiftValue, upperBound + shiftValue);
		}

		return null;
	}
	
	/**
	 * Returns null for LEFT, RIGHT or any unknown code. For example, with a range of 0 to 200 the
	 * shift is 4, so UP gives 4 to 204 and DOWN gives -4 to 196.
	 */
	private Range createRangeRange(int action)
	{		
		double lowerBound = mRangeAxis.getRange().getLowerBound();
		double upperBound = mRangeAxis.getRange().getUpperBound();
		
		double shiftValue = (upperBound - lowerBound) * SHIFT_PERCENTAGE;

		if (action == DOWN)
		{
			return new Range(lowerBound - shiftValue, upperBound - shiftValue);
		}
		else if (action == UP)
		{
			return new Range(lowerBound + shiftValue, upperBound + shiftValue);
		}
		else if (action == ZOOM_IN)
		{
			return new Range(lowerBound + shiftValue, upperBound - shiftValue);
		}
		else if (action == ZOOM_OUT)
		{
			return new Range(lowerBound - shiftValue, upperBound + shiftValue);
		}

		return null;
	}

	private void doShiftLeft()
	{
		Range range = createDomainRange(LEFT);
		if (range != null)
		{
			mDomainAxis.setRange(range);
		}
	}

	private void doShiftRight()
	{
		Range range = createDomainRange(RIGHT);
		if (range != null)
		{
			mDomainAxis.setRange(range);
		}
	}

	private void doShiftUp()
	{
		Range range = createRangeRange(UP);
		if (range != null)
		{
			mRangeAxis.setRange(range);
		}
	}

	private void doShiftDown()
	{
		Range range = createRangeRange(DOWN);
		if (range != null)
		{
			mRangeAxis.setRange(range);
		}
	}

	/**
	 * Each call narrows both axes by 4% of their spans. Zoom in and zoom out are not exact
	 * inverses: 0 to 100 zooms in to 2 to 98, and then zooms out to 0.08 to 99.92. While the
	 * button is held, the listener is notified once per step, about every 100 ms.
	 */
	private void doZoomIn()
	{
		Range rangeRange = createRangeRange(ZOOM_IN);
		Range domainRange = createDomainRange(ZOOM_IN);
		
		// Setting an explicit range turns off JFreeChart auto-ranging on that axis; setAutoRange
		// turns it back on.
		mRangeAxis.setRange(rangeRange);
		mDomainAxis.setRange(domainRange);
		
		notifyListenerZoomChanged();
	}

	private void doZoomOut()
	{
		Range rangeRange = createRangeRange(ZOOM_OUT);
		Range domainRange = createDomainRange(ZOOM_OUT);
		
		mRangeAxis.setRange(rangeRange);
		mDomainAxis.setRange(domainRange);
		
		notifyListenerZoomChanged();
	}

	public void showControls(boolean val)
	{
		// Hides only the navigation buttons; the line controls stay visible.
		mControlPanel.setVisible(val);
	}
	
	/**
	 * Replaces any existing line controls; a null array just clears them, the same as
	 * clearLineControl.
	 */
	public void addLineControls(PBButton[] controls)
	{
		mLineControlsLayout.removeAll();
		
		if (controls != null)
		{
			for (PBButton pbButton : controls)
				mLineControlsLayout.add(pbButton, "");
		}
		
		// Revalidate is needed because the child list changed, so the layout must be recomputed as
		// well as repainted.
		mLineControlsLayout.repaint();
		mLineControlsLayout.revalidate();
	}
	
	public void clearLineControl()
	{
		mLineControlsLayout.removeAll();
		mLineControlsLayout.repaint();
		mLineControlsLayout.revalidate();
	}
	
	/**
	 * Restores auto-range when the domain span has collapsed below 1e-8; for example, 5.0 to
	 * 5.000000001 has a width of 1e-9 and triggers it. The span of the range axis is not checked.
	 */
	public void resetZoomAreaIfNeeded()
	{
		double min = mDomainAxis.getLowerBound();
		double max = mDomainAxis.getUpperBound();
		double width = Math.abs(max - min);
		
	
		if (width < 1e-8)
			setAutoRange();
	}
	
	/**
	 * A registered listener takes over the reset entirely; the local auto-range is used only when
	 * there is no listener.
	 */
	private void doZoomReset()
	{
		if (mListener != null)
		{
			mListener.doZoomReset();
		}
		else
			setAutoRange();
	}

	private void notifyListenerZoomChanged()
	{
		if (mListener != null)
			mListener.onZoomChanged();
	}
	
	/**
	 * Holds a single listener; setting a new one replaces the previous one.
	 */
	public void setListener(LibzChartListener listener)
	{
		mListener = listener;
	}
	
	public void clearListener()
	{
		mListener = null;
	}
	
	public void setAutoRange()
	{
		// Switches the axis to auto-range, or calls configure() on it if it is already in
		// auto-range.
		if (!mRangeAxis.isAutoRange())
			mRangeAxis.setAutoRange(true);
		else
			mRangeAxis.configure(); //TODO This may not actually do anything??
		
		
		if (!mDomainAxis.isAutoRange())
			mDomainAxis.setAutoRange(true);
		else
			mDomainAxis.configure(); //TODO This may not actually do anything??
	}
	
	public void setXAxisRange(double min, double max)
	{
		// JFreeChart's axis rejects a range without positive length, so reversed or equal input
		// is silently ignored.
		if (min >= max)
			return;
		
		mDomainAxis.setRange(new Range(min, max));
	}
	
	/**
	 * Follows the same rule as setXAxisRange: equal or reversed bounds, such as (5, 5), leave the
	 * axis unchanged.
	 */
	public void setYAxisRange(double min, double max)
	{
		if (min >= max)
			return;
		
		mRangeAxis.setRange(new Range(min, max));
	}
	
	public void setToolTipDelay(int toolTipDelay)
	{
		// The delay is passed to the chart panel's tooltip setting, in milliseconds.
		mChartPanel.setInitialDelay(toolTipDelay);
	}

	public void setToolTipDismissDelay(int toolTipDismissDelay)
	{
		mChartPanel.setDismissDelay(toolTipDismissDelay);
	}
	
	/**
	 * onZoomChanged follows each button zoom step and each panel zoom that leaves a zoom rectangle
	 * or point; doZoomReset replaces the built-in reset when a listener is set.
	 */
	public interface LibzChartListener
	{
		void onZoomChanged();
		
		void doZoomReset();
	}
}
