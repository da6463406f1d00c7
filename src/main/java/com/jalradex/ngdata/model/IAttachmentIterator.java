/*
 * An iterator over attachments that also allows lookup by index; as a Closeable it is closed after
 * use.
 */
package com.jalradex.ngdata.model;

import java.io.Closeable;
import java.util.Iterator;

public interface IAttachmentIterator extends Iterator<IAttachment>, Closeable
{
    IAttachment getResultByIndex(int index);
}
