/*
 * Wraps a JTree over DefaultJalraDexTreeNode objects through a small TreeModel adapter, reports
 * each selection change to registered TestTreeViewCallback listeners, and paints colour swatches
 * for selected spectrum nodes from a legend-derived colour map. The panel keeps its own saved
 * path, mSelectedTreePath, apart from the JTree selection; selection events, doSelectNode,
 * removeNode and doSelectNext change it, and refreshTree reloads the view and reapplies it.
 * Removing a node does not notify the view, so callers follow it with refreshTree or
 * fireTreeChange. Each selection change empties the colour map, so swatches show only after
 * setLegendColorMap is called again, for example by a listener.
 */
package com.jalradex.components;

import com.jalradex.BaseFrame;
import com.jalradex.utils.IconFactory;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;

/**
 * Panel around a JTree of DefaultJalraDexTreeNode objects. It passes every selected node to
 * TestTreeViewCallback listeners and marks selected spectrum nodes with colours taken from a
 * legend.
 */
public class TestTreeViewPanel extends JPanel {

    /**
     * Adapts any TreeNode graph to TreeModel: objects that are not TreeNode count as leaves with
     * no children and index -1, and the only event it fires is a whole-tree structure change at
     * the root.
     */
    private static class TestTreeModel implements TreeModel {

        DefaultJalraDexTreeNode mRootNode;

        /**
         * A HashSet, so registering the same listener twice keeps one entry and the notification
         * order is unspecified.
         */
        final HashSet<TreeModelListener> mListeners = new HashSet<>();


        @Override
        public Object getRoot() {
            return mRootNode;
        }

        @Override
        public Object getChild(Object parent, int index) {
            if (parent instanceof TreeNode) {
                TreeNode node = (TreeNode) parent;
                return node.getChildAt(index);
            }
            return null;
        }

        @Override
        public int getChildCount(Object parent) {
            if (parent instanceof TreeNode) {
                TreeNode node = (TreeNode) parent;
                return node.getChildCount();
            }
            return 0;
        }

        /**
         * Returns true if node is a leaf. It is possible for this method to
         * return false even if node has no children. A directory in a
         * filesystem, for example, may contain no files; the node representing
         * the directory is not a leaf, but it also has no children.
         *
         * @param node a node in the tree, obtained from this data source
         * @return true if node is a leaf
         */
        @Override public boolean isLeaf(Object node) {
            if (node instanceof TreeNode) {
                return ((TreeNode) node).isLeaf();
            }
            return true;
        }

        /**
         * Messaged when the user has altered the value for the item identified
         * by path to newValue. Not used by this model.
         *
         * @param path     path to the node that the user has altered
         * @param newValue the new value from the TreeCellEditor
         */
        @Override public void valueForPathChanged(TreePath path, Object newValue) {
            // NOP
        }

        /**
         * Returns the index of child in parent. If either node is null, returns
         * -1. If either node is not a member of this tree model, returns -1.
         *
         * @param parent a note in the tree, obtained from this data source
         * @param child  the node we are interested in
         * @return the index of the child in the parent, or -1 if either node is
         * null or the parent is not a member of this tree model
         */
        @Override public int getIndexOfChild(Object parent, Object child) {
            if (parent instanceof TreeNode && child instanceof TreeNode) {
                return ((TreeNode) parent).getIndex((TreeNode) child);
            }
            return -1;
        }

        @Override
        public void addTreeModelListener(TreeModelListener l) {
            mListeners.add(l);
        }

        @Override
        public void removeTreeModelListener(TreeModelListener l) {
            mListeners.remove(l);
        }

        /**
         * Replaces the root and tells listeners the whole structure changed, so the JTree reloads
         * everything from the new root.
         */
        public void setRootNode(DefaultJalraDexTreeNode rootNode) {
            mRootNode = rootNode;

            fireTreeChanged();
        }

        /**
         * The event carries a one-element path holding only the root, which marks everything below
         * the root as changed.
         */
        void fireTreeChanged() {
            TreeModelEvent event = new TreeModelEvent(this, new TreePath(new Object[] { getRoot() }));
            fireTreeStructureChanged(event);
        }

