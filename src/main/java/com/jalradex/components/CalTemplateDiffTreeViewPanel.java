/*
 * Swing panel showing a tree of CalTemplateDiffTreeNode objects through a private TreeModel that
 * reads children straight from the nodes and only signals whole-tree structure changes. The panel
 * keeps the last selected path, forwards selections to registered callbacks, and colours or marks
 * each row by the diff type found in the node's user object. Callers set a root with setRootNode
 * before using the selection helpers. After editing nodes they call fireTreeChange or refreshTree
 * so the JTree reads the structure again; refreshTree also restores the saved selection.
 */
package com.jalradex.components;

import com.jalradex.BaseFrame;
import com.jalradex.utils.DiffUtils;
import com.jalradex.utils.IconFactory;

import java.awt.Color;
import java.awt.Component;
import java.util.ArrayList;
import java.util.HashSet;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.SwingConstants;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.text.Position;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.miginfocom.swing.MigLayout;

public class CalTemplateDiffTreeViewPanel extends JPanel {

    /**
     * Minimal model over TreeNode objects: values that are not TreeNodes count as leaves with no
     * children and index -1.
     */
    private static class CalTemplateDiffTreeModel implements TreeModel {

        CalTemplateDiffTreeNode mRootNode;
        /**
         * Listeners are held in a HashSet, so each is registered once and notification order is
         * unspecified.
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

        @Override
        public boolean isLeaf(Object node) {
            if (node instanceof TreeNode) {
                return ((TreeNode) node).isLeaf();
            }
            return true;
        }

        /**
         * Left empty; the tree is made non-editable in the panel constructor.
         */
        @Override
        public void valueForPathChanged(TreePath path, Object newValue) {

        }

        @Override
        public int getIndexOfChild(Object parent, Object child) {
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

        public void setRootNode(CalTemplateDiffTreeNode rootNode) {
            mRootNode = rootNode;
            fireTreeChanged();
        }


        /**
         * Reports a structure change rooted at the root path, which makes the JTree discard its
         * cached rows and expansion state below the root and read the whole tree again.
         */
        void fireTreeChanged() {
            final TreeModelEvent event = new TreeModelEvent(this, new TreePath(new Object[]{
                getRoot()
            }));
            fireTreeStructureChanged(event);
        }

        void fireTreeStructureChanged(TreeModelEvent event) {
            for (TreeModelListener listener : mListeners) {
                listener.treeStructureChanged(event);
            }
        }

        /**
         * Keeps the root node itself and drops its children; with no root set it returns without
         * firing.
         */
        public void clearAll() {
            if (mRootNode == null) return;
            mRootNode.removeAllChildren();
            fireTreeChanged();
        }

        /**
         * Detaches the node and its children without firing any event; the view changes only after
         * a later fireTreeChanged.
         */
        public void removeTreeNode(DefaultJalraDexTreeNode treeNode) {
            treeNode.removeAllChildren();
            treeNode.removeFromParent();
        }

    }

    /**
     * Receives the selected nodes, or null when the selection becomes empty.
     */
    public interface CalTemplateDiffTreeViewCallback {

        void onNodeSelected(ArrayList<CalTemplateDiffTreeNode> treeNodes);

    }

    private final JTree mTree;
    private final CalTemplateDiffTreeModel mTreeModel = new CalTemplateDiffTreeModel();

    private final HashSet<CalTemplateDiffTreeViewCallback> mListeners = new HashSet<>();

    /**
     * Last path seen by the selection listener; refreshTree and doSelectNext read it, and it stays
     * unchanged while refreshTree has the listener removed.
     */
    private TreePath mSelectedTreePath;

    /**
     * One-shot flag consumed by setRootNode.
     */
    private boolean mSelectFirstNodeOnRefresh = false;

    public CalTemplateDiffTreeViewPanel() {
        super(new MigLayout("fill, insets 0 0 0 10"));

        mTree = new JTree(mTreeModel) {
            @Override
            public String convertValueToText(Object value, boolean selected,
                    boolean expanded, boolean leaf, int row,
                    boolean hasFocus) {
                // Row text comes from the node's toString, which for CalTemplateDiffTreeNode is
                // its display name when set.
                return value.toString();
            }
        };
        final DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
                // The super call resets icon and foreground for every row, so the icon and colour
                // set below for one row do not carry over to the next.
                super.getTreeCellRendererComponent(tree, value, sel, expanded, leaf, row, hasFocus);
                setTextSelectionColor(Color.BLACK);
                setTextNonSelectionColor(Color.BLACK);
                setHorizontalTextPosition(SwingConstants.LEFT);
                if(value instanceof CalTemplateDiffTreeNode) {
                    Object userObject = ((CalTemplateDiffTreeNode) value).getUserObject();
                    // A DiffItem supplies mDiffType and a BaseDiff supplies mType; any other user
                    // object leaves the row unmarked.
                    DiffUtils.DiffType diffType = null;
                    if(userObject instanceof DiffUtils.DiffItem){
                        diffType = ((DiffUtils.DiffItem) userObject).mDiffType;
                    } else if (userObject instanceof DiffUtils.BaseDiff){
                        diffType = ((DiffUtils.BaseDiff) userObject).mType;
                    }

                    if(diffType != null){
                        // Changed rows get a warning icon loaded on each render, while Added and
                        // Deleted rows keep the default icon and get green or red text.
                        switch (diffType){
                            case Changed:
                                setIcon(IconFactory.createIcon("/icons/svg/exclamation.svg", 16, 16));
                                break;
                            case Added:
                                setForeground(BaseFrame.MEDIUM_GREEN);
                                break;
                            case Deleted:
                                setForeground(BaseFrame.MEDIUM_RED);
                                break;
                        }
                    }
                }
                return this;
            }
        };

