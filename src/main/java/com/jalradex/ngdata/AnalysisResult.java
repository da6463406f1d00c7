/*
 * Holds one analysis test result as an ORMLite row of the Results table, plus related data in
 * plain collections that this class does not map to columns: chemistry, test info values, beam
 * metadata, attachments, formulas, transaction logs and result items. Setters that take
 * interface-typed lists copy each element into the package's concrete classes. The matching
 * getters return a fresh interface-typed list over the same stored elements, or null when the
 * collection was never set; getResultItems returns an empty list instead. Picture and
 * averaged-spectra lookups scan the attachment list in order and return the first match. Some
 * flags are derived rather than set directly: isAvg from the averaged-result arrays, and the
 * outlier options from outlierCalcType.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalradex.ApplicationType;
import com.jalradex.AttachmentConstants;
import com.jalradex.AttachmentConstants.AttachmentSubtype;
import com.jalradex.AttachmentConstants.AttachmentType;
import com.jalradex.PassFailResult;
import com.jalradex.ngdata.model.IAnalysisResult;
import com.jalradex.ngdata.model.IAttachment;
import com.jalradex.ngdata.model.IBeamMetadata;
import com.jalradex.ngdata.model.IChemInfo;
import com.jalradex.ngdata.model.IFormula;
import com.jalradex.ngdata.model.IResultItem;
import com.jalradex.ngdata.model.ITestInfoField;
import com.jalradex.ngdata.model.ITransactionLog;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Vector;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

@DatabaseTable(tableName = AnalysisResult.TABLE_NAME)
public class AnalysisResult
        implements IAnalysisResult, Serializable {

    /**
     * These names must stay equal to the field names they refer to, because the fields below set
     * no columnName and ORMLite names each column after its field; renaming a field renames its
     * column.
     */
    static final String TABLE_NAME = "Results";
    static final String DATE = "date";
    static final String ID_COLUMN = "testId";
    static final String PICTURE_NAME_COLUMN = "pictureName";
    static final String TYPE_COLUMN = "type";
    static final String SENT_TO_CLOUD = "sentToCloud";
    static final String COMPLETION_STATUS_COLUMN = "completionStatus";
    static final String FIRST_GRADE_MATCH_COLUMN = "firstGradeMatch";
    static final String FIRST_GRADE_MATCH_SCORE_COLUMN = "firstGradeMatchScore";
    static final String SECOND_GRADE_MATCH_COLUMN = "secondGradeMatch";
    static final String SECOND_GRADE_MATCH_SCORE_COLUMN = "secondGradeMatchScore";
    static final String THIRD_GRADE_MATCH_COLUMN = "thirdGradeMatch";
    static final String THIRD_GRADE_MATCH_SCORE_COLUMN = "thirdGradeMatchScore";
    static final String MODEL_NAME_COLUMN = "modelName";
    static final String GRADE_LIBRARY_COLUMN = "gradeLibraryName";
    static final String N_SIGMA_COLUMN = "nSigma";
    static final String PASS_FAIL_RESULT_COLUMN = "passFailResult";
    static final String IS_AVG_COLUMN = "isAvg";
    static final String IS_CAL_CHECK_COLUMN = "isCalCheck";
    static final String OUTLIER_CALC_TYPE_COLUMN = "outlierCalcType";
    static final String FLAGS_COLUMN = "analysisFlags";

    // Values stored in outlierCalcType
    static final int OUTLIER_CALC_DISABLED = 0;
    /**
     * setIncludeInOutlierCalc only ever writes EXCLUDE or INCLUDE, so the DISABLED value of 0
     * lasts only until the first such call; before that it comes from the field default or the
     * stored row.
     */
    static final int OUTLIER_CALC_EXCLUDE = 1;
    static final int OUTLIER_CALC_INCLUDE = 2;

    /**
     * ORMLite assigns testId on insert; allowGeneratedIdInsert also lets a row be inserted with a
     * nonzero preset id, such as one set through setTestId.
     */
    @DatabaseField(generatedId = true, allowGeneratedIdInsert = true)
    private int testId;
    /**
     * Holds an ApplicationType ordinal, so reordering that enum changes how stored rows read back;
     * setType writes 0 for null.
     */
    @DatabaseField
    private int type;
    @DatabaseField
    private int completionStatus;

    /**
     * index = true makes ORMLite create an index on this column when it creates the table.
     */
    @DatabaseField(index = true)
    private long date;

    @DatabaseField
    private String serialNumber;



    @DatabaseField
    private String passFailGrade;
    /**
     * ENUM_INTEGER stores the enum's ordinal, so reordering the PassFailResult constants changes
     * how existing rows read back.
     */
    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    private PassFailResult passFailResult;
    @DatabaseField
    private double passFailThreshold;
    @DatabaseField
    private double passFailGradeMatchScore;

    @DatabaseField
    private String typeCalStandard;
    @DatabaseField
    private String latitude;
    @DatabaseField
    private String longitude;

    @DatabaseField
    private String  firstGradeMatch;
    @DatabaseField
    private double firstGradeMatchScore;
    @DatabaseField
    private String secondGradeMatch;
    @DatabaseField
    private double secondGradeMatchScore;
    @DatabaseField
    private String thirdGradeMatch;
    @DatabaseField
    private double thirdGradeMatchScore;

    @DatabaseField
    private String gradeLibraryName;

    @DatabaseField
    private String base;
    @DatabaseField
    private String modelName;

    @DatabaseField
	private double nSigma;

    @DatabaseField
    private boolean isAvg;

    @DatabaseField
    private boolean isCalCheck;

    @DatabaseField
    private int outlierCalcType;

    @DatabaseField
    private String userName;

    @DatabaseField
    private String userEmail;

    @DatabaseField
    private boolean sentToCloud;

    @DatabaseField
    private long duration;

    @DatabaseField
    private String dimension;

    /**
     * readOnly means ORMLite reads this column in queries but never writes it on insert or update,
     * and there is no setter, so the value only comes from a query that supplies it; the column
     * definition defaults it to 0.
     */
    @DatabaseField(readOnly=true, columnDefinition = "INTEGER DEFAULT 0")
    private int pictureCount;

	@DatabaseField
	private boolean isSpectraAvg;

    @DatabaseField
    private int analysisFlags;

    /**
     * Not mapped by this class; setChemistry replaces it with ChemInfo objects built from the
     * caller's list.
     */
    Collection<ChemInfo> chemistry;

    Collection<TestInfoValue> testInfoValues;

    /**
     * Cache of what getTestInfoValues returns, built lazily from testInfoValues and cleared by
     * setTestInfoValues, so it never outlives the collection it came from.
     */
    private Collection<TestInfoValue> mModifiableTestInfoValues;

    //used to hold inside and not get stored into the database.
    private Vector<ITestInfoField> mTestInfoFields;

    // Contains many BeamMetadata objects
    Collection<BeamMetadata> beamsMetadata;

    // Contains many Attachment objects
    Collection<Attachment> attachments;

    // Contains many Formula objects
    Collection<Formula> formulas;

    /**
     * Kept as a pair: setAveragedResultIdsAndTimeStamps assigns both and derives isAvg from their
     * lengths.
     */
    int[] averagedResultIds;
    long[] averagedResultTimestamps;

    /**
     * Set together through setCalCheckInfo; neither is a column.
     */
    int calCheckId;
    long calCheckDate;

    Collection<TransactionLog> transactionLogs;

    boolean isRejectedResult;

	// This data isn't persisted
	Collection<IResultItem> resultItems;

    public AnalysisResult() {
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public void setPassFailResult(PassFailResult passFailResult) {
        this.passFailResult = passFailResult;
    }

    public void setPassFailGrade(String passFailGrade) {
        this.passFailGrade = passFailGrade;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public void setCompletionStatus(int completionStatus) {
        this.completionStatus = completionStatus;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public void setFirstGradeMatch(String firstGradeMatch) {
        this.firstGradeMatch = firstGradeMatch;
    }

    public void setFirstGradeMatchScore(double firstGradeMatchScore) {
        this.firstGradeMatchScore = firstGradeMatchScore;
    }

    public void setPassFailGradeMatchScore(double passFailGradeMatchScore) {
        this.passFailGradeMatchScore = passFailGradeMatchScore;
    }

    public void setPassFailThreshold(double passFailThreshold) {
        this.passFailThreshold = passFailThreshold;
    }

    public void setType(ApplicationType appType) { this.type = ((appType != null) ? appType.ordinal() : 0); }

    public void setSecondGradeMatch(String secondGradeMatch) {
        this.secondGradeMatch = secondGradeMatch;
    }

    public void setSecondGradeMatchScore(double secondGradeMatchScore) {
        this.secondGradeMatchScore = secondGradeMatchScore;
    }

    public void setThirdGradeMatch(String thirdGradeMatch) {
        this.thirdGradeMatch = thirdGradeMatch;
    }

    public void setThirdGradeMatchScore(double thirdGradeMatchScore) {
        this.thirdGradeMatchScore = thirdGradeMatchScore;
    }

    public void setTypeCalStandard(String typeCalStandard) {
        this.typeCalStandard = typeCalStandard;
    }

    @Override
    public String getLatitude() {
        return latitude;
    }

    @Override
    public String getLongitude() {
        return longitude;
    }

    @Override
    public double getFirstGradeMatchScore() {
        return firstGradeMatchScore;
    }

    @Override
    public double getPassFailGradeMatchScore() {
        return passFailGradeMatchScore;
    }

    @Override
    public double getPassFailThreshold() {
        return passFailThreshold;
    }

    @Override
    public double getSecondGradeMatchScore() {
        return secondGradeMatchScore;
    }

    @Override
    public double getThirdGradeMatchScore() {
        return thirdGradeMatchScore;
    }

    @Override
    public int getCompletionStatus() {
        return completionStatus;
    }

    @Override
    public ApplicationType getType() {
        // Throws ArrayIndexOutOfBoundsException if the stored number is outside the enum's range;
        // a result whose type was set to null reads back as values()[0].
        return ApplicationType.values()[type];
    }

    @Override
    public PassFailResult getPassFailResult() {
        return passFailResult;
    }

    @Override
    public long getDate() {
        return date;
    }

    @Override
    public int getTestId() {
        return testId;
    }

    @Override
    public String getFirstGradeMatch() {
        return firstGradeMatch;
    }

    @Override
    public String getPassFailGrade() {
        return passFailGrade;
    }

    @Override
    public String getSecondGradeMatch() {
        return secondGradeMatch;
    }

    @Override
    public String getSerialNumber() {
        return serialNumber;
    }

    @Override
    public String getThirdGradeMatch() {
        return thirdGradeMatch;
    }

    @Override
    public String getTypeCalStandard() {
        return typeCalStandard;
    }

    /**
     * Replaces the collection rather than adding to it; the list must be non-null because its size
     * is read first, and each element is wrapped in a new ChemInfo built from it.
     */
    public void setChemistry(List<IChemInfo> chemInfoList) {
        chemistry = new ArrayList<ChemInfo>(chemInfoList.size());
        for (IChemInfo ci : chemInfoList) {
            ChemInfo chemInfo = new ChemInfo(ci);
            chemistry.add(chemInfo);
        }
    }

    @Override
    public List<IChemInfo> getChemistry() {
        // Returns a new list on each call, so adding to or removing from it leaves this result
        // unchanged, though the elements are the stored ChemInfo objects themselves; null when
        // chemistry was never set.
        List<IChemInfo> chemInfos = null;
        if (chemistry != null) {
            chemInfos = new ArrayList<IChemInfo>(chemistry);
        }
        return chemInfos;
    }

    public void setGradeLibraryName(String gradeLibraryName) {
        this.gradeLibraryName = gradeLibraryName;
    }

    @Override
    public String getGradeLibraryName() {
        return gradeLibraryName;
    }

    public void setBase(String base) {
        this.base = base;
    }

    @Override
    public String getBase() {
        return base;
    }

    void setTestInfoValues(Collection<TestInfoValue> testInfoValues) {
        this.testInfoValues = testInfoValues;
        //invalidate any modifiable version
        mModifiableTestInfoValues = null;
    }

    /**
     * Builds the modifiable collection through StorageUtils on the first call and returns that
     * same instance afterwards; returns null while testInfoValues is null.
     */
    Collection<TestInfoValue> getTestInfoValues() {
        if ( mModifiableTestInfoValues == null && testInfoValues != null ) {
            mModifiableTestInfoValues = StorageUtils.getModifiableCollection(testInfoValues);
        }

        return mModifiableTestInfoValues;
    }

    public void setTestInfoFields(Vector<ITestInfoField> testInfoFields) {
        mTestInfoFields = testInfoFields;
    }

    @Override
    public Vector<ITestInfoField> getTestInfoFields() {
        return mTestInfoFields;
    }

    @Override
    public boolean isAverageResult() {
        return isAvg;
    }

    /**
     * isAvg becomes true only when both arrays are non-null, non-empty and equal in length: ids
     * {5, 7} with timestamps {100, 200} gives 2 == 2 and 2 > 0, so true; ids {5} with null
     * timestamps gives 1 against 0, so false; two nulls give 0 == 0 but fail numIds > 0. The
     * arrays are kept by reference.
     */
    public void setAveragedResultIdsAndTimeStamps(int[] averagedResultIds, long[] averagedResultTimestamps) {
        this.averagedResultIds = averagedResultIds;
        this.averagedResultTimestamps = averagedResultTimestamps;

        final int numIds = this.averagedResultIds != null ? this.averagedResultIds.length : 0;
        final int numTimestamps = this.averagedResultTimestamps != null ? this.averagedResultTimestamps.length : 0;
        this.isAvg =  numIds == numTimestamps && numIds > 0;
    }

    @Override
    public int[] getAveragedResultIds() {
        return averagedResultIds;
    }

    @Override
    public long[] getAveragedResultTimestamps() {
        return averagedResultTimestamps;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    @Override
    public String getUserEmail() {
        return userEmail;
    }

    @Override
    public String getModelName() {
        return modelName;
    }

    public void setModelName(String value) {
        this.modelName = value;
    }

    @Override
    public List<IFormula> getFormulas() {
        List<IFormula> iFormulas = null;
        if (formulas != null) {
            iFormulas = new ArrayList<IFormula>(formulas);
        }
        return iFormulas;
    }

    @Override
    public boolean wasSentToCloud() {return sentToCloud;}

    /**
     * Same contract as setChemistry: the list must be non-null, and each element is wrapped in a
     * new Formula.
     */
    public void setFormulas(List<IFormula> formulaList) {
        formulas = new ArrayList<Formula>(formulaList.size());
        for (IFormula iFormula : formulaList) {
            Formula formula = new Formula(iFormula);
            formulas.add(formula);
        }
    }

    @Override
    public void setSentToCloud(boolean sentToCloud) {this.sentToCloud = sentToCloud;}

    public void setDuration(long value) {
        duration = value;
    }

    @Override
    public long getDuration() {
        return duration;
    }

    void setTestId(int newTestId) { testId = newTestId;}

    /**
     * A null list leaves an empty collection rather than null, so getAttachments then returns an
     * empty list. The copies built here carry neither an owning-result id nor a row id, because
     * the Attachment copy constructor takes neither.
     */
    public void setAttachments(List<IAttachment> attachmentList) {
        attachments = new ArrayList<Attachment>();
        if (attachmentList != null) {
            for (IAttachment iAttachment : attachmentList) {
                Attachment attachment = new Attachment(iAttachment);
                attachments.add(attachment);
            }
        }
    }

    @Override
	public List<IAttachment> getAttachments() {
        List<IAttachment> attachmentList = null;
        if (attachments != null) {
            attachmentList = new ArrayList<IAttachment>(attachments);
        }
        return attachmentList;
    }

    /**
     * Never returns null. Types are compared by identity, so a null type matches only attachments
     * whose type is null.
     */
    @Override
	public List<IAttachment> getAttachmentsByType(AttachmentConstants.AttachmentType type) {
        List<IAttachment> attachmentsList = new ArrayList<IAttachment>();
        if (attachments != null) {
            for (IAttachment attachment : attachments) {
                if (attachment.getType() == type) {
                    attachmentsList.add(attachment);
                }
            }
        }
        return attachmentsList;
    }

    /**
     * Stores a new Attachment built from the argument, not the argument itself; to remove it
     * later, pass the instance obtained from getAttachments to removeAttachment.
     */
    public void addAttachment(IAttachment attachment) {
        if (attachments == null) {
            attachments = new ArrayList<Attachment>();
        }
        attachments.add(new Attachment(attachment));
    }

    @Override
    public int getPictureCount() {
        return pictureCount;
    }

    /**
     * Takes the first Picture attachment in list order whose subtype is PictureSample or
     * PictureFullView; other picture subtypes are skipped, and null means none matched.
     */
    @Override
    public IAttachment getPicture() {
        IAttachment userPictureAttachment = null;

        for (IAttachment attachment : getAttachmentsByType(AttachmentConstants.AttachmentType.Picture)) {
            AttachmentSubtype subtype = attachment.getSubtype();
            if (subtype == AttachmentSubtype.PictureSample || subtype == AttachmentSubtype.PictureFullView) {
                userPictureAttachment = attachment;
                break;
            }
        }

        return userPictureAttachment;
    }

    /**
     * Gives the same result as getPictureName; both resolve through getPicture.
     */
    @Nullable
    public String getTestInfoPictureName() {
        final IAttachment userPictureAttachment = getPicture();

        return userPictureAttachment != null ? userPictureAttachment.getFilename() : null;
    }

    @Override
    public String getPictureName() {
        IAttachment picture = getPicture();
        return picture == null ? null : picture.getFilename();
    }

    /**
     * Requires both the SpectraAvg subtype and the Spectra type. The first such attachment wins,
     * and null is returned when attachments is null or nothing matches.
     */
    @Override
    public IAttachment getAvgSpectra() {
        IAttachment avgSpectra = null;
        if (attachments != null) {
            for (IAttachment attachment : attachments) {
                if (attachment.getSubtype() == AttachmentSubtype.SpectraAvg && attachment.getType() == AttachmentType.Spectra) {
                    avgSpectra = attachment;
                    break;
                }
            }
        }
        return avgSpectra;
    }

    /**
     * Attachment does not override equals, so remove matches by identity. Only a stored object,
     * such as one taken from getAttachments, is removed; the object originally passed to
     * addAttachment or setAttachments matches nothing.
     */
    public void removeAttachment(IAttachment attachment) {
        if (attachments != null && attachment != null) {
            attachments.remove(attachment);
        }
    }

    public void setDimension(String dimension) {
        this.dimension = dimension;
    }

    @Override
    public String getDimension() {
        return dimension;
    }

    /**
     * Works like setAttachments: null input leaves an empty list, and each entry is copied into a
     * new BeamMetadata.
     */
    public void setBeamsMetadata(List<IBeamMetadata> beamsMetadataList) {
        this.beamsMetadata = new ArrayList<BeamMetadata>();
        if (beamsMetadataList != null) {
            for (IBeamMetadata iBeamMetadata : beamsMetadataList) {
                this.beamsMetadata.add(new BeamMetadata(iBeamMetadata));
            }
        }
    }

    @Override
    public List<IBeamMetadata> getBeamsMetadata() {
        List<IBeamMetadata> beamsMetadataList = null;
        if (beamsMetadata != null) {
            beamsMetadataList = new ArrayList<IBeamMetadata>(beamsMetadata);
        }
        return beamsMetadataList;
    }

    public void addBeamMetadata(IBeamMetadata beamMetadata) {
        if (beamsMetadata == null) {
            beamsMetadata = new ArrayList<BeamMetadata>();
        }
        beamsMetadata.add(new BeamMetadata(beamMetadata));
    }

    public void setNSigma(double nSigma) {
        this.nSigma = nSigma;
    }

    @Override
    public double getNSigma() {
        return nSigma;
    }

    @Override
    public boolean isCalCheck() {
        return isCalCheck;
    }

    public void setIsCalCheck(boolean isCalCheck) {
        this.isCalCheck = isCalCheck;
    }

    @Override
    public int getOutlierCalcType() {
        return outlierCalcType;
    }

    /**
     * True only for OUTLIER_CALC_INCLUDE; EXCLUDE and DISABLED both give false.
     */
    public boolean includeInOutlierCalc() {
        return this.outlierCalcType == OUTLIER_CALC_INCLUDE;
    }

    /**
     * Never writes OUTLIER_CALC_DISABLED, so after any call isOutlierCalcEnabled returns true,
     * whether enabled is true or false.
     */
    public void setIncludeInOutlierCalc(boolean enabled) {
        this.outlierCalcType = enabled ? OUTLIER_CALC_INCLUDE : OUTLIER_CALC_EXCLUDE;
    }

    /**
     * Any positive value counts: EXCLUDE (1) and INCLUDE (2) both return true, and only 0 or a
     * negative value returns false.
     */
    public boolean isOutlierCalcEnabled() {
        return this.outlierCalcType > OUTLIER_CALC_DISABLED;
    }

    public void setCalCheckInfo(int calCheckId, long calCheckDate) {
        this.calCheckId = calCheckId;
        this.calCheckDate = calCheckDate;
    }

    @Override
    public int getCalCheckId() {
        return calCheckId;
    }

    @Override
    public long getCalCheckDate() {
        return calCheckDate;
    }

    /**
     * Keeps the given object itself rather than a copy, unlike addAttachment and addBeamMetadata;
     * a null log is added as a null element.
     */
    public void addTransactionLog( TransactionLog log )
    {
        if ( transactionLogs == null ) {
            transactionLogs = new ArrayList<TransactionLog>();
        }
        transactionLogs.add(log);
    }

    /**
     * Copies into a new list typed as ITransactionLog; null when no log was ever added.
     */
    @Override
    public Collection<ITransactionLog> getTransactionLogs()
    {
        Collection<ITransactionLog> transactionLogs = null;
        if ( this.transactionLogs != null ) {
            transactionLogs = new ArrayList<ITransactionLog>(this.transactionLogs);
        }
        return transactionLogs;
    }

    public void setRejectedResult( boolean isRejected ) {
        this.isRejectedResult = isRejected;
    }

    @Override
    public boolean isRejectedResult() {
        return isRejectedResult;
    }

	@Override
	public boolean isSpectraAvg() {
		return isSpectraAvg;
	}

	public void setSpectraAvg(boolean spectraAvg) {
		isSpectraAvg = spectraAvg;
	}

    @Override
    public int getAnalysisFlags() {
        return analysisFlags;
    }

    public void setAnalysisFlags(int flags) {
        analysisFlags = flags;
    }

    public void addResultItem(IResultItem resultItem) {
        if (resultItems == null) {
            resultItems = new ArrayList<>();
        }
        resultItems.add(resultItem);
    }

    /**
     * Result items are kept only in memory. Unlike the other collection getters this never returns
     * null: it returns a fresh copy, or an empty list when nothing was added.
     */
    @Override
    @Nonnull
    public Collection<IResultItem> getResultItems() {
        if (resultItems != null) {
            return new ArrayList<>(resultItems);
        }
        return new ArrayList<>();
    }

}
