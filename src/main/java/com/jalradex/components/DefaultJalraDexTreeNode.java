/*
 * A Swing tree node that carries fixed metadata beside its user object: node kind, label, spectrum
 * name, beam index, time, raster acquisition id, an average flag and a flag for showing spectra
 * colour when expanded. The shorter constructors each chain to the full one, filling in defaults.
 * toString returns the label when there is one, so anything that renders nodes through toString
 * shows that label.
 */
package com.jalradex.components;

import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class DefaultJalraDexTreeNode extends DefaultMutableTreeNode {
    public enum NodeType {Standard, Result, Acquisition, AcqToRes, ResultDescriptor, Attachment, Spectrum, Root, Fingerprint}

    private final String mDisplayName;
    private final int mBeamIndex;
    private final long mTime;
    private final String mSpectrumName;
    private final NodeType mNodeType;
    private final int mRasterAcqId;
    private final boolean mIsAvg;

    private final boolean mDisplaySpectraColorIfExpanded;

    public DefaultJalraDexTreeNode(String rootName) {
        // A root uses its name as both user object and label, allows children, has no spectrum,
        // and sets beam index and time to -1.
        this(rootName, true, NodeType.Root, rootName, null, -1, -1);
    }

    public DefaultJalraDexTreeNode(Object userObject, boolean allowsChildren,
                                 @Nonnull NodeType nodeType,
                                 String displayName,
                                 String spectrumName,
                                 int beamIndex,
                                 long time) {
        // Defaults: raster acquisition id 0 and not an average.
        this(userObject, allowsChildren, nodeType, displayName, spectrumName, beamIndex, time, 0, false);
    }

    public DefaultJalraDexTreeNode(Object userObject, boolean allowsChildren,
                                 @Nonnull NodeType nodeType,
                                 String displayName,
                                 String spectrumName,
                                 int beamIndex,
                                 long time,
                                 int rasterAcqId,
                                 boolean isAvg) {
        // Defaults the expanded spectra-colour flag to true.
        this(userObject, allowsChildren, nodeType, displayName, spectrumName, beamIndex, time, rasterAcqId, isAvg, true);
    }

    public DefaultJalraDexTreeNode(Object userObject, boolean allowsChildren,
                                 @Nonnull NodeType nodeType,
                                 String displayName,
                                 String spectrumName,
                                 int beamIndex,
                                 long time,
                                 int rasterAcqId,
                                 boolean isAvg,
                                 boolean displaySpectraColorIfExpanded) {
        super(userObject, allowsChildren);
        mNodeType = nodeType;
        mDisplayName = displayName;
        mSpectrumName = spectrumName;
        mBeamIndex = beamIndex;
        mTime = time;
        mRasterAcqId = rasterAcqId;
        mIsAvg = isAvg;
        mDisplaySpectraColorIfExpanded = displaySpectraColorIfExpanded;
    }

    public int getBeamIndex() {
        return mBeamIndex;
    }

    public long getTime() {
        return mTime;
    }

    public String getSpectrumName() {
        // Returns an empty string in place of null, so callers never receive null.
        if (mSpectrumName == null) {
            return "";
        }
        return mSpectrumName;
    }

    /**
     * Average nodes never count as holding a spectrum, even when they carry a spectrum name.
     */
    public boolean containsSpectrum() {
        return !mIsAvg && mSpectrumName != null;
    }

    @Override
    public String toString() {
        if (mDisplayName == null) {
            // Falls back to the inherited text, which comes from the user object.
            return super.toString();
        } else {
            return mDisplayName;
        }
    }

    public NodeType getType() {
        return mNodeType;
    }

    public int getRasterAcqId() {
        return mRasterAcqId;
    }

    public boolean isAvg() {
        return mIsAvg;
    }

    /**
     * children is the inherited list, which stays null until a child is added, hence the check.
     * The reorder happens in place, and no tree model is notified here.
     */
    public void sortChildNodes(Comparator<? super TreeNode> sorter) {
        if (children != null) {
            children.sort(sorter);
        }
    }

    public boolean displaySpectraColorIfExpanded() {
        return mDisplaySpectraColorIfExpanded;
    }
}