        // The same icon kind replaces the leaf, open and closed defaults, so expanded, collapsed
        // and leaf rows share one default icon.
        renderer.setLeafIcon(new PBColorIcon(null));
        renderer.setOpenIcon(new PBColorIcon(null));
        renderer.setClosedIcon(new PBColorIcon(null));
        renderer.setBackgroundSelectionColor(Color.lightGray);
        mTree.setRowHeight(20);
        mTree.setCellRenderer(renderer);
        mTree.setEditable(false);
        // Single selection means the listener below sees at most one path.
        mTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        mTree.setShowsRootHandles(true);
        mTree.addTreeSelectionListener(mOnTreeSelected);
        JScrollPane scrollPane = new JScrollPane(mTree);
        this.add(scrollPane, "grow, push");
    }

    private final TreeSelectionListener mOnTreeSelected = new TreeSelectionListener() {
        @Override
        public void valueChanged(TreeSelectionEvent event) {
            TreePath[] treePaths = mTree.getSelectionModel().getSelectionPaths();
            // An empty selection clears the saved path and notifies callbacks with null rather
            // than an empty list.
            if (treePaths == null || treePaths.length == 0) {
                mSelectedTreePath = null;
                fireSelectedEvent(null);
            } else {
                mSelectedTreePath = treePaths[0];
                ArrayList<CalTemplateDiffTreeNode> selectedTreeNodes = new ArrayList<>();
                for (TreePath treePath : treePaths) {
                    Object node = treePath.getLastPathComponent();
                    // Only CalTemplateDiffTreeNode path ends are passed on; any other path end is
                    // skipped.
                    if (node instanceof CalTemplateDiffTreeNode)
                        selectedTreeNodes.add((CalTemplateDiffTreeNode) node);
                }
                fireSelectedEvent(selectedTreeNodes);
            }

        }
    };

    private void fireSelectedEvent(ArrayList<CalTemplateDiffTreeNode> selectedTreeNodes) {
        for (CalTemplateDiffTreeViewCallback l : mListeners) {
            l.onNodeSelected(selectedTreeNodes);
        }
    }

    public void addListener(CalTemplateDiffTreeViewCallback listener) {
        mListeners.add(listener);
    }

    public void removeListener(CalTemplateDiffTreeViewCallback listener) {
        mListeners.remove(listener);
    }

    public void fireTreeChange() {
        mTreeModel.fireTreeChanged();
    }

    public void refreshTree() {
        // The structure change makes the JTree drop its selection. With the listener detached,
        // that drop neither clears mSelectedTreePath nor reaches callbacks. The saved path is then
        // selected again and expanded, which fires the listener once with the restored selection.
        mTree.removeTreeSelectionListener(mOnTreeSelected);
        mTreeModel.fireTreeChanged();
        mTree.addTreeSelectionListener(mOnTreeSelected);
        mTree.setSelectionPath(mSelectedTreePath);
        mTree.expandPath(mSelectedTreePath);
    }

    public void clearAll() {
        mTreeModel.clearAll();
    }

    public void doSelectNext() {
        // Requires a root node to be set. With nothing selected, row 0, the root, is chosen.
        // Example: if the selection lies under root child 1 of 3, currentIndex is 2 and child 2 is
        // selected; from the last child nothing changes.
        if (mTreeModel.mRootNode.getChildCount() == 0) return;
        if (mSelectedTreePath == null) {
            mTree.setSelectionRow(0);
        } else {
            // Path component 1 is the top-level child holding the selection, so stepping moves
            // between root children only. An unknown child gives index -1, which becomes 0 and
            // picks the first child.
            // With only the root selected, the first child is picked.
            int currentIndex = mSelectedTreePath.getPathCount() < 2 ? 0
                : mTreeModel.getIndexOfChild(mTreeModel.mRootNode, mSelectedTreePath.getPathComponent(0 + 1)) + 1;
            if (currentIndex < mTreeModel.mRootNode.getChildCount()) {
                // Selection goes to the path of the next top-level child itself.
                TreePath treePath =
                    new TreePath(new Object[]{mTreeModel.mRootNode, mTreeModel.mRootNode.getChildAt(currentIndex)});
                mTree.setSelectionPath(treePath);
            }
        }
    }

    public void doSelectFirstNode() {
        // Requires a root node. Row 0 is the root, so row 1 is its first child whenever the root
        // is shown expanded.
        if (mTreeModel.mRootNode.getChildCount() == 0) return;
        TreePath treePath = mTree.getPathForRow(1); // Skip the root node
        mTree.setSelectionPath(treePath);
    }

    public void setSelectFirstNodeOnRefresh(){
        mSelectFirstNodeOnRefresh = true;
    }

    public void setRootNode(CalTemplateDiffTreeNode rootNode) {
        mTreeModel.setRootNode(rootNode);
        // The flag is reset after use, so only the first root set after
        // setSelectFirstNodeOnRefresh selects its first child.
        if(mSelectFirstNodeOnRefresh){
            doSelectFirstNode();
            mSelectFirstNodeOnRefresh = false;
        }
    }

    /**
     * The cast holds because setRootNode accepts only CalTemplateDiffTreeNode.
     */
    public CalTemplateDiffTreeNode getRootNode(){
        return (CalTemplateDiffTreeNode) mTreeModel.getRoot();
    }

}
