/*
 * Shows principal-component scores of labelled samples as a scatter chart, with points grouped in
 * a checkbox tree by label prefix. setData runs the PCA off the event thread and builds a
 * GroupTreeNode hierarchy inside a PCAResult. setPCChart then turns the chosen pair of components
 * into a dataset in a further background task. The X/Y spinners and the tree checkboxes both lead
 * to setPCChart, which records the requested pair in mXAxisPC/mYAxisPC so an older task that
 * finishes late can see it is stale and drop its result. Each node caches its series for the
 * current pair, and setPC clears those caches before a new dataset is collected.
 */
package com.jalradex.view;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.google.common.collect.Iterators;
import com.jalradex.TaskQueue;
import com.jalradex.ThreadUtils;
import com.jalradex.common.LabeledXYDataset;
import com.jalradex.common.LabeledXYDatasetToolTipGenerator;
import com.jalradex.common.PCA;
import com.jalradex.utils.BackgroundTask;
import com.jalradex.utils.OverlayLoadingBackgroundTask;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Label;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.TreeMap;
import java.util.regex.Pattern;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.JTree;
import javax.swing.SpinnerNumberModel;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeCellEditor;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import net.miginfocom.swing.MigLayout;

import org.apache.commons.math3.linear.RealMatrix;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartPanel;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Scatter chart of principal components, grouped by label prefix
 * 
 */
public class PCAChartPanel extends JPanel {
	private static final Logger logger = LoggerFactory.getLogger(PCAChartPanel.class);
	
	/**
	 * Replaced only in setData's onAfter. setPCChart copies it into a local before starting a
	 * task, so a later setData cannot swap the result under a running task.
	 */
	private PCAResult mPCAResult;
	private final FramePanel mFramePanel;
	private final JFreeChart mChart;
	private final ChartPanel mChartPanel;
	private SpinnerNumberModel mXAxisPCSetting;
	private SpinnerNumberModel mYAxisPCSetting;
	private JTree mTree;
	/**
	 * Last pair requested through setPCChart, not the pair currently drawn. Each task's onAfter
	 * compares its own arguments against these to discard superseded results.
	 */
	private int mXAxisPC;
	private int mYAxisPC;
	
	private GroupTreeModel mTreeModel;
	/**
	 * Every chart rebuild from setPCChart is submitted through this queue; the PCA computation in
	 * setData is not.
	 */
	private final TaskQueue mLoadingTaskQueue = new TaskQueue(ThreadUtils.IO_THREADS);
	
	public PCAChartPanel() {
		super(new BorderLayout());
		
		mFramePanel = new FramePanel();
		add(mFramePanel, BorderLayout.CENTER);
		
	    // Created with no dataset and empty axis labels; setPCChart fills both once data exists.
	    mChart = ChartFactory.createScatterPlot("Principal Components",
	                                     "", "" ,
	                                     null);
	    mChartPanel = new ChartPanel(mChart);
	    
	    JPanel panel = new JPanel(new MigLayout("fill"));
	    panel.add(mChartPanel, "push, grow");
	    mFramePanel.add(panel, new Integer(0));
	    
	    mFramePanel.add(createRolloverControlPanel(), new Integer(1));
	}
	
