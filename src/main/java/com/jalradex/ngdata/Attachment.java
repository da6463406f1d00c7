/*
 * Describes one file attached to an analysis result, stored as a row of the Attachment table and
 * linked to its result through analysisResult_id. The public constructors chain down to the
 * three-argument one, each adding a subtype, an index or a beam name. The copy constructor copies
 * the descriptive fields but neither id, so a copy belongs to no result until setAnalysisResultId
 * is called.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalradex.AttachmentConstants.AttachmentSubtype;
import com.jalradex.AttachmentConstants.AttachmentType;
import com.jalradex.ngdata.model.IAttachment;

import java.io.Serializable;

@DatabaseTable(tableName = Attachment.TABLE_NAME)
public class Attachment implements Serializable, IAttachment {

    static final String TABLE_NAME = "Attachment";
    static final String ANALYSIS_RESULT_ID_COLUMN = "analysisResult_id";
    static final String ID_COLUMN = "id";
    static final String TYPE_COLUMN = "type";
    static final String DATE_COLUMN = "date";
    static final String FILENAME_COLUMN = "filename";

    /**
     * The column definition declares a foreign key to Results(testId) with ON DELETE CASCADE, so
     * when the table is created from it and the database enforces foreign keys, deleting a result
     * row removes its attachment rows.
     */
    @DatabaseField(columnDefinition = "INTEGER REFERENCES Results(testId) ON DELETE CASCADE")
    private int analysisResult_id;

    /**
     * ORMLite generates this on insert. Because it is transient, a deserialized copy has id 0
     * while the other fields survive serialization.
     */
    @DatabaseField(generatedId = true)
    private transient int id;


    @DatabaseField(index = true)
    private long date;

    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    private AttachmentType type;

    @DatabaseField(dataType = DataType.ENUM_INTEGER)
    private AttachmentSubtype subtype;

    @DatabaseField
    private String beamName;

    /**
     * Boxed, so an attachment without an index stores null rather than 0.
     */
    @DatabaseField
    private Integer index;

    @DatabaseField
    private String filename;


    /**
     * Package-private no-argument constructor through which ORMLite builds objects when reading
     * rows.
     */
    Attachment(){
    }


    public Attachment(long date, AttachmentType type, String filename){
        this.date = date;
        this.type = type;
        this.filename = filename;
	}

    public Attachment(IAttachment copy){
        this.date = copy.getDate();
        this.type = copy.getType();
        this.subtype = copy.getSubtype();
        this.filename = copy.getFilename();
        this.beamName = copy.getBeamName();
        this.index = copy.getIndex();
	}

    public Attachment(long date, AttachmentType type, AttachmentSubtype subtype, String filename) {
        this(date, type, filename);
        this.subtype = subtype;
    }

    public Attachment(long date, AttachmentType type, String filename, Integer index){
        this(date, type, filename);
        this.index = index;
    }

    public Attachment(long date, AttachmentType type, AttachmentSubtype subtype, String filename, Integer index) {
        this(date, type, subtype, filename);
        this.index = index;
    }


    public Attachment(long date, AttachmentType type, String filename, String beamName) {
        this(date,type,filename);
        this.beamName = beamName;
    }

    public Attachment(long date, AttachmentType type, AttachmentSubtype subtype, String filename, Integer index, String beamName) {
        this(date, type, subtype, filename, index);
        this.beamName = beamName;
    }

    public void setAnalysisResultId(int analysisResultId) {
        this.analysisResult_id = analysisResultId;
    }

    @Override
    public long getDate(){
		return date;
	}

	/**
	 * Returns the owning result's id, not this attachment's own generated id.
	 */
	@Override
	public int getTestId() {
		return analysisResult_id;
	}

    public void setDate(long date){
        this.date = date;
    }

	@Override
	public AttachmentType getType(){
		return type;
	}

    public void setType(AttachmentType type) {
        this.type = type;
    }

	@Override
	public AttachmentSubtype getSubtype(){
		return subtype;
	}

    public void setSubtype(AttachmentSubtype subtype) {
        this.subtype = subtype;
    }

    public void setBeamName(String beamName) {
        this.beamName = beamName;
    }

	@Override
	public String getBeamName() {
		return beamName;
	}

    public void setIndex(Integer index) {
        this.index = index;
    }

	@Override
	public Integer getIndex() {
		return index;
	}

	@Override
	public String getFilename() {
		return filename;
	}
}