        void fireTreeStructureChanged(TreeModelEvent event) {
            for (TreeModelListener listener : mListeners) {
                listener.treeStructureChanged(event);
            }
        }

        /**
         * Keeps the root but removes every child, then fires a full reload; a null root means
         * nothing was loaded, so there is nothing to clear or announce.
         */
        public void clearAll() {
            if (mRootNode == null) {
                // already cleared
                return;
            }

            mRootNode.removeAllChildren();

            fireTreeChanged();
        }

        /**
         * Detaches the node and its subtree without firing any model event; the displayed tree
         * stays stale until fireTreeChanged runs, which refreshTree and fireTreeChange do.
         */
        public void removeTreeNode(DefaultJalraDexTreeNode treeNode) {
            treeNode.removeAllChildren();
            treeNode.removeFromParent();
        }
    }


    private final JTree mTree;
    private final TestTreeModel mTreeModel = new TestTreeModel();
    private final HashSet<TestTreeViewCallback> mListeners = new HashSet<>();
    /**
     * Saved selection that refreshTree reapplies; it holds only the first path of a
     * multi-selection and may be null.
     */
    private TreePath mSelectedTreePath;
    /**
     * Maps legend series keys to their line colour; cleared on each selection change and refilled
     * by setLegendColorMap, both while holding the panel lock.
     */
    private final Map<String, Color> mSpectraColorMap = new HashMap();
    /**
     * Maps node text to the text colour the renderer uses; a null map or a missing key falls back
     * to black. The map is stored by reference.
     */
    private Map<String, Color> mStandardNameColorMap;
    /**
     * One-shot flag read by setRootNode.
     */
    private boolean mSelectFirstNodeOnRefresh = false;

    public TestTreeViewPanel() {
        super(new MigLayout("fill, insets 0"));
        // Labels come from each node's toString, which is also the key used by the name colour map
        // and by getNodeByName.
        mTree = new JTree(mTreeModel) {
            @Override
            public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                return value.toString();
            }
        };

