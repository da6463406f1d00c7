package com.jalradex.ngdata.model;

import com.jalradex.ApplicationType;
import com.jalradex.AttachmentConstants;

import java.util.List;
import java.util.Vector;

import javax.annotation.Nonnull;

/**
 * Read and write access to stored results, attachments, formulas, standards, test info fields and
 * configuration requests; every method may throw, so callers must handle failure.
 */
public interface IResultProvider
{
	/**
	 * Lifecycle states of the backing database, as reported to OnDbStateChangedListener.
	 */
	enum DbState
	{
		Closed,
		PendingOpen,
		UpdatingCalSchema,
		UpdatingUserSchema,
		SchemaUpdateFailed,
		Opened
	}
	
	interface OnDbStateChangedListener
	{
		/**
		 * Receives the new state together with a progress value for it.
		 */
		void onDbStateChanged(DbState state, int progress);
	}
	
	long getResultCount() throws Exception;
	
	/**
	 * Counts results timestamped between the two bounds; the flag decides whether chem history
	 * duplicates count too.
	 */
	long getResultsByTimeSlotCount(long beginTimestamp, long endTimestamp, boolean includeChemHistoryDuplicates) throws Exception;
	
    IResultsIterator getResultsIterator(boolean reverse, boolean updateChange) throws Exception;
    
    /**
     * Iterates results whose ids lie between startId and endId; reverse flips the order.
     */
    IResultsIterator getResultsIterator(boolean reverse, long  startId,  long endId) throws Exception;

    IResultsIterator getResultsIterator(boolean reverse, ApplicationType appType, String sorter) throws Exception;
    
    /**
     * Same time window and duplicate flag as getResultsByTimeSlotCount, limited to one application
     * type.
     */
    IResultsIterator getResultsIterator(boolean reverse, ApplicationType appType, long startTime, long endTime, boolean includeChemHistoryDuplicates) throws Exception;
    
    IResultsDescriptorIterator getResultsDescriptorIterator(boolean reverse) throws Exception;
    
    IResultsDescriptorIterator getResultsDescriptorIterator(ApplicationType type, String sortBy) throws Exception;
    
    IResultsDescriptorIterator getResultsDescriptorIterator(ApplicationType type, long startTime, long endTime, boolean includeChemHistoryDuplicates) throws Exception;
	
	IAnalysisResult getResult(int resultId) throws Exception;
	
	/**
	 * Ids are passed as a boxed array; the list holds the matching results.
	 */
	List<? extends IAnalysisResult> getResultsByIds(Integer[] resultIdArr) throws Exception;

	List<? extends IAnalysisResult> getNResultsFromId(Integer startingId, int count, boolean reverse) throws Exception;

	List<? extends IAnalysisResult> getNResultsFromIdInRange(Integer startingId, int count, long startTime, long endTime, boolean descending) throws Exception;

	IAttachmentIterator getAttachmentsIterator(ApplicationType appType, long startTime, long endTime, AttachmentConstants.AttachmentType attType, boolean reverse) throws Exception;

	List<? extends IAttachment> getAttachments(Integer[] resultIds) throws Exception;
	
	long getAttachmentsCount(@Nonnull String query) throws Exception;
	
	int getLastResultId() throws Exception;

	/**
	 * The id list must not be null, per the annotation.
	 */
	void deleteBulk(@Nonnull List<Integer> resultIds) throws Exception;

	void deleteResultsInDateRange(ApplicationType type, long startTime, long endTime) throws Exception;

	void deleteAll() throws Exception;

	void setLastResultIdToZero() throws Exception;


	String getSelectedFormulaGroup(ApplicationType type) throws Exception;

	List<? extends IFormula> getFormulasPerMode(ApplicationType applicationType, boolean isEnabled) throws Exception;

	List<? extends IFormula> getFormulasPerModeAndModel(ApplicationType applicationType, String formulaFilter, boolean isEnabled) throws Exception;
	
	List<? extends IFormula> getSelectedFormulas(ApplicationType applicationType, String selectedFormulaGroup, String applicationFilter) throws Exception;
	
	void setSentToCloud(int resultId) throws Exception;

	/**
	 * The id array must not be null, per the annotation.
	 */
	void setSentToCloudResults(@Nonnull Integer[] resultIds) throws Exception;

	void setSentToCloudForAll() throws Exception;

	long getCountResultsSentToCloud() throws Exception;
	
	long getCountResultsSentToCloudByIds(@Nonnull Integer[] resultIds) throws Exception;

	long getCountResultsSentToCloudInDateRange(long dateFrom, long dateTo) throws Exception;
	
	List<? extends IAnalysisResult> getResultsNotSentToCloud() throws Exception;

	long getResultsCountNotSendToCloud() throws Exception;
	
	Vector<? extends ITestInfoField> getTestInfoFields() throws Exception;

	int getLastTestInfoFieldId() throws Exception;

	IStandard getStandardByName(String name, ApplicationType appType) throws Exception;

    IStandard getStandardById(int id) throws Exception;

	List<? extends IStandard> getStandardBatchList(@Nonnull String filter, ApplicationType appType) throws Exception;
	
	
	void resetSequenceToLatestTestId() throws Exception;

	void deleteTestInfoFields() throws Exception;

	void createTestInfoFields(Vector<ITestInfoField> infoFieldModels) throws Exception;

	

	IConfigurationRequest getConfigurationRequestByName(String name) throws Exception;

	List<? extends IConfigurationRequest> getAllConfigurationRequests() throws Exception;

	void saveConfigurationRequest(IConfigurationRequest configurationRequest) throws Exception;

	void deleteConfigurationRequest(IConfigurationRequest configurationRequest) throws Exception;

	void deleteAllConfigurationRequests() throws Exception;
}