	private JPanel createRolloverControlPanel() {
		
		// Shared by both spinners, so a change to either one redraws with the current values of
		// both.
		ChangeListener spinnerChangeListener = new ChangeListener() {
			@Override
			public void stateChanged(ChangeEvent e) {
				int x = mXAxisPCSetting.getNumber().intValue();
				int y = mYAxisPCSetting.getNumber().intValue();
				
				setPCChart(x, y);
			}
		};
		
		// Component indices are zero-based. The upper bound of 10 holds only until setData narrows
		// it. Y starts at 1 so the first chart plots PC 0 against PC 1.
		mXAxisPCSetting = new SpinnerNumberModel(0, 0, 10, 1);
		mXAxisPCSetting.addChangeListener(spinnerChangeListener);
		
		mYAxisPCSetting = new SpinnerNumberModel(1, 0, 10, 1);
		mYAxisPCSetting.addChangeListener(spinnerChangeListener);
		
		JPanel panel = new JPanel(new MigLayout(""));
		panel.add(new Label("X axis PC"), "");
		panel.add(new JSpinner(mXAxisPCSetting), "w 10mm:pref: , wrap");
		panel.add(new Label("Y axis PC"), "");
		panel.add(new JSpinner(mYAxisPCSetting), "w 10mm:pref: , wrap");

		// The tree is editable so that clicks reach GroupTreeNodeEditor, which toggles a node's
		// checkbox; the renderer draws the same checkboxes when no edit is active.
		mTreeModel = new GroupTreeModel();
		mTree = new JTree(mTreeModel);
		mTree.setCellRenderer(new GroupTreeNodeRenderer());
		mTree.setCellEditor(new GroupTreeNodeEditor());
		mTree.setEditable(true);
		
		JScrollPane scrollPane = new JScrollPane(mTree);
		scrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		
		RolloverPanel rolloverPanel = new RolloverPanel(panel, scrollPane);
		
		
		JPanel retval = new JPanel(new MigLayout("fill"));
		retval.setOpaque(false);
		retval.add(rolloverPanel, "top, align left, pad 5pt 5pt");
		
		return retval;
	}

