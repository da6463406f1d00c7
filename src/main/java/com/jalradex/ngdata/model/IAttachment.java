/*
 * A read-only record of a file attached to a test, identified by test id, type, subtype, beam name
 * and index.
 */
package com.jalradex.ngdata.model;

import com.jalradex.AttachmentConstants;

public interface IAttachment
{
    long getDate();

    int getTestId();

    AttachmentConstants.AttachmentType getType();

    AttachmentConstants.AttachmentSubtype getSubtype();

    String getBeamName();

    /**
     * The index is a boxed Integer, so an implementation can return null.
     */
    Integer getIndex();

    String getFilename();
}
