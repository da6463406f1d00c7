/*
 * Wraps an iterator over analysis results and fills each returned result with related rows read in
 * step from up to seven optional side iterators, plus a formula lookup built from a list. Each
 * side stream is read through a one-row lookahead field. A helper takes rows while their test id
 * matches the current result and holds the first row that does not match for the next call. So a
 * result only gets the rows that sit at the head of each stream when that result is reached. Side
 * iterators passed as null are skipped in next() and close(). The object observes the result DAO
 * from construction until close() and passes its change callbacks to an optional listener.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.Dao;
import com.jalradex.StringUtils;
import com.jalradex.ngdata.model.IResultItem;
import com.jalradex.ngdata.model.IResultsIterator;
import com.jalradex.ngdata.model.ITestInfoField;
import com.jalradex.utils.EncryptUtils;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ResultsIterator implements IResultsIterator, Dao.DaoObserver {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResultsIterator.class.getSimpleName());

    /**
     * Must be non-null, since the constructor registers this object on it and close() unregisters
     * it.
     */
    private final Dao<AnalysisResult, Integer> mAnalysisResultDao;
    /**
     * Primary stream whose order drives how far every side stream is consumed, because each helper
     * matches against the current result's test id.
     */
    private final CloseableIterator<AnalysisResult> mResultIterator;

    /**
     * Template handed to StorageUtils.populateTestInfoFields, only for results that have at least
     * one test info value.
     */
    private final Vector<ITestInfoField> mTemplateTestInfoFields;
    private final CloseableIterator<TestInfoValue> mTestInfoIterator;
    /**
     * Lookahead row read from the stream but not yet matched; null means the next helper call must
     * pull a fresh row. The other mNext* fields follow the same rule for their streams.
     */
    private TestInfoValue mNextTestInfoValue;

    private final CloseableIterator<ChemInfo> mChemInfoIterator;
    private ChemInfo mNextChemInfo;

    /**
     * Filled once in the constructor; formula links name formulas by id, and getFormulas resolves
     * them here.
     */
    private final Map<Integer, Formula> mFormulasById = new HashMap<>();

    private final CloseableIterator<FormulaToResults> mFormulaToResultsIterator;
    private FormulaToResults mNextFormulaToResults;

    private final CloseableIterator<Attachment> mAttachmentsIterator;
    private Attachment mNextAttachment;

    private final CloseableIterator<BeamMetadata> mBeamMetadataIterator;
    private BeamMetadata mNextBeamMetadata;

    private final CloseableIterator<ResultLinks> mResultLinksIterator;
    private final CloseableIterator<ResultItem> mResultItemsIterator;
    private ResultItem mNextResultItem;

    private ResultLinks mNextResultLink;

    /**
     * Ids to flag as rejected; while null, next() and getResultByIndex leave the rejected flag as
     * loaded.
     */
    private Collection<Integer> mOutlierIds;

    private ChangeListener mListener;
    /**
     * When non-null, next() decrypts the user email, user name, latitude and longitude of each
     * result with this key.
     */
    private byte[] mEncryptionKey;

    /**
     * Without side streams, a formula list or a key, next() returns results with nothing attached
     * except the outlier flag, once outlier ids are set.
     */
    ResultsIterator(Dao<AnalysisResult, Integer> resultDao, CloseableIterator<AnalysisResult> resultIterator) {
        this(resultDao, resultIterator, null, null, null, null, null, null, null,null,null,null);
    }

    ResultsIterator(Dao<AnalysisResult, Integer> resultDao, CloseableIterator<AnalysisResult> resultIterator,
                    Vector<ITestInfoField> testInfoTemplateFields,
                    CloseableIterator<TestInfoValue> testInfoIterator,
                    CloseableIterator<ChemInfo> chemInfoIterator,
                    List<Formula> allFormulas,
                    CloseableIterator<FormulaToResults> formulaIterator,
                    CloseableIterator<Attachment> attachmentsIterator,
                    CloseableIterator<BeamMetadata> beamMetadataIterator,
                    CloseableIterator<ResultLinks> resultLinksIterator,
                    CloseableIterator<ResultItem> resultItemsIterator, byte[] encryptionKey) {
        mAnalysisResultDao = resultDao;
        mResultIterator = resultIterator;

        mTemplateTestInfoFields = testInfoTemplateFields;
        mTestInfoIterator = testInfoIterator;

        mChemInfoIterator = chemInfoIterator;

        mFormulaToResultsIterator = formulaIterator;

        mAttachmentsIterator = attachmentsIterator;

        mBeamMetadataIterator = beamMetadataIterator;

        mResultLinksIterator = resultLinksIterator;

        mResultItemsIterator = resultItemsIterator;
        mEncryptionKey = encryptionKey;

        // A null list leaves the lookup empty; if two formulas share an id, the later one in the
        // list is kept.
        if(allFormulas != null) {
            for (Formula f : allFormulas)
                mFormulasById.put(f.getId(), f);
        }

        mAnalysisResultDao.registerObserver(this);
    }

    @Override
    public void close() throws IOException {
        // Undoes the constructor's registration so the DAO stops calling onChange on a closed
        // iterator.
        mAnalysisResultDao.unregisterObserver(this);

        mResultIterator.close();

        // The other iterators handed in may each be null.
        for (CloseableIterator<?> iterator : Arrays.asList(mTestInfoIterator, mChemInfoIterator, mFormulaToResultsIterator,
                mAttachmentsIterator, mBeamMetadataIterator, mResultLinksIterator, mResultItemsIterator)) {
            if (iterator != null) {
                iterator.close();
            }
        }
    }

    @Override
    public boolean hasNext() {
        // Depends only on the primary stream; side streams may still hold unmatched rows when this
        // returns false.
        return mResultIterator.hasNext();
    }

    /**
     * Collects the run of chem info rows for testId, starting with any held lookahead. Example:
     * stream test ids 5,5,7 with testId 5 returns two rows and keeps the 7 row held; a following
     * call with testId 6 returns an empty list and the 7 row stays held. Called only when the chem
     * info iterator is non-null.
     */
    @SuppressWarnings("ConstantConditions")
    private List<ChemInfo> getChemInfo(int testId) {
        List<ChemInfo> chemInfoList = new ArrayList<>();

        while (true) {
            if (mNextChemInfo == null && mChemInfoIterator.hasNext()) {
                mNextChemInfo = mChemInfoIterator.next();
            }

            if (mNextChemInfo != null && mNextChemInfo.getTestId() == testId) {
                chemInfoList.add(mNextChemInfo);

                // Marks the row as consumed so the next pass pulls a fresh one; without this the
                // same row would be added again and again.
                mNextChemInfo = null;
            }
            else {
                // Reached when the stream is exhausted or the head row belongs to another test;
                // that row stays in mNextChemInfo.
                break;
            }
        }

        return chemInfoList;
    }

    /**
     * Same lookahead walk over formula link rows, matched on the link's result id and turned into
     * Formula objects through mFormulasById.
     */
    @SuppressWarnings("ConstantConditions")
    private List<Formula> getFormulas(int testId) {
        List<Formula> formulaList = new ArrayList<>();

        while (true) {
            if (mNextFormulaToResults == null && mFormulaToResultsIterator.hasNext()) {
                mNextFormulaToResults = mFormulaToResultsIterator.next();
            }

            if (mNextFormulaToResults != null && mNextFormulaToResults.getResultId() == testId) {
                Formula formula = mFormulasById.get(mNextFormulaToResults.getFormulaId());
                if (formula != null) {
                    formulaList.add(formula);
                }
                else {
                    // A link to an unknown formula is logged and still consumed, so it does not
                    // stop later links from being read.
                    LOGGER.warn("unable to find formula with id: {}", mNextFormulaToResults.getFormulaId());
                }

                mNextFormulaToResults = null;
            }
            else {
                break;
            }
        }

        return formulaList;
    }

    /**
     * Same lookahead walk as getChemInfo, over attachment rows.
     */
    @SuppressWarnings("ConstantConditions")
    private List<Attachment> getAttachments(int testId) {
        List<Attachment> attachmentList = new ArrayList<>();

        while (true) {
            if (mNextAttachment == null && mAttachmentsIterator.hasNext()) {
                mNextAttachment = mAttachmentsIterator.next();
            }

            if (mNextAttachment != null && mNextAttachment.getTestId() == testId) {
                attachmentList.add(mNextAttachment);

                mNextAttachment = null;
            }
            else {
                break;
            }
        }

        return attachmentList;
    }

    /**
     * Same lookahead walk as getChemInfo, over beam metadata rows.
     */
    @SuppressWarnings("ConstantConditions")
    private List<BeamMetadata> getBeamMetadata(int testId) {
        List<BeamMetadata> beamMetadataList = new ArrayList<>();

        while (true) {
            if (mNextBeamMetadata == null && mBeamMetadataIterator.hasNext()) {
                mNextBeamMetadata = mBeamMetadataIterator.next();
            }

            if (mNextBeamMetadata != null && mNextBeamMetadata.getTestId() == testId) {
                beamMetadataList.add(mNextBeamMetadata);

                mNextBeamMetadata = null;
            }
            else {
                break;
            }
        }

        return beamMetadataList;
    }

    /**
     * Same lookahead walk as getChemInfo, over result item rows.
     */
    @SuppressWarnings("ConstantConditions")
    private List<IResultItem> getResultItems(int testId) {
        List<IResultItem> resultItemList = new ArrayList<>();

        while (true) {
            if (mNextResultItem == null && mResultItemsIterator.hasNext()) {
                mNextResultItem = mResultItemsIterator.next();
            }

            if (mNextResultItem != null && mNextResultItem.getTestId() == testId) {
                resultItemList.add(mNextResultItem);

                mNextResultItem = null;
            }
            else {
                break;
            }
        }

        return resultItemList;
    }

    /**
     * Walks the link rows whose result id equals the result's test id and writes them onto the
     * result. Type 1 rows build parallel id and timestamp lists, so index i of both arrays
     * describes the same link. Type 2 rows set the cal check id and date, and a later type 2 row
     * overwrites an earlier one.
     */
    @SuppressWarnings("ConstantConditions")
    private void populateLinkedFields(AnalysisResult result) {
        List<Integer> averagedResultIdsList = new ArrayList<>();
        List<Long> averagedResultTimestampsList = new ArrayList<>();

        while (true) {
            if (mNextResultLink == null && mResultLinksIterator.hasNext()) {
                mNextResultLink = mResultLinksIterator.next();
            }

            if (mNextResultLink != null && mNextResultLink.getResultId() == result.getTestId()) {
                // Link types other than 1 and 2 match no case but are still consumed below.
                switch (mNextResultLink.getLinkType()) {
                    case 1: // averaged result reference
                        averagedResultIdsList.add(mNextResultLink.getLinkedResultId());
                        averagedResultTimestampsList.add(mNextResultLink.getResultDate());
                        break;
                    case 2: // cal check reference
                        result.calCheckId = mNextResultLink.getLinkedResultId();
                        result.calCheckDate = mNextResultLink.getResultDate();
                        break;
                }

                mNextResultLink = null;
            }
            else {
                break;
            }
        }

        // The averaged arrays are assigned only when a type 1 link exists; otherwise the result
        // keeps the values it already had.
        if (!averagedResultIdsList.isEmpty()) {
            result.averagedResultIds = averagedResultIdsList.stream().mapToInt(x -> x).toArray();
            result.averagedResultTimestamps = averagedResultTimestampsList.stream().mapToLong(x -> x).toArray();
        }
    }

    /**
     * Same lookahead walk as getChemInfo, over test info value rows.
     */
    @SuppressWarnings("ConstantConditions")
    private List<TestInfoValue> getTestInfoValues(int testId) {
        List<TestInfoValue> testInfoValueList = new ArrayList<>();

        while (true) {
            if (mNextTestInfoValue == null && mTestInfoIterator.hasNext()) {
                mNextTestInfoValue = mTestInfoIterator.next();
            }

            if (mNextTestInfoValue != null && mNextTestInfoValue.getTestId() == testId) {
                testInfoValueList.add(mNextTestInfoValue);

                mNextTestInfoValue = null;
            }
            else {
                break;
            }
        }

        return testInfoValueList;
    }

    @Override
    public AnalysisResult next() {
        // Each side helper below keys on this result's test id, so every call advances the side
        // streams only as far as this result.
        AnalysisResult result = mResultIterator.next();
        if (mChemInfoIterator != null) {
            result.chemistry = getChemInfo(result.getTestId());
        }

        if (mFormulaToResultsIterator != null) {
            result.formulas = getFormulas(result.getTestId());
        }

        if (mAttachmentsIterator != null) {
            result.attachments = getAttachments(result.getTestId());
        }

        if (mBeamMetadataIterator != null) {
            result.beamsMetadata = getBeamMetadata(result.getTestId());
        }

        if (mResultLinksIterator != null) {
            populateLinkedFields(result);
        }

        if (mResultItemsIterator != null) {
            result.resultItems = getResultItems(result.getTestId());
        }

        if (mTestInfoIterator != null) {
            List<TestInfoValue> testInfoValueList = getTestInfoValues(result.getTestId());
            // With no values for this test, the result's test info values and fields are left
            // untouched.
            if (!testInfoValueList.isEmpty()) {
                result.setTestInfoValues(testInfoValueList);

                StorageUtils.populateTestInfoFields(mTemplateTestInfoFields, result);
            }
        }

        // Recomputed on each call, so a replaced outlier collection takes effect for later
        // results.
        if (mOutlierIds != null) {
            result.setRejectedResult(mOutlierIds.contains(result.getTestId()));
        }

        // Each field is decrypted only when it is non-empty according to
        // StringUtils.isEmptyString; empty values are passed through unchanged.
        if (mEncryptionKey != null) {
            if(!StringUtils.isEmptyString(result.getUserEmail())){
                result.setUserEmail(EncryptUtils.decrypt(mEncryptionKey, result.getUserEmail()));
            }
            if(!StringUtils.isEmptyString(result.getUserName())){
                result.setUserName(EncryptUtils.decrypt(mEncryptionKey, result.getUserName()));
            }
            if(!StringUtils.isEmptyString(result.getLatitude())){
                result.setLatitude(EncryptUtils.decrypt(mEncryptionKey, result.getLatitude()));
            }
            if(!StringUtils.isEmptyString(result.getLongitude())) {
                result.setLongitude(EncryptUtils.decrypt(mEncryptionKey, result.getLongitude()));
            }
        }

        return result;
    }

    @Override
    public void setChangeListener(ChangeListener listener) {
        mListener = listener;
    }

    /**
     * Reads the row at an absolute position of the primary stream. On SQLException it logs and
     * returns null. Unlike next(), it attaches no side data and decrypts nothing; it only applies
     * the outlier flag.
     */
    @Override
    public AnalysisResult getResultByIndex(int index) {
        AnalysisResult result = null;
        try {
            result = mResultIterator.moveAbsolute(index);
        } catch (SQLException e) {
            LOGGER.error("unable to load test result : {}", e.getMessage());
        }

        if (mOutlierIds != null && result != null) {
            result.setRejectedResult(mOutlierIds.contains(result.getTestId()));
        }

        return result;
    }

    @Override
    public void setOutlierIds(Collection<Integer> outliers) {
        mOutlierIds = outliers;
    }

    /**
     * DAO observer callback; it is dropped when no listener has been set.
     */
    @Override
    public void onChange() {
        if (mListener != null) {
            mListener.onResultsChanged();
        }
    }
}
