package com.jalradex.export.template;

import java.util.HashSet;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Templates are kept in a HashSet, so duplicates are judged by Template's equals and hashCode. The
 * version is stored alongside and never checked here.
 */
public class TemplatesSet{


    private int mVersion;
    private Set<Template> mTemplates;

    public TemplatesSet() {
        mTemplates = new HashSet<>();
    }

    public TemplatesSet(int version) {
        mVersion = version;
        mTemplates = new HashSet<>();
    }

    /**
     * The given set is kept as is, not copied. getTemplates also returns this live set, so changes
     * through any reference are shared.
     */
    public TemplatesSet(int version, @Nonnull HashSet<Template> templates) {
        mVersion = version;
        mTemplates = templates;
    }

    public int getVersion() {
        return mVersion;
    }

    public void setVersion(int version) {
        mVersion = version;
    }

    public Set<Template> getTemplates() {
        return mTemplates;
    }

    void setTemplates(@Nonnull Set<Template> templates) {
        this.mTemplates = templates;
    }

    boolean add(@Nonnull Template template) {
        return mTemplates.add(template);
    }

    /**
     * Removes only the first template with a matching name. Removing inside the loop is fine
     * because the method returns straight away, before the iterator moves on.
     */
    boolean removeByName(String name) {
        for(final Template template : mTemplates) {
            if(template.getName().equals(name)) {
                mTemplates.remove(template);
                return true;
            }
        }
        return false;
    }

    /**
     * There is no direct editing, the old one gets removed and new one gets added
     * @param oldName
     * @param newTemplate
     * @return true if succeed, false if <ol>
     *      <li/> old and new names are not equal and the new template is already in the set
     *      <li/> the new template cannot be added to the set after the old one was removed
     * </ol>
     */
    boolean editTemplate(@Nonnull String oldName, @Nonnull Template newTemplate) {
        // The contains check is skipped when the name is unchanged, since the old entry is then
        // removed by name before the new one is added.
        if(!oldName.equals(newTemplate.getName()) && mTemplates.contains(newTemplate)) return false; //already exists then
        removeByName(oldName); //remove
        return add(newTemplate);
    }

    public boolean isEmpty() {
        return mTemplates.isEmpty();
    }

    public int getSize() {
        return mTemplates.size();
    }
}
