/*
 * One row per model, element and beam index that holds an integer priority. The three form a
 * unique combination, and rows are removed by cascade when their Model row is deleted. The parent
 * model is attached through setParentCollection and is not loaded automatically on read.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ElementBeamPriority.TABLE_NAME)
public class ElementBeamPriority extends TableHasCollection
{
    static final String TABLE_NAME = "ElementBeamPriority";
    static final String ID_COLUMN = "id";
    static final String MODEL_ID_COLUMN = "model_id";

    @DatabaseField(generatedId = true)
    private transient int id;

    /**
     * No foreignAutoRefresh here, so a loaded row's model holds little beyond its id until it is
     * refreshed.
     */
    @DatabaseField(foreign = true, uniqueCombo = true, columnDefinition = "INTEGER REFERENCES Model(id) ON DELETE CASCADE")
    private transient NGXModel model;

    @DatabaseField(uniqueCombo = true)
    int atomicElement;

    @DatabaseField(uniqueCombo = true)
    int beamIndex;

    @DatabaseField
    int priority;

    public int getId()
    {
        return id;
    }

    public NGXModel getModel()
    {
        return model;
    }

    public void setAtomicElement(int atomicElement)
    {
        this.atomicElement = atomicElement;
    }

    public int getAtomicElement()
    {
        return atomicElement;
    }

    public int getBeamIndex()
    {
        return beamIndex;
    }

    public int getPriority()
    {
        return priority;
    }

    public void setBeamIndex(int beamIndex)
    {
        this.beamIndex = beamIndex;
    }

    public void setPriority(int priority)
    {
        this.priority = priority;
    }

    @Override
    public void setParentCollection(Object parent)
    {
        // Parents of any other type are ignored and the model stays unchanged.
        if(parent instanceof NGXModel)
        {
            model = (NGXModel) parent;
        }
    }
}
