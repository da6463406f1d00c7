/*
 * Holds per-element settings of a DerivativeCalModel: whether the fit is forced through zero, and
 * which standards are disabled. Disabled standards are persisted only as an array of ids.
 * getDisabledStds resolves those ids lazily against the parent model's standards.
 * setParentCollection goes the other way: it turns an in-memory list back into ids by matching
 * name and type against the parent's standards, so it must run before the row is saved.
 */
package com.jalradex.ngdata;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.jalradex.ngdata.model.IStandard;

import java.util.ArrayList;
import java.util.Collection;

@DatabaseTable(tableName = DerivativeCalModelMetadata.TABLE_NAME)
public class DerivativeCalModelMetadata extends TableHasCollection
{
    static final String TABLE_NAME = "DerivativeCalModelMetadata";
    static final String MODELID_COLUMN = "derivativeCalModel_id";
    static final String ID_COLUMN = "id";

    @DatabaseField(generatedId = true)
    private transient int id;

    /**
     * Together with derivativeCalModel this forms the unique combination, so each model has at
     * most one row per element.
     */
    @DatabaseField(uniqueCombo = true)
    private int atomicElement;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, canBeNull = false, columnDefinition = "INTEGER REFERENCES DerivativeCalModel(id) ON DELETE CASCADE", uniqueCombo = true)
    private transient DerivativeCalModel derivativeCalModel;

    @DatabaseField
    private boolean forceThroughZero;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private int[] disabledStdIds;

    /**
     * Not transient, unlike the id fields. Null means the list is rebuilt from disabledStdIds on
     * the next read.
     */
    private Collection<NGXStandard> mDisabledStds;

    public int getId()
    {
        return id;
    }

    public boolean isForceThroughZero()
    {
        return forceThroughZero;
    }

    public void setForceThroughZero(boolean forceThroughZero)
    {
        this.forceThroughZero = forceThroughZero;
    }

    public int getAtomicElement()
    {
        return atomicElement;
    }

    public void setAtomicElement(int atomicElement)
    {
        this.atomicElement = atomicElement;
    }

    public void setDisabledStds(Collection<NGXStandard> disabledStds)
    {
        mDisabledStds = disabledStds;
    }


    public Collection<NGXStandard> getDisabledStds()
    {
        if(mDisabledStds == null)
        {
            // With no ids or no parent model the result is an empty list, and that empty list
            // stays cached.
            mDisabledStds = new ArrayList<NGXStandard>();
            if(disabledStdIds != null && derivativeCalModel != null)
            {
                // Output order follows the id array, and ids matching no standard are skipped.
                // Example: ids {7, 3} with standards 3, 5, 7 gives [standard 7, standard 3].
                for(int disabledStdId : disabledStdIds)
                {
                    for(IStandard standard : derivativeCalModel.getStandards())
                    {
                        if(standard.getId() == disabledStdId)
                        {
                            mDisabledStds.add((NGXStandard) standard);
                            break;
                        }
                    }
                }
            }
        }

        return mDisabledStds;
    }

    @Override
    public void setParentCollection(Object parent)
    {
        if(parent instanceof DerivativeCalModel)
        {
            DerivativeCalModel derivativeCalModel = (DerivativeCalModel) parent;
            this.derivativeCalModel = derivativeCalModel;

            // Ids are rewritten only when a list has been set or resolved. Otherwise the stored
            // disabledStdIds stay as loaded.
            if(mDisabledStds != null)
            {
                Collection<?extends IStandard> stdsFromModel = derivativeCalModel.getStandards();
                if(stdsFromModel != null)
                {
                    disabledStdIds = new int[mDisabledStds.size()];
                    int i=0;
                    for(NGXStandard disabledStd : mDisabledStds)
                    {
                        for(IStandard std : stdsFromModel)
                        {
                            // Matching uses the name, ignoring case, and the type rather than the
                            // id, so the stored ids come from the parent's own standards and not
                            // from the objects in the list.
                            if(disabledStd.getName().equalsIgnoreCase(std.getName()) && disabledStd.getType() == std.getType())
                            {
                                disabledStdIds[i++] = std.getId();
                                break;
                            }
                        }
                    }
                }
            }
        }
    }

}
