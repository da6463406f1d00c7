/*
 * Describes one stored analysis result through accessors: identity and timing, location, chemistry
 * and formula lists, up to three ranked grade matches each with its own score, a pass/fail outcome
 * with grade, score and threshold, attachments, beam metadata and transaction logs. setSentToCloud
 * is the only mutator, so a caller that uploads a result can check wasSentToCloud first and record
 * the upload afterwards. Averaged results are flagged by isAverageResult and expose the ids and
 * timestamps of the results they combine.
 */
package com.jalradex.ngdata.model;

import com.jalradex.ApplicationType;
import com.jalradex.AttachmentConstants;
import com.jalradex.PassFailResult;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

public interface IAnalysisResult {

    int getTestId();

    long getDate();

    ApplicationType getType();

    String getSerialNumber();

    int getCompletionStatus();

    /**
     * Latitude and longitude come back as strings here, while IFormattedTestResult returns them as
     * doubles.
     */
    String getLatitude();

    String getLongitude();

    List<IChemInfo> getChemistry();

    String getFirstGradeMatch();

    double getFirstGradeMatchScore();

    String getSecondGradeMatch();

    double getSecondGradeMatchScore();

    String getThirdGradeMatch();

    double getThirdGradeMatchScore();

    PassFailResult getPassFailResult();

    String getPassFailGrade();

    double getPassFailGradeMatchScore();

    double getPassFailThreshold();

    String getTypeCalStandard();

    String getGradeLibraryName();

    String getBase();

    Vector<ITestInfoField> getTestInfoFields();

    boolean isAverageResult();

    int[] getAveragedResultIds();

    long[] getAveragedResultTimestamps();

    String getUserName();

    String getUserEmail();

    String getPictureName();

    List<IFormula> getFormulas();

    boolean wasSentToCloud();

    /**
     * This is the one setter in this interface, so the cloud-sent state is the only property a
     * caller can change through it.
     */
    void setSentToCloud(boolean sentToCloud);

    long getDuration();

    List<IAttachment> getAttachments();

    List<IAttachment> getAttachmentsByType(AttachmentConstants.AttachmentType type);

    IAttachment getPicture();

    int getPictureCount();

    IAttachment getAvgSpectra();

    String getModelName();

    String getDimension();

    List<IBeamMetadata> getBeamsMetadata();

    double getNSigma();

    boolean isCalCheck();

    int getCalCheckId();

    long getCalCheckDate();

    int getOutlierCalcType();

    Collection<ITransactionLog> getTransactionLogs();

    boolean isRejectedResult();

    boolean isSpectraAvg();

    int getAnalysisFlags();

    Collection<IResultItem> getResultItems();
}
