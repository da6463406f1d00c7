/*
 * Wraps an ORMLite CloseableIterator over Attachment rows and passes close, hasNext and next
 * straight through, so the caller must close it to release the database cursor. getResultByIndex
 * jumps to an absolute row instead of stepping.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.dao.CloseableIterator;
import com.jalradex.ngdata.model.IAttachmentIterator;

import java.io.IOException;
import java.sql.SQLException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AttachmentIterator implements IAttachmentIterator {
	private static final Logger LOGGER = LoggerFactory.getLogger(AttachmentIterator.class.getSimpleName());
	private CloseableIterator<Attachment> mIterator;

	AttachmentIterator(CloseableIterator<Attachment> iterator) {
		mIterator = iterator;
	}

	@Override
	public void close() throws IOException {
		mIterator.close();
	}

	@Override
	public boolean hasNext() {
		return mIterator.hasNext();
	}

	@Override
	public Attachment next() {
		return mIterator.next();
	}

	/**
	 * Moves the cursor to the given absolute position; if the database raises SQLException the
	 * error is logged and null is returned.
	 */
	@Override
	public Attachment getResultByIndex(int index) {
		Attachment result = null;
		try {
			result = mIterator.moveAbsolute(index);
		} catch (SQLException e) {
			LOGGER.error("unable to load attachment result : " + e.getMessage());
		}
		return result;
	}

}
