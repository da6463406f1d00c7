/*
 * Tree node that pairs a user object with a NodeType tag and an optional label; the
 * single-argument constructor builds a Root node whose user object and label are both the given
 * name.
 */
package com.jalradex.components;

import javax.annotation.Nonnull;
import javax.swing.tree.DefaultMutableTreeNode;

public class CalTemplateDiffTreeNode extends DefaultMutableTreeNode{

  public static enum NodeType{
    Root,
    Field,
    Model,
    Standard,
    Assay,
    Location,
    Curve,
    Region,
    BeamSettings,
    XcalOffsetElements,
    ElementBeamPriority,
    InverseMatrixSetups,
    InverseMatrixParams
  }

  private final String mDisplayName;
  private final NodeType mNodeType;

  public CalTemplateDiffTreeNode(String rootName) {
    this(rootName, true, NodeType.Root, rootName);
  }

  public CalTemplateDiffTreeNode(Object userObject, boolean allowsChildren, @Nonnull NodeType nodeType, String displayName) {
    super(userObject, allowsChildren);
    mNodeType = nodeType;
    mDisplayName = displayName;
  }

  @Override
  public String toString() {
    // A null display name falls back to the default node text, which comes from the user object.
    if(mDisplayName == null)
      return super.toString();
    else
      return mDisplayName;
  }

  public NodeType getType(){
    return mNodeType;
  }

}
