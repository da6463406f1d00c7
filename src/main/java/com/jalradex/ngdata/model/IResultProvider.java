/*
 * Declares the data-access contract for stored analysis results and the records around them:
 * attachments, calibration formulas, cloud-upload flags, test info fields, standards and
 * configuration requests. Results can be read as counts, as id-based lists or through iterators.
 * Every method declares Exception, so callers must handle failures from the underlying store. The
 * DbState enum and its listener let an implementation report the database's lifecycle and
 * schema-update progress to observers.
 */
package com.jalradex.ngdata.model;

import com.jalradex.ApplicationType;
import com.jalradex.AttachmentConstants;

import java.util.List;
import java.util.Vector;

import javax.annotation.Nonnull;

public interface IResultProvider
{
	/**
	 * Lifecycle states of the result database, with two separate schema-update phases and a
	 * failure state for a schema update.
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
	
	/**
	 * Callback for DbState transitions; a progress value is passed with each state, and the
	 * interface fixes no range for it.
	 */
	interface OnDbStateChangedListener
	{
		void onDbStateChanged(DbState state, int progress);
	}
	
	long getResultCount() throws Exception;
	
	/**
	 * Counts results timestamped between the two bounds; onlyNotUploaded leaves out results
	 * already sent to the cloud.
	 */
	long getResultsByTimeSlotCount(long beginTimestamp, long endTimestamp, boolean onlyNotUploaded) throws Exception;
	
    /**
     * Returned iterators are Closeable, so close each one when done, for example with
     * try-with-resources, to release what it holds.
     */
    IResultsIterator getResultsIterator(boolean inflate, boolean ascending) throws Exception;
    
    /**
     * Iterates results dated between start and end, in ascending id order; inflate also loads
     * each result's child data.
     */
    IResultsIterator getResultsIterator(boolean inflate, long  start,  long end) throws Exception;

    IResultsIterator getResultsIterator(boolean inflate, ApplicationType appType, String testInfoValue) throws Exception;
    
    /**
     * Same time window as getResultsByTimeSlotCount, limited to one application type; ascending
     * sets the id order.
     */
    IResultsIterator getResultsIterator(boolean inflate, ApplicationType appType, long startTime, long endTime, boolean ascending) throws Exception;
    
    /**
     * Descriptor iterators mirror the result iterators above but yield IAnalysisResultDescriptor
     * items instead of full results, and take no inflate flag.
     */
    IResultsDescriptorIterator getResultsDescriptorIterator(boolean ascending) throws Exception;
    
    IResultsDescriptorIterator getResultsDescriptorIterator(ApplicationType type, String testInfoValue) throws Exception;
    
    IResultsDescriptorIterator getResultsDescriptorIterator(ApplicationType type, long startTime, long endTime, boolean ascending) throws Exception;
	
	IAnalysisResult getResult(int resultId) throws Exception;
	
	/**
	 * Because the returned list type is a wildcard, callers cannot add results to it.
	 */
	List<? extends IAnalysisResult> getResultsByIds(Integer[] resultIdArr) throws Exception;

	List<? extends IAnalysisResult> getNResultsFromId(Integer startingId, int count, boolean onlyNotUploaded) throws Exception;

	List<? extends IAnalysisResult> getNResultsFromIdInRange(Integer startingId, int count, long startTime, long endTime, boolean onlyNotUploaded) throws Exception;

	IAttachmentIterator getAttachmentsIterator(ApplicationType appType, long startTime, long endTime, AttachmentConstants.AttachmentType attType, boolean ascending) throws Exception;

	List<? extends IAttachment> getAttachments(Integer[] resultIds) throws Exception;
	
	long getAttachmentsCount(@Nonnull String fileName) throws Exception;
	
	int getLastResultId() throws Exception;

	/**
	 * The Nonnull annotation requires a non-null id list; the same holds for the other Nonnull
	 * parameters in this interface.
	 */
	void deleteBulk(@Nonnull List<Integer> resultIds) throws Exception;

	void deleteResultsInDateRange(ApplicationType type, long startTime, long endTime) throws Exception;

	void deleteAll() throws Exception;

	void setLastResultIdToZero() throws Exception;


	String getSelectedFormulaGroup(ApplicationType type) throws Exception;

	List<? extends IFormula> getFormulasPerMode(ApplicationType applicationType, boolean selected) throws Exception;

	List<? extends IFormula> getFormulasPerModeAndModel(ApplicationType applicationType, String modelName, boolean selected) throws Exception;
	
	List<? extends IFormula> getSelectedFormulas(ApplicationType applicationType, String selectedFormulaGroup, String modelName) throws Exception;
	
	/**
	 * Cloud-upload bookkeeping: these methods mark results as sent one at a time, by id array or
	 * all at once, and count sent or unsent results.
	 */
	void setSentToCloud(int resultId) throws Exception;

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

	/**
	 * The filter must be non-null; the interface does not define how it is matched.
	 */
	List<? extends IStandard> getStandardBatchList(@Nonnull String filter, ApplicationType appType) throws Exception;
	
	
	void resetSequenceToLatestTestId() throws Exception;

	void deleteTestInfoFields() throws Exception;

	void createTestInfoFields(Vector<ITestInfoField> infoFieldModels) throws Exception;

	

	/**
	 * Configuration requests are looked up by name and are saved and deleted as whole objects.
	 */
	IConfigurationRequest getConfigurationRequestByName(String name) throws Exception;

	List<? extends IConfigurationRequest> getAllConfigurationRequests() throws Exception;

	void saveConfigurationRequest(IConfigurationRequest configurationRequest) throws Exception;

	void deleteConfigurationRequest(IConfigurationRequest configurationRequest) throws Exception;

	void deleteAllConfigurationRequests() throws Exception;
}
