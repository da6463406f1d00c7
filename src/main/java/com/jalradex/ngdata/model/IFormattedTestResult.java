/*
 * A display-ready view of an analysis result: test identity, serial number, location, grade
 * matches as a list, pass/fail fields already turned into strings, photo paths, beam metadata,
 * user details and lists of scalar result items.
 */
package com.jalradex.ngdata.model;

import com.jalradex.ApplicationType;

import java.util.List;
import java.util.Map;

public interface IFormattedTestResult {

    ApplicationType getType();

    /**
     * The test id is a long here, while IAnalysisResult.getTestId returns an int.
     */
    long getTestId();

    long getTestTimestamp();

    String getSerialNumber();

    Map<String, String> getTestInfo();

    List<ITestInfoField> getTestInfoFields();

    double getLatitude();

    double getLongitude();

    List<IGradeMatch> getGradeMatches();

    boolean isAverageResult();

    boolean isCalCheck();

    /**
     * A boxed Boolean, so plating can come back as null, unlike the primitive flags beside it.
     */
    Boolean isPlated();

    List<String> getResultPhotoPaths();

    String getBase();

    String getModelName();

    String getPassFailResult();

    String getPassFailGrade();

    String getPassFailScore();

    String getPassFailThreshold();

    List<IBeamMetadata> getBeamMetadata();
    
    String getUserName();

    String getUserEmail();
    
    int getAnalysisFlags();

    String getLibraryName();

    // scalar info
    List<IResultItem> getSWIRMatches();
    List<IResultItem> getVNIRMatches();
    List<IResultItem> getScalars();
    List<IResultItem> getEcalDetails();

}
