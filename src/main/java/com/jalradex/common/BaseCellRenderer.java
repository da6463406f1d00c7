package com.jalradex.common;

public class BaseCellRenderer extends StringCellRenderer {

    private String mBaseStatus;
    private String mBase;

    public BaseCellRenderer() {
        super("-- Select A Base --");
    }

    /**
     * Pass nulls to drop the status text.
     */
    public void setBaseStatus(String base, String baseStatus) {
        mBase = base;
        mBaseStatus = baseStatus;
    }
    
    @Override
    protected String getValue(Object value) {

        //since the base status is only a string, we try to associate the status with a particular
        //base, realize that they could force another one
        if (mBase != null && mBaseStatus != null && mBase.equals(value)) {
            return mBase + "    " + mBaseStatus;
        }

        return super.getValue(value);

    }
}
