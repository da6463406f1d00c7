/*
 * Builds DefaultJalraDexTreeNode instances for the data tree by testing the runtime type of the
 * user object and deriving a display label, node type, leaf flag and, for spectra and attachments,
 * a secondary name. The single-argument form delegates with isXCal false and with index and time
 * both -1. Labels for cross-calibration results and for result descriptors need lookups through
 * the SqliteDbObjLoader singleton, so building them can query storage. A null user object, or one
 * of an unrecognized type, yields null instead of a node.
 */
package com.jalradex.utils;

import com.jalradex.components.DefaultJalraDexTreeNode;
import com.jalradex.ngdata.AcquisitionsToResults;
import com.jalradex.ngdata.AnalysisResult;
import com.jalradex.ngdata.Attachment;
import com.jalradex.ngdata.NGXAcquisition;
import com.jalradex.ngdata.Spectrum;
import com.jalradex.ngdata.model.IAnalysisResultDescriptor;
import com.jalradex.ngdata.model.IStandard;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class TreeNodeFactory {
    
    public static DefaultJalraDexTreeNode createTreeNode(Object userObject) {
        return createTreeNode(userObject, false, -1, -1);
    }
    /**
     * The instanceof checks run in order and the first match wins, so an object matching several
     * types gets the earlier branch. The meaning of index depends on the branch: a spectrum number
     * for spectra and attachments, and a test info field id for result descriptors.
     */
    public static DefaultJalraDexTreeNode createTreeNode(Object userObject, boolean isXCal, int index, long time) {
        DefaultJalraDexTreeNode retval = null;
        if (userObject != null) {
            //temporary variables to use to create the tree node...
            String displayName = "";
            String spectrumName = null;
            DefaultJalraDexTreeNode.NodeType nodeType = null;
            // Every node may have children except spectra and attachments, which are leaves.
            boolean allowsChildren = true;
            
            //check if it's a standard
            if (userObject instanceof IStandard) {
                displayName = ((IStandard)userObject).getName();
                nodeType = DefaultJalraDexTreeNode.NodeType.Standard;
                
            //check if it's an acquisition
            } else if (userObject instanceof NGXAcquisition) {
                Date theDate = new Date(((NGXAcquisition)userObject).getTime());
                displayName = DateUtils.DATE_TIME_FORMAT.format(theDate);
                nodeType = DefaultJalraDexTreeNode.NodeType.Acquisition;
                
            //check if it's a spectrum or attachment
            } else if (userObject instanceof Spectrum || userObject instanceof Attachment) {
                // index is the caller's position number: index 3 gives Spectrum 3, and the default
                // of -1 gives Spectrum -1.
                displayName = "Spectrum " + index;
                allowsChildren = false;
                
                if (userObject instanceof Spectrum) {
                    nodeType = DefaultJalraDexTreeNode.NodeType.Spectrum;
                    // The secondary name is the spectrum id for spectra, and for attachments the
                    // beam name and date joined by a comma.
                    spectrumName = String.valueOf(((Spectrum)userObject).getId());
                } else {
                    nodeType = DefaultJalraDexTreeNode.NodeType.Attachment;
                    spectrumName = ((Attachment)userObject).getBeamName() + ", " + ((Attachment)userObject).getDate();
                }
                
            //check if it's an analysis result
            } else if (userObject instanceof AnalysisResult) {
                AnalysisResult result = ((AnalysisResult)userObject);
                
                //if displaying xcal test, display if result has been fp processed
                if (isXCal) {
                    // Each call queries the loader for the result's processed state; test 7 gives
                    // Test #7 (FP Re-processed), or Test #7 followed by a space when not
                    // processed.
                    String fpProcessed = SqliteDbObjLoader.getInstance().getProcessedStateForResult(result) ? "(FP Re-processed)" : "";
                    displayName = String.format("Test #%d %s", result.getTestId(), fpProcessed);
                    
                //otherwise use the test id
                } else {
                    displayName = String.format("Test #%d", result.getTestId());
                }
                
                nodeType = DefaultJalraDexTreeNode.NodeType.Result;
                
            //check if it's an acquisition to results object
            } else if (userObject instanceof AcquisitionsToResults) {
                // The date comes from the time argument, not from the object, and is formatted as
                // month, day and year by a formatter built on each call.
                Date theDate = new Date(time);
                DateFormat format = new SimpleDateFormat("MMM dd, yyyy");
                displayName = String.format("Test #%d %s", ((AcquisitionsToResults)userObject).getResultId(), format.format(theDate));
                nodeType = DefaultJalraDexTreeNode.NodeType.AcqToRes;
                
            //check if it's an analysis result descriptor (an IAnalysisResultDescriptor)
            } else if (userObject instanceof IAnalysisResultDescriptor) {
                IAnalysisResultDescriptor resultDescriptor = (IAnalysisResultDescriptor)userObject;
                
                int testId = resultDescriptor.getTestId();
                
                String sampleId = null;
                if (index > -1) {
                    // index is the test info field id whose values supply the sample id; only the
                    // first value is used, and a null or empty list leaves the label without one.
                    final int sampleIdFieldId = index;
                    List<String> sampleIds = SqliteDbObjLoader.getInstance().getTestInfoValuesForResultAndFieldId(testId, sampleIdFieldId);
                    if (sampleIds != null && !sampleIds.isEmpty()) {
                        sampleId = sampleIds.get(0);
                    }
                }
                
                String dateString = DateUtils.DATE_TIME_FORMAT.format(new Date(resultDescriptor.getDate()));

                // Example: test 12 whose field values are [A1, A2] gives the formatted date, then
                // Test #12 A1.
                displayName = (sampleId == null) ? String.format("%s Test #%d", dateString, testId) : String.format("%s Test #%d %s", dateString, testId, sampleId);
                nodeType = DefaultJalraDexTreeNode.NodeType.ResultDescriptor;
                // The node is stored with index -1, since in this branch index held a field id
                // rather than a position.
                index = -1;
            }
            
            //if a type was set, create the tree node
            if (nodeType != null) {
                retval = new DefaultJalraDexTreeNode(userObject, allowsChildren, nodeType, displayName, spectrumName, index, time);
            }
        }
        return retval;
    }
}
