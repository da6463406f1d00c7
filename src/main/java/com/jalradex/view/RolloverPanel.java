/*
 * Shows only a settings button until the pointer enters it, then grows with an animation to reveal
 * two child components, and shrinks back when the mouse moves over a component outside it. A
 * Toolkit-wide mouse-motion listener, reached through a weakly held proxy, delays each motion
 * event by 100 ms on a scheduled executor and cancels the previous pending check. Only the last
 * event of a quiet spell is then tested on the event thread. The visibility of the maximized
 * component is the only expanded/collapsed state. Animation moves the size linearly from the
 * current size to the new preferred size and revalidates at the end.
 */
package com.jalradex.view;

import com.jalradex.ThreadUtils;
import com.jalradex.components.PBButton;
import com.jalradex.utils.IconFactory;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.lang.ref.WeakReference;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import net.miginfocom.swing.MigLayout;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RolloverPanel extends JPanel implements MouseListener,
		AWTEventListener {

	private static final Logger logger = LoggerFactory
			.getLogger(RolloverPanel.class);

	private Component mMinimumizedPanel;
	private Component mMaximizedPanel;
	private PBButton mSettingButton;
    private Icon mMenuIcon;

	public RolloverPanel(Component minPanel, Component maxPanel) {
		mMinimumizedPanel = minPanel;
		// Null arguments become empty panels, so the visibility calls and layout below always have
		// a component to work on.
		if (mMinimumizedPanel == null) {
			mMinimumizedPanel = new JPanel();
		}
		mMaximizedPanel = maxPanel;
		if (mMaximizedPanel == null) {
			mMaximizedPanel = new JPanel();
		}

		mSettingButton = new PBButton();
		mSettingButton.setToolTipText("Settings");
		mSettingButton.setIcon(IconFactory.createIcon("/icons/svg/settings60.svg", 12, 12));
		// The button gets this listener too, so entering the button itself also calls expand.
		mSettingButton.addMouseListener(this);

		setLayout(new MigLayout("insets 2"));
		add(mSettingButton, "split, gapy 0");
		// hidemode 3 gives hidden components no space, so the preferred size shrinks to the button
		// row when both children are hidden.
		add(mMinimumizedPanel, "hidemode 3, growx, gapy 0, wrap");
		add(mMaximizedPanel, "hidemode 3, grow");
		mMinimumizedPanel.setVisible(false);
		mMaximizedPanel.setVisible(false);
		validate();
		// This collapsed size is what the first expand reads through getSize as its animation
		// start.
		setSize(getPreferredSize());
		addMouseListener(this);
		// The listener sees mouse-motion events from every component in the application, not only
		// from this panel.
		Toolkit.getDefaultToolkit().addAWTEventListener(
				new ListenerProxy(this), AWTEvent.MOUSE_MOTION_EVENT_MASK);
	}

	// Holds the panel weakly so the global AWT listener does not keep it alive
	public static class ListenerProxy implements AWTEventListener {
		/**
		 * Only a weak reference is kept; once the panel has been collected, the next event removes
		 * the proxy from the Toolkit.
		 */
		WeakReference<AWTEventListener> mForward;
		public ListenerProxy(RolloverPanel rolloverPanel) {
			mForward = new WeakReference<AWTEventListener>(rolloverPanel);
		}
		@Override
		public void eventDispatched(AWTEvent awtEvent) {
			AWTEventListener parent = mForward.get();
			if (parent != null)
				parent.eventDispatched(awtEvent);
			else
				Toolkit.getDefaultToolkit().removeAWTEventListener(this);
		}
	}

	public void collapse() {
		// Skips the work when already collapsed. Children are hidden and validated first, so
		// getPreferredSize returns the collapsed target, while start keeps the on-screen size.
		if (mMaximizedPanel.isVisible()) {
			Dimension start = getSize();
			mMinimumizedPanel.setVisible(false);
			mMaximizedPanel.setVisible(false);
			validate();
			Dimension end = getPreferredSize();
			Animation ani = new Animation(start, end, this);
			ani.mOnEnd = new Runnable() {
				@Override
				public void run() {
					revalidate();
				}
			};
			ani.start();
		}
	}

	public void expand() {
		// The guard stops repeated mouseEntered calls from restarting an animation that is already
		// running.
		if (!mMaximizedPanel.isVisible()) {
			Dimension start = getSize();
			mMinimumizedPanel.setVisible(true);
			mMaximizedPanel.setVisible(true);
			validate();
			Dimension end = getPreferredSize();
			Animation ani = new Animation(start, end, this);
			ani.mOnEnd = new Runnable() {
				@Override
				public void run() {
					revalidate();
				}
			};
			ani.start();
		}
	}

	@Override
	public void mouseClicked(MouseEvent e) {
	}

	@Override
	public void mousePressed(MouseEvent e) {
	}

	@Override
	public void mouseReleased(MouseEvent e) {
	}

	@Override
	public void mouseEntered(MouseEvent e) {
		expand();
	}

	@Override
	public void mouseExited(MouseEvent e) {

	}

	/**
	 * Pending delayed check. cancel(false) does not interrupt a check that is already running; it
	 * only drops one that has not started yet.
	 */
	Future<?> mFuture;

	@Override
	public void eventDispatched(final AWTEvent event) {
		if (mFuture != null)
			mFuture.cancel(false);
		// The executor only supplies the delay. The check hops to the event thread because
		// collapse changes Swing components.
		mFuture = ThreadUtils.CPU_THREADS.schedule(new Runnable() {
			@Override
			public void run() {
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						if (event instanceof MouseEvent) {
							MouseEvent e = (MouseEvent) event;

							Component c = e.getComponent();
							// True when c is the panel itself or lies inside it. Example: the
							// pointer leaves for a sibling component and rests there for 100 ms,
							// so collapse runs.
							if (!SwingUtilities.isDescendingFrom(c,
									RolloverPanel.this)) {
								collapse();
							}
						}
						mFuture = null;
					}
				});
			}
		}, 100, TimeUnit.MILLISECONDS);
	}

	private class Animation {
		private final Component mTarget;
		/**
		 * Duration in milliseconds.
		 */
		long mTime = 250;
		final Dimension mStart;
		final Dimension mEnd;
		private long mStartTime;
		Runnable mOnEnd;

		public Animation(Dimension start, Dimension end, Component target) {
			mStart = start;
			mEnd = end;
			mTarget = target;
		}

		public void start() {
			mStartTime = System.currentTimeMillis();
			SwingUtilities.invokeLater(mAnimationJob);
		}

		private Runnable mAnimationJob = new Runnable() {
			@Override
			public void run() {
				long now = System.currentTimeMillis();
				if (now < mStartTime + mTime) {
					// Example: width from 40 to 240 with 125 ms elapsed gives done 0.5 and a width
					// of 140.
					float done = (float) (now - mStartTime) / (float) mTime;
					int width = (int) (done * mEnd.width + (1 - done)
							* (mStart.width));
					int height = (int) (done * mEnd.height + (1 - done)
							* (mStart.height));
					mTarget.setSize(width, height);
					// Animation has no superclass, so validate and repaint are the enclosing
					// panel's methods.
					validate();
					repaint();
					// The job re-queues itself, so a step runs on each pass of the event queue
					// until 250 ms have elapsed.
					SwingUtilities.invokeLater(mAnimationJob);
				} else {
					// Snaps to the exact end size, because the int truncation and the last step's
					// timing can leave it short.
					mTarget.setSize(mEnd);
					repaint();
					if (mOnEnd != null) {
						mOnEnd.run();
					}
				}

			}
		};
	}

    public void userNavigationIcon() {
        // The menu icon is created once, on first use, and reused afterwards.
        if (null == mMenuIcon) {
            mMenuIcon = IconFactory.createIcon("/open-iconic/svg/menu.svg", 12, 12);
        }
        this.mSettingButton.setIcon(mMenuIcon);
    }

}
