/*
 * Iterates analysis result descriptors with access by index; close it after use.
 */
package com.jalradex.ngdata.model;

import java.io.Closeable;
import java.util.Iterator;

public interface IResultsDescriptorIterator extends Iterator<IAnalysisResultDescriptor>, Closeable
{
	IAnalysisResultDescriptor getResultByIndex(int index);
}
