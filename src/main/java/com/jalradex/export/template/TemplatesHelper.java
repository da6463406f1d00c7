/*
 * Applies add, edit, delete and upgrade operations to the template set supplied by a
 * TemplatesAction, and asks that action to save the whole set after each change.
 */
package com.jalradex.export.template;

import javax.annotation.Nonnull;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TemplatesHelper {
    private static final Logger LOGGER = LoggerFactory.getLogger(TemplatesHelper.class.getSimpleName());

    private TemplatesAction mAction;

    public TemplatesHelper(TemplatesAction templatesAction) {
        mAction = templatesAction;
    }

    /**
     * Saves only when the set reports that it accepted the template; a rejected add returns false
     * and writes nothing.
     */
    public boolean addTemplate(Template template) {
        TemplatesSet templatesSet = mAction.getTemplatesSet();
        if (templatesSet.add(template)) {
            mAction.saveTemplatesToFile(templatesSet);
            return true;
        }
        return false;
    }

    public boolean editTemplate(@Nonnull String oldName, @Nonnull Template newTemplate) {
        TemplatesSet templatesSet = mAction.getTemplatesSet();
        if (templatesSet.editTemplate(oldName, newTemplate)) {
            mAction.saveTemplatesToFile(templatesSet);
            return true;
        }
        return false;
    }

    /**
     * Deleting a name that is not present saves nothing and reports nothing to the caller.
     */
    public void deleteTemplate(String name) {
        TemplatesSet templatesSet = mAction.getTemplatesSet();
        if (templatesSet.removeByName(name)) {
            mAction.saveTemplatesToFile(templatesSet);
        }
    }

    public TemplatesSet getTemplatesSet() {
        return mAction.getTemplatesSet();
    }

    /**
     * Saves unconditionally after the upgrade, even if nothing in the set changed.
     */
    public void upgradeTemplatesSet(@Nonnull TemplatesSet templatesSet, @Nonnull TemplateData templateData) {
        TemplateUtils.upgradeTemplatesSet(templatesSet, templateData);
        mAction.saveTemplatesToFile(templatesSet);
    }

    public interface TemplatesAction {
        TemplatesSet getTemplatesSet();

        void saveTemplatesToFile(TemplatesSet templatesSet);
    }
}
