package com.jalradex.uimodel;

import java.util.Objects;

/**
 * A named entry with a status text. Items are equal when their names are equal, so a name-only
 * item finds its entry in a list or combo model.
 */
public class ItemWithStatus {
    private String mName;
    private String mStatus;

    public ItemWithStatus(String name) {
        this(name, "");
    }

    public ItemWithStatus(String name, String status) {
        mName = name;
        mStatus = status;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getStatus() {
        return mStatus;
    }

    public void setStatus(String status) {
        mStatus = status;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ItemWithStatus && Objects.equals(mName, ((ItemWithStatus) o).mName);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(mName);
    }

    @Override
    public String toString() {
        return mName;
    }
}
