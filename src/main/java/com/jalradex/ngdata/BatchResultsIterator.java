package com.jalradex.ngdata;

import com.jalradex.ngdata.model.IAnalysisResult;
import com.jalradex.ngdata.model.IResultProvider;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Yields results in batches of up to mBatchSize. It either walks a given set of ids in ascending
 * order, or walks all results, optionally limited to a time range, using the last id of each batch
 * as a cursor.
 */
public class BatchResultsIterator implements Iterator<List<? extends IAnalysisResult>> {
	
	private final int[] mIds;
	private final int mBatchSize;
	private int mTotalCount;
	private long mStartDate = -1;
	private long mEndDate = -1;
	private List<? extends IAnalysisResult> mResults;
	private int mIdx;
	private final IResultProvider mProvider;
	private final boolean mOnlyNotUploaded;
	
	public BatchResultsIterator(IResultProvider provider, int batchSize, long startDate, long endDate, boolean onlyNotUploaded) {
		// The chained constructor first loads the overall count, which is then replaced by the
		// time-slot count below.
		this(provider, null, batchSize, onlyNotUploaded);
		mStartDate = startDate;
		mEndDate = endDate;

		try {
			mTotalCount = (int) mProvider.getResultsByTimeSlotCount(mStartDate, mEndDate, onlyNotUploaded);
		} catch (Exception ex) {
			// A failed count surfaces as NoSuchElementException from the constructor.
			throw new NoSuchElementException();
		}
	}
	
	public BatchResultsIterator(IResultProvider provider, int[] ids, int batchSize, boolean onlyNotUploaded) {
		mProvider = provider;
		mBatchSize = batchSize;
		mIds = ids;
		mOnlyNotUploaded = onlyNotUploaded;
		if (mIds != null) {
			// Sorts the caller's array in place.
			Arrays.sort(mIds);
			mTotalCount = mIds.length;
		} else {
			try {
				// Determine total number of results
				if (mOnlyNotUploaded) {
					mTotalCount = (int) mProvider.getResultsCountNotSendToCloud();
				} else {
					mTotalCount = (int) mProvider.getResultCount();
				}
			} catch (Exception e) {
				// If an error occurred attempting to get the count of results then end the iterator
				throw new NoSuchElementException();
			}
		}
	}

	public int getTotalResultCount() {
		return mTotalCount;
	}
	
	@Override
	public boolean hasNext() {
		return mIdx < mTotalCount;
	}

	@Override
	public List<? extends IAnalysisResult> next() {
		// If there are no more results, end the iterators
		if (!hasNext()) {
			throw new NoSuchElementException();
		}
		
		if (mIds == null) {
			try {
				// If we haven't started iterating yet then start from the last result. Otherwise start from the end of the last batch
				int lastId = mResults != null ? mResults.get(mResults.size() - 1).getTestId() : mProvider.getLastResultId() + 1;
				// Get the next block of up to mBatchSize results, starting from lastId
				if(mStartDate > 0 && mEndDate > 0) {
					mResults = mProvider.getNResultsFromIdInRange(lastId, mBatchSize, mStartDate, mEndDate,mOnlyNotUploaded);
				} else {
					mResults = mProvider.getNResultsFromId(lastId, mBatchSize, mOnlyNotUploaded);
				}
			} catch (Exception e) {
				// If an error occurred attempting to get the next batch then end the iterator
				throw new NoSuchElementException();
			}
		} else {// if we specified a subset of ids to sync
			try {
				Integer[] batchIds;
				// Example: 10 ids, batch size 4, mIdx 8 copies indexes 8 to 9, a final batch of 2.
				if (mIdx + mBatchSize <= mIds.length) {
					batchIds = wrapPrimitives(Arrays.copyOfRange(mIds, mIdx, mIdx + mBatchSize));
				} else {
					batchIds = wrapPrimitives(Arrays.copyOfRange(mIds, mIdx, mIds.length));
				}

				mResults = mProvider.getResultsByIds(batchIds);
				// Step past every requested id, including ids that returned no result
				mIdx += batchIds.length - mResults.size();
			} catch (Exception e) {
				// If an error occurred attempting to get the next batch then end the iterator
				throw new NoSuchElementException();
			}
		}
		// increment to the next block of result
		mIdx += mResults.size();
		return mResults;
	}

	/**
	 * Despite the name, this sets the position counter compared with the total count, not a result
	 * id.
	 */
	public void setFrom(int id) {
		mIdx = id;
	}

	private Integer[] wrapPrimitives(int[] primitives) {
		if (primitives == null) {
			return null;
		}

		Integer[] copy = new Integer[primitives.length];
		for (int i = 0; i < primitives.length; ++i) {
			copy[i] = primitives[i];
		}
		return copy;
	}
}