        // Colours and icon are recomputed on every call because the single renderer component is
        // reused for all rows.
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer() {
            @Override public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {

                Color textColor;
                if(mStandardNameColorMap != null && mStandardNameColorMap.containsKey(value.toString())) {
                    textColor = mStandardNameColorMap.get(value.toString());
                }
                else {
                    textColor = Color.BLACK;
                }

                // Selected and unselected text share one colour, so selection shows only through
                // the background.
                textSelectionColor = textColor;
                textNonSelectionColor =  textColor;
                backgroundSelectionColor = BaseFrame.LIGHT_GREY_HEADER_COLOR;
                // The super call comes after the colour fields are set so they apply to this row,
                // and before the icon logic so that setIcon overrides the leaf, open or closed
                // icon super assigned.
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);

                if (value instanceof DefaultJalraDexTreeNode) {

                DefaultJalraDexTreeNode node = (DefaultJalraDexTreeNode) value;
                setHorizontalTextPosition(SwingConstants.LEFT);

                    // a child counts as selected when its parent is selected
                boolean isNodeSelected = sel;
                // A level above zero guarantees a parent exists; for example a spectrum row under
                // a selected standard still gets its swatch although only the standard row is
                // selected.
                if (!sel && node.getLevel() > 0) {
                    DefaultJalraDexTreeNode parentNode = (DefaultJalraDexTreeNode) node.getParent();
                    TreePath path = new TreePath(parentNode.getPath());
                        isNodeSelected = mTree.isPathSelected(path);
                }


                // An average node always shows the avg icon and never a swatch. Any other node
                // gets a swatch only when it counts as selected, holds a spectrum whose name has a
                // colour in mSpectraColorMap, and is either collapsed or allowed to show its
                // colour while expanded; otherwise it keeps the PBColorIcon(null) icons set below.
                if(((DefaultJalraDexTreeNode) value).isAvg()){
                    setIcon(IconFactory.createIcon("/icons/svg/avg.svg",29,16));
                } else
                    if (isNodeSelected && node.containsSpectrum() && (node.displaySpectraColorIfExpanded() || !expanded)) {
                    Color color = mSpectraColorMap.get(((DefaultJalraDexTreeNode) value).getSpectrumName());
                    if (color != null) {
                        setIcon(new PBColorIcon(color));
                    }
                }
                }

                return this;
            }
        };
        // All three default icons are the same PBColorIcon(null), so rows without a swatch show
        // that icon whatever their expansion state.
        renderer.setLeafIcon(new PBColorIcon(null));
        renderer.setOpenIcon(new PBColorIcon(null));
        renderer.setClosedIcon(new PBColorIcon(null));
        renderer.setBackgroundSelectionColor(Color.lightGray);
        mTree.setRowHeight(20);
        mTree.setCellRenderer(renderer);
        mTree.setEditable(false);
        // Discontiguous selection lets several separate nodes be picked, and the listener passes
        // all of them on; setSelectionMode can change this later.
        mTree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        mTree.setShowsRootHandles(true);
        // mOnTreeSelected is declared further down but, being a field initializer, is assigned
        // before this constructor body runs, so it is not null here.
        mTree.addTreeSelectionListener(mOnTreeSelected);

        JScrollPane scrollPane = new JScrollPane(mTree);
        add(scrollPane, "grow, push, w 225:225:");
    }


    /**
     * On every selection change, saves the first selected path and passes all selected
     * DefaultJalraDexTreeNode objects to listeners.
     */
    private final TreeSelectionListener mOnTreeSelected = new TreeSelectionListener() {
        @Override public void valueChanged(TreeSelectionEvent e) {
            TreePath[] treePaths = mTree.getSelectionModel().getSelectionPaths();
            // An empty selection reports null rather than an empty list; a list can still be empty
            // if no selected path ends in a DefaultJalraDexTreeNode.
            if(treePaths.length == 0){
                mSelectedTreePath = null;
                fireStandardSelectedEvent(null);
            }
            else {
                mSelectedTreePath = treePaths[0];
                ArrayList<DefaultJalraDexTreeNode> selectedTreeNodes = new ArrayList<>();
                for (TreePath treePath : treePaths) {
                    Object node = treePath.getLastPathComponent();
                    // Path components that are not DefaultJalraDexTreeNode are left out of the list.
                    if (node instanceof DefaultJalraDexTreeNode) {
                        selectedTreeNodes.add((DefaultJalraDexTreeNode) node);
                    }
                }
                fireStandardSelectedEvent(selectedTreeNodes);
            }
        }
    };


    /**
     * Clears the spectrum colours before notifying, so swatches from the previous selection vanish
     * unless a listener calls setLegendColorMap; listeners run on the thread that raised the
     * selection change.
     */
    private void fireStandardSelectedEvent(ArrayList<DefaultJalraDexTreeNode> selectedTreeNodes) {
        synchronized (this) {
                mSpectraColorMap.clear();
        }
        for (TestTreeViewCallback l : mListeners) {
            l.onNodeSelected(selectedTreeNodes);
        }
    }



    public void addListener(TestTreeViewCallback listener) {
        mListeners.add(listener);
    }

    public void removeListener(TestTreeViewCallback listener) {
        mListeners.remove(listener);
    }

    /**
     * Unlike refreshTree, keeps the selection listener attached and does not reapply the saved
     * path.
     */
    public void fireTreeChange() {
        mTreeModel.fireTreeChanged();
    }

    public void refreshTree() {
        refreshTree(true);
    }
    /**
     * Detaching the listener during the reload keeps any selection change it causes from reaching
     * listeners and clearing mSelectedTreePath and the colour map; reattaching before
     * setSelectionPath lets the restore be reported like a user selection whenever it changes the
     * selection. A null saved path clears the selection.
     */
    public void refreshTree(boolean expandPath) {
        mTree.removeTreeSelectionListener(mOnTreeSelected);

        mTreeModel.fireTreeChanged();
        mTree.addTreeSelectionListener(mOnTreeSelected);
        mTree.setSelectionPath(mSelectedTreePath);
        if(expandPath){
            mTree.expandPath(mSelectedTreePath);
        }
    }


    public void clearSelection(){
        mTree.clearSelection();
    }


    public void clearAll() {
        mTreeModel.clearAll();
    }


    /**
     * Rebuilds the spectrum colour map from the legend, keyed by each item's series key text; a
     * null collection just clears it. Each line paint is cast to Color, so a legend using another
     * Paint type throws ClassCastException. The repaint shows the swatches without needing a
     * selection change.
     */
    public void setLegendColorMap(LegendItemCollection legendItemCollection) {
        synchronized (this) {
            mSpectraColorMap.clear();
        if(legendItemCollection == null) {
            // clear
            mTree.repaint();
            return;
        }

        for (int i=0 ; i < legendItemCollection.getItemCount(); i++) {
            LegendItem legendItem = legendItemCollection.get(i);
            mSpectraColorMap.put(legendItem.getSeriesKey().toString(), (Color) legendItem.getLinePaint());
        }


        mTree.repaint();
        }
    }

    public void setStandardNameColorMap(Map<String, Color> map) {
        mStandardNameColorMap = map;
    }

    /**
     * Returns the index under the root of the top-level node on the saved path; for example a
     * saved path root > StdB > acq3 with StdB as the root's second child yields 1. Needs a saved
     * path with at least two components.
     */
    public int getCurrentSelectedIndex() {
        return mTreeModel.getIndexOfChild(mTreeModel.mRootNode, mSelectedTreePath.getPathComponent(1));
    }


    /**
     * Moves to the next top-level node. With no saved path it selects row 0 directly; with a path
     * holding only the root it selects the first child; otherwise it selects the sibling after the
     * current top-level ancestor, so from root > StdA > acq1 with children [StdA, StdB] it selects
     * StdB, and at the last child nothing changes. The root must not be null.
     */
    public void doSelectNext() {
        if (mTreeModel.mRootNode.getChildCount() == 0) {
            return;
        }

        if (mSelectedTreePath == null) {
            mTree.setSelectionRow(0);
        } else {
            if (mSelectedTreePath.getPathCount() < 2) {
                doSelectNode((DefaultJalraDexTreeNode) mTreeModel.mRootNode.getChildAt(0));
                return;
            }
            TreeNode currentStandardSelection = (TreeNode) mSelectedTreePath.getPathComponent(1);

            DefaultJalraDexTreeNode nextStandard = (DefaultJalraDexTreeNode) mTreeModel.mRootNode.getChildAfter(currentStandardSelection);
            if (nextStandard != null) {
                doSelectNode(nextStandard);
            }
        }
    }


    /**
     * Row 1 is the row just below row 0, which is the first top-level node when row 0 shows the
     * root; the child-count check skips selection when the root has no children.
     */
    public void doSelectFirstNode() {
        if(mTreeModel.mRootNode.getChildCount() == 0){
            return;
        }

        TreePath treePath = mTree.getPathForRow(1);
        mTree.setSelectionPath(treePath);
    }


    public void setSelectFirstNodeOnRefresh() {
        mSelectFirstNodeOnRefresh = true;
    }


    /**
     * The first node is selected only for the first root set after setSelectFirstNodeOnRefresh,
     * after which the flag resets.
     */
    public void setRootNode(DefaultJalraDexTreeNode rootNode) {
        mTreeModel.setRootNode(rootNode);

        if(mSelectFirstNodeOnRefresh){
            doSelectFirstNode();
            mSelectFirstNodeOnRefresh = false;
        }
    }


    /**
     * When a selection is saved, moves it to a remaining child of the removed node's parent: with
     * children [A, B, C], removing A saves parent > B, and removing B or C saves parent > A. The
     * path moves even if another node was selected, and a node without siblings clears it. The
     * JTree is not updated here; refreshTree applies the change.
     */
    public void removeNode(DefaultJalraDexTreeNode treeNode) {
        if(mSelectedTreePath != null) {
            boolean hasSiblings = treeNode.getSiblingCount() > 1;
            if (!hasSiblings) {
                // last one: drop the selection path
                mSelectedTreePath = null;
            } else {
                TreeNode parentNode = treeNode.getParent();
                TreePath parentPath = new TreePath(((DefaultJalraDexTreeNode) parentNode).getPath());
                // The saved selection moves to the first remaining child of the removed node's parent.
                TreeNode firstChild = parentNode.getChildAt(0);
                mSelectedTreePath = parentPath.pathByAddingChild(firstChild == treeNode ? parentNode.getChildAt(1) : firstChild);
            }
        }

        mTreeModel.removeTreeNode(treeNode);
    }


    public DefaultJalraDexTreeNode getRootNode() {
        return (DefaultJalraDexTreeNode) mTreeModel.getRoot();
    }


    public interface TestTreeViewCallback {
        void onNodeSelected(ArrayList<DefaultJalraDexTreeNode> selectedTreeNodes);
    }

    /**
     * Collects nodes under the root and one level below: a Result node is added and then, with no
     * break before the Standard case, its children too; a Standard node adds only its children;
     * other types add nothing. Deeper levels are not visited.
     */
    public ArrayList<DefaultJalraDexTreeNode> getAllAnalysisResultNodes(){
        ArrayList<DefaultJalraDexTreeNode> retval = new ArrayList<>();

        Enumeration<TreeNode> nodes = mTreeModel.mRootNode.children();
        while(nodes.hasMoreElements()){
            DefaultJalraDexTreeNode node = (DefaultJalraDexTreeNode) nodes.nextElement();
            switch (node.getType()){
                case Result:
                    retval.add(node);
                case Standard:
                    Enumeration<TreeNode> standardChildren = node.children();
                    while(standardChildren.hasMoreElements()){
                        DefaultJalraDexTreeNode acqNode = (DefaultJalraDexTreeNode) standardChildren.nextElement();
                        retval.add(acqNode);
                    }
                    break;
            }
        }
        return retval;
    }

    public void doSelectNode(DefaultJalraDexTreeNode node){
        doSelectNode(node,false);
    }

    public void doSelectNode(DefaultJalraDexTreeNode node, boolean expandTree) {

        if (node == null){
            return;
        }

        // The path starts from row 0's path and adds every non-root ancestor from node.getPath();
        // for a node with path [root, StdA, acq1] this gives rootPath > StdA > acq1, which matches
        // the model path only when row 0 shows the root.
        TreePath rootPath = mTree.getPathForRow(0);

        TreePath finalPath;
        if (node.isRoot()){
            finalPath = rootPath;
        }
        else {
            finalPath = rootPath;
            TreeNode[] nodes = node.getPath();
            for (int i = 0; i < nodes.length; i++){
                DefaultJalraDexTreeNode nextNode = (DefaultJalraDexTreeNode)nodes[i];
                if (!nextNode.isRoot()){
                    finalPath = finalPath.pathByAddingChild(nextNode);
                }
            }
        }

        // Saving the path and then calling refreshTree selects it through the normal listener, so
        // callbacks fire; expandTree decides whether the path is also expanded.
        mSelectedTreePath = finalPath;
        refreshTree(expandTree);
    }

    /**
     * Searches only the root's direct children and returns the first whose text equals name, or
     * null if none does.
     */
    public DefaultJalraDexTreeNode getNodeByName(String name){
        Enumeration<TreeNode> nodes = mTreeModel.mRootNode.children();
        while(nodes.hasMoreElements()){
            TreeNode node = nodes.nextElement();
            if(node.toString().equals(name)){
                return (DefaultJalraDexTreeNode) node;
            }
        }
        return null;
    }

    public void scrollToTreePath(){
        if (mSelectedTreePath != null){
            mTree.scrollPathToVisible(mSelectedTreePath);
        }
    }

    /**
     * Takes TreeSelectionModel mode constants and replaces the discontiguous mode set in the
     * constructor.
     */
    public void setSelectionMode(int selectionMode){
        mTree.getSelectionModel().setSelectionMode(selectionMode);
    }

}