	/**
	 * rawData has one row per sample, and labels has one entry per row, matched by index. The work
	 * runs in the background behind a loading overlay on mFramePanel, and nothing in the panel
	 * changes until onAfter runs.
	 */
	public void setData(double[][] rawData, String[] labels) {
		BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(mFramePanel) {
			PCAResult mResult;
			
			@Override
			public void onBackground() {
				mResult = new PCAResult(rawData, labels);
			}
			
			@Override
			public void onAfter() {
				super.onAfter();
				mPCAResult = mResult;
				if (mResult != null) {
					// Only first-level groups start checked; the root and deeper nodes stay
					// unchecked. Because a checked node's series already contains its descendants'
					// points, each sample is shown once at start.
					for (GroupTreeNode n : mResult.mRoot.mChildren.values()) {
						n.mIsChecked = true;
					}
					
					mTreeModel.setRoot(mResult.mRoot);
					// The spinner ceiling follows the number of columns in the first row; for
					// example, 5 columns allow PCs 0 to 4.
					mXAxisPCSetting.setMaximum(rawData[0].length-1);
					mYAxisPCSetting.setMaximum(rawData[0].length-1);
					// Every new data set resets to PC 0 vs PC 1, whatever the spinners held
					// before; onAfter of that task then pushes these values into the spinners.
					setPCChart(0, 1);
				}
			}
			
		}
		);
		
	}


	/**
	 * Empties only the plot. mPCAResult and the tree remain, so a later spinner or checkbox change
	 * draws the old data again.
	 */
	public void clearData() {
		mChart.getXYPlot().setDataset(null);
	}


	
	/**
	 * Re-runs the last requested pair. It is used after a checkbox toggle changes which series get
	 * collected.
	 */
	private void refreshPC() {
		setPCChart(mXAxisPC, mYAxisPC);		
	}
	
	/**
	 * The pair is stored before the null check, so with no data loaded the call only remembers the
	 * request and returns.
	 */
	private void setPCChart(final int xaxisPC, final int yaxisPC) {
		mXAxisPC = xaxisPC;
		mYAxisPC = yaxisPC;
		logger.info("setting PC {} x {}", xaxisPC, yaxisPC);
		final PCAResult pcaResult = mPCAResult;
		if (pcaResult == null) {
			return;
		}
		BackgroundTask.runBackgroundTask(new OverlayLoadingBackgroundTask(mFramePanel) {
			public XYDataset mDataset;
			@Override
			public void onBackground() {				
				// Runs on a background thread. The nodes' cached series are rebuilt for the new
				// pair during this pass.
				mDataset = pcaResult.setDisplay(xaxisPC, yaxisPC);
			}
			
			@Override
			public void onAfter() {
				super.onAfter();
				// Guards against stale results. For example, if a spinner moved from 0 to 2 while
				// PC 0 x 1 was still computing, mXAxisPC is now 2, so this result is dropped and
				// the newer task draws instead.
				if (xaxisPC != mXAxisPC || yaxisPC != mYAxisPC) {
					return;
				}
				// Syncs the spinners when the request came from setData. SpinnerNumberModel fires
				// change events only for a differing value, so a request that came from the
				// spinners triggers no further redraw here.
				mXAxisPCSetting.setValue(xaxisPC);
				mYAxisPCSetting.setValue(yaxisPC);
				
				mChart.getXYPlot().getDomainAxis().setLabel("PC " + xaxisPC);
				mChart.getXYPlot().getRangeAxis().setLabel("PC " + yaxisPC);
				mChart.getXYPlot().setDataset(mDataset);
				// The renderer is fetched for the dataset just set, so the label-aware tooltip
				// generator applies to this dataset.
				XYItemRenderer renderer = mChart.getXYPlot().getRendererForDataset(mDataset);
				renderer.setBaseToolTipGenerator(new LabeledXYDatasetToolTipGenerator());
			}
			
		}, mLoadingTaskQueue);
		
	}
	
	
	/**
	 * Draws GroupTreeNode rows as checkboxes that reflect mIsChecked and falls back to the stock
	 * tree renderer for any other value. A fresh JCheckBox is built on every call, so the editor
	 * can attach a one-off listener to the component it receives.
	 */
	private static class GroupTreeNodeRenderer implements TreeCellRenderer {
		private DefaultTreeCellRenderer defaultTreeCellRenderer = new DefaultTreeCellRenderer();
		
        /**
         * Read once from UIManager when the renderer is created; a later look-and-feel switch does
         * not change these colours.
         */
        private final Color selectionBorderColor, selectionForeground,
                selectionBackground, textForeground, textBackground;

		public GroupTreeNodeRenderer() {
			selectionBorderColor = UIManager.getColor("Tree.selectionBorderColor");
			selectionForeground = UIManager.getColor("Tree.selectionForeground");
			selectionBackground = UIManager.getColor("Tree.selectionBackground");
			textForeground = UIManager.getColor("Tree.textForeground");
			textBackground = UIManager.getColor("Tree.textBackground");
		}
		
		@Override
		public Component getTreeCellRendererComponent(JTree tree,
				Object value, boolean selected, boolean expanded, boolean leaf,
				int row, boolean hasFocus) {
			if (value instanceof GroupTreeNode) {
				JCheckBox checkboxComponent = new JCheckBox();
                Font fontValue;
                fontValue = UIManager.getFont("Tree.font");
                if (fontValue != null) {
                    checkboxComponent.setFont(fontValue);
                }
                // The focus border is painted only when the look-and-feel sets this key to true; a
                // missing key counts as false.
                Boolean booleanValue = (Boolean)UIManager.get("Tree.drawsFocusBorderAroundIcon");
                checkboxComponent.setFocusPainted((booleanValue != null) && (booleanValue.booleanValue()));
				GroupTreeNode node = (GroupTreeNode) value;
				checkboxComponent.setSelected(node.mIsChecked);
				if (selected) {
                    checkboxComponent.setForeground(selectionForeground);
                    checkboxComponent.setBackground(selectionBackground);
                } else {
                	checkboxComponent.setForeground(textForeground);
                	checkboxComponent.setBackground(textBackground);
                }
                // convertValueToText ends in the node's toString, which is its group name.
                String stringValue = tree.convertValueToText(value, selected, expanded, leaf, row, hasFocus);
				checkboxComponent.setText(stringValue);
				checkboxComponent.setEnabled(tree.isEnabled());
				return checkboxComponent;
			}
			
			return defaultTreeCellRenderer.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		}
		
	}
	
	/**
	 * An edit is one click on a checkbox: the renderer's component serves as the editor, and a
	 * listener flips the node's flag, redraws and ends editing. It is a non-static inner class so
	 * it can call refreshPC on the panel.
	 */
	private class GroupTreeNodeEditor extends AbstractCellEditor implements TreeCellEditor {
		private GroupTreeNode mEditingValue;

		@Override
		public Component getTreeCellEditorComponent(JTree tree, Object value, boolean isSelected, boolean expanded, boolean leaf, int row) {
			// The cast holds because GroupTreeModel hands out only GroupTreeNode values.
			mEditingValue = (GroupTreeNode) value;
			Component retval = tree.getCellRenderer().getTreeCellRendererComponent(tree, value, isSelected, expanded, leaf, row, true);
			if (retval instanceof JCheckBox) {
				((JCheckBox) retval).addItemListener(new ItemListener() {
					@Override
					public void itemStateChanged(ItemEvent e) {
						JCheckBox checkBox = (JCheckBox) e.getSource();
						mEditingValue.mIsChecked = checkBox.isSelected();
						// Unchecking a node also clears the flag on every descendant. Checking a
						// node leaves its descendants as they are.
						if (!mEditingValue.mIsChecked) {
							mEditingValue.setChildrenSelected(false);
						}
						// The listener detaches after one change, so each editing session applies
						// exactly one toggle.
						checkBox.removeItemListener(this);
						refreshPC();
						// refreshPC runs before editing stops, so the redraw task is already
						// queued with the new flags when the row returns to its renderer.
						stopCellEditing();
					}
				});
			}
			return retval;
		}

		@Override
		public Object getCellEditorValue() {
			return mEditingValue;
		}
	}
	
	/**
	 * Minimal TreeModel over GroupTreeNode. Its only change notification is a whole-structure
	 * change fired from setRoot. valueForPathChanged does nothing because the editor writes
	 * mIsChecked on the node directly.
	 */
	private static class GroupTreeModel implements TreeModel {
		private GroupTreeNode mRoot;
		protected EventListenerList listenerList = new EventListenerList();
		
		public void setRoot(GroupTreeNode node) {
			mRoot = node;
			nodeStructureChanged(mRoot);
		}
		
		/**
		 * Builds the parents of node up to and including the root node,
		 * where the original node is the last element in the returned array.
		 * The length of the returned array gives the node's depth in the
		 * tree.
		 *
		 * @param aNode the TreeNode to get the path for
		 */
		public TreeNode[] getPathToRoot(TreeNode aNode) {
			return getPathToRoot(aNode, 0);
		}

		/*
		 * Builds the parents of node up to and including the root node,
		 * where the original node is the last element in the returned array.
		 * The length of the returned array gives the node's depth in the
		 * tree.
		 *
		 * @param aNode  the TreeNode to get the path for
		 * @param depth  an int giving the number of steps already taken towards
		 *        the root (on recursive calls), used to size the returned array
		 * @return an array of TreeNodes giving the path from the root to the
		 *         specified node
		 */
		protected TreeNode[] getPathToRoot(TreeNode aNode, int depth) {
			TreeNode[] retNodes;
			/*
			 * Check for null, in case someone passed in a null node, or
			 * they passed in an element that isn't rooted at root.
			 */
			if (aNode == null) {
				if (depth == 0) {
					return null;
				} else {
					retNodes = new TreeNode[depth];
				}
			} else {
				// Example: for a node two levels below the root, the recursion counts depth 1, 2
				// and 3 and allocates a 3-slot array at the root. On the way back it fills slot 0
				// with the root, slot 1 with the parent and slot 2 with the node.
				depth++;
				if (aNode == mRoot) {
					retNodes = new TreeNode[depth];
				} else {
					retNodes = getPathToRoot(aNode.getParent(), depth);
				}
				retNodes[retNodes.length - depth] = aNode;
			}
			return retNodes;
		}
		
		/**
		 * Invoke this method after you've changed how node is to be
		 * represented in the tree.
		 */
		public void nodeStructureChanged(TreeNode node) {
			if(node != null) {
				// The event carries the full path from the root to node and no child indices,
				// which tells listeners such as JTree to reload everything under that node.
				fireTreeStructureChanged(this, getPathToRoot(node), null, null);
			}
		}
		
		protected void fireTreeStructureChanged(Object source, Object[] path,
                int[] childIndices,
                Object[] children) {
			// Guaranteed to return a non-null array
			Object[] listeners = listenerList.getListenerList();
			// Process the listeners last to first, notifying
			// those that are interested in this event
			TreeModelEvent e = null;
			// EventListenerList stores alternating class/listener entries, hence the step of 2 and
			// the listener at i+1. The event object is built once, and only if some
			// TreeModelListener is registered.
			for (int i = listeners.length - 2; i >= 0; i -= 2) {
				if (listeners[i] == TreeModelListener.class) {
					if (e == null) {
						e = new TreeModelEvent(source, path,
								childIndices, children);
					}
					((TreeModelListener)listeners[i+1]).treeStructureChanged(e);
				}
			}
		}

		@Override
		public Object getRoot() {
			return mRoot;
		}

		@Override
		public Object getChild(Object parent, int index) {
			// Child order follows the children TreeMap, so names are sorted ascending.
			return ((GroupTreeNode)parent).getChildAt(index);
		}

		@Override
		public int getChildCount(Object parent) {
			return ((GroupTreeNode)parent).getChildCount();
		}

		@Override
		public boolean isLeaf(Object node) {
			return ((GroupTreeNode)node).isLeaf();
		}

		@Override
		public void valueForPathChanged(TreePath path, Object newValue) {
			
		}

		@Override
		public int getIndexOfChild(Object parent, Object child) {
			return ((GroupTreeNode)parent).getIndex((TreeNode) child);
		}

		@Override
		public void addTreeModelListener(TreeModelListener l) {
			listenerList.add(TreeModelListener.class, l);
		}

		@Override
		public void removeTreeModelListener(TreeModelListener l) {
			listenerList.remove(TreeModelListener.class, l);
			
		}
		
	}
	/**
	 * Node of the group tree. Labels are split on underscores; levels 0 and 1 act as groups, and
	 * samples are stored only in level-2 nodes. Each node builds and caches a chart series holding
	 * its own points plus all of its descendants'.
	 */
	private static class GroupTreeNode implements TreeNode, Comparable<GroupTreeNode> {
		
		static final Pattern SLITTER = Pattern.compile("_");
		
		public final String name;
		public final int level;
		private GroupTreeNode mParent;
		private final TreeMap<String, GroupTreeNode> mChildren = new TreeMap<String, GroupTreeNode>();
		private LabeledXYDataset.LabeledXYSeries mCachedSeries;
		private ArrayList<double[]> mRawFeatures = new ArrayList<double[]>();
		private ArrayList<String> mLabels = new ArrayList<String>();
		/**
		 * Column indices used when building the series. setPC sets them, and they stay 0 until
		 * then.
		 */
		private int mXPC;
		private int mYPC;
		private boolean mIsChecked;
		
		
		public GroupTreeNode(String name, int level) {
			this.name = name;
			this.level = level;
		}
		
		/**
		 * Routes a sample down by label part until level reaches maxLevel. With maxLevel 2 the
		 * split keeps at most 2 parts, so "A_B_C" goes to child "A", then to its child "B_C",
		 * where it is stored. Each label therefore needs an underscore; otherwise parts has a
		 * single element and parts[1] throws.
		 */
		public void addData(double[] rawFeatures, String label, int maxLevel) {
			if (level < maxLevel) {
				String[] parts = SLITTER.split(label, maxLevel);
				GroupTreeNode child = mChildren.get(parts[level]);
				if (child == null) {
					child = new GroupTreeNode(parts[level], level+1);
					child.mParent = this;
					mChildren.put(parts[level], child);
				}
				child.addData(rawFeatures, label, maxLevel);
			} else {
				mRawFeatures.add(rawFeatures);
				mLabels.add(label);
			}
		}

		/**
		 * Pushes the new pair down the whole subtree and drops every cached series, so the next
		 * getSeries call rebuilds from raw features.
		 */
		public void setPC(int xpc, int ypc) {
			mCachedSeries = null;
			for (GroupTreeNode child : mChildren.values()) {
				child.setPC(xpc, ypc);
			}
			mXPC = xpc;
			mYPC = ypc;
		}

		/**
		 * Built lazily on the first call after setPC. This node's own points come first, then each
		 * child's full series in name order, so a level-1 series holds every sample under it.
		 */
		public LabeledXYDataset.LabeledXYSeries getSeries() {
			if (mCachedSeries == null) {
				mCachedSeries = new LabeledXYDataset.LabeledXYSeries(name);
				for (int i = 0; i < mRawFeatures.size(); i++) {
					double x = mRawFeatures.get(i)[mXPC];
					double y = mRawFeatures.get(i)[mYPC];
					
					mCachedSeries.add(x, y, mLabels.get(i));
				}
				for (GroupTreeNode child : mChildren.values()) {
					mCachedSeries.addAll(child.getSeries());
				}
			}
			return mCachedSeries;
		}

		@Override
		public TreeNode getChildAt(int childIndex) {
			// Iterables.get walks the sorted values, so lookup time is linear in the number of
			// children.
			return Iterables.get(mChildren.values(), childIndex);
		}

		@Override
		public int getChildCount() {
			return mChildren.size();
		}

		@Override
		public TreeNode getParent() {
			return mParent; 
		}

		@Override
		public int getIndex(final TreeNode node) {
			// Matches with equals, which GroupTreeNode does not override, so this is an identity
			// search that returns -1 for a node that is not a child.
			int retval = Iterables.indexOf(mChildren.values(), new Predicate<GroupTreeNode>() {
				@Override
				public boolean apply(GroupTreeNode input) {
					return input.equals(node);
				}
			});
			return retval;
		}

		@Override
		public boolean getAllowsChildren() {
			return true;
		}

		@Override
		public boolean isLeaf() {
			return mChildren.isEmpty();
		}

		@Override
		public Enumeration children() {
			return Iterators.asEnumeration(mChildren.values().iterator());
		}
		@Override
		public int compareTo(GroupTreeNode o) {
			return name.compareTo(o.name);
		}
		
		@Override
		public String toString() {
			return name;
		}

		/**
		 * Clears mIsChecked on this node and on every descendant.
		 */
		public void setChildrenSelected(boolean selected) {
			mIsChecked = false;
			for (GroupTreeNode child : mChildren.values()) {
				child.setChildrenSelected(selected);
			}
		}
		
	}
	
	/**
	 * Holds one PCA run: the transformed matrix, the labels and the group tree built from them.
	 * Instances are built inside setData's background task.
	 */
	private class PCAResult {
		private final GroupTreeNode mRoot;
		private RealMatrix mPCAResults;
		String[] mLabels;
		
		public PCAResult(double[][] rawData, String[] labels) {
			mLabels = labels;
			PCA pca = new PCA();
			// Rows of the result line up with labels by index, which createRootTreeNode relies on.
			mPCAResults = pca.computeTransform(rawData, true, false);

			mRoot = createRootTreeNode();
			
		}

		private GroupTreeNode createRootTreeNode() {
			GroupTreeNode root = new GroupTreeNode(
					"Groups",
					0);
			for (int i = 0; i < mPCAResults.getRowDimension(); i++) {
				
				// maxLevel 2 gives the tree its fixed shape: root, then group, then subgroup
				// holding the samples.
				root.addData(mPCAResults.getRow(i), mLabels[i], 2);
			}
			return root;
		}

		/**
		 * Post-order walk in which every checked node contributes its whole series. If a parent
		 * and one of its children are both checked, the child's points appear in both series.
		 */
		private void collectSeries(LabeledXYDataset dataset, GroupTreeNode node) {
			for (GroupTreeNode child : node.mChildren.values()) {
				collectSeries(dataset, child);
			}
			if (node.mIsChecked) {
				dataset.addSeries(node.getSeries());
			}
		}

		/**
		 * Called on a background thread from setPCChart. It resets the pair and the caches on the
		 * shared tree, then builds a new dataset from the checked nodes' series.
		 */
		XYDataset setDisplay(int xaxisPC, int yaxisPC) {
			mRoot.setPC(xaxisPC, yaxisPC);
			LabeledXYDataset dataset = new LabeledXYDataset();
			collectSeries(dataset, mRoot);
			return dataset;
		}
	}
}
