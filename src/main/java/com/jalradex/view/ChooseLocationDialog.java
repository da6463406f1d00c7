/*
 * Dialog that lists tags from ChooseLocationInterface and works in one of two modes chosen by
 * mEditMode. In selection mode, fillTags builds one radio button per tag plus "Show All", and Save
 * sends the choice through the controller's setLocationTagId and closes the dialog. In edit mode,
 * it builds editable rows with checkboxes: the Edit button becomes Add and appends rows, Delete
 * drops checked rows after confirmation, and Save writes the names back and calls
 * createOrUpdateTags. mTags and mTagItems are shared state that fillTags and doDelete rebuild
 * together. loadContent fills mTags; until it is called, the list is empty and no radio button is
 * selected.
 */
package com.jalradex.view;

import com.jalradex.BaseFrame;
import com.jalradex.components.PBButton;
import com.jalradex.components.PBCheckBox;
import com.jalradex.components.PBLabel;
import com.jalradex.components.PBRadioButton;
import com.jalradex.interfaces.BaseControllerInterface;
import com.jalradex.interfaces.CalHomeControllerInterface;
import com.jalradex.ngdata.model.ITag;

import java.awt.Adjustable;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;

import net.miginfocom.swing.MigLayout;

public class ChooseLocationDialog extends JDialog {
    private final ChooseLocationInterface mInterface;
    private final CalHomeControllerInterface mController;
    private JDialog mDialog;
    private final JPanel mTagsContent;
    private final JScrollPane mScrollPane;
    private final PBButton mEditAndAddButton;
    private final PBButton mDeleteButton = new PBButton("Delete");
    /**
     * Tags in display order; in edit mode a tag at index i here has a row whose mTagIndex is i,
     * which fillTags and doDelete restore on each rebuild.
     */
    private final List<ITag> mTags = new ArrayList<>();
    /**
     * Edit-mode rows; the first entry is always the "All" row with index -1 and a null tag.
     */
    private final List<TagItem> mTagItems = new ArrayList<>();
    /**
     * Radio button last reported as selected; doSave compares its text with tag names to decide
     * what to apply.
     */
    private PBRadioButton mTagSelected;
    /**
     * Number of checked rows, counted by mTagSelectedListener; Delete is enabled only while it is
     * above zero.
     */
    private int mTagSelectedCnt;
    private final String mCurrentModeCfgName;
    /**
     * Id of the tag found enabled when the radio list was built, or -1 when none was; Save turns
     * this id off before turning the new one on.
     */
    private int mCurrentTagId;
    private boolean mEditMode;
    /**
     * Maps each tag to its "apply to all standards" flag; it is handed to createOrUpdateTags.
     */
    private Map<ITag, Boolean> mTagsToAdd;

    public interface ChooseLocationInterface {
        List<ITag> getAllTags();
    }

    public ChooseLocationDialog(ChooseLocationInterface _interface,
                                BaseControllerInterface controller,
                                String modeCfgName) {
        mInterface = _interface;
        // The controller passed in must also implement CalHomeControllerInterface, or this cast
        // throws ClassCastException.
        mController = (CalHomeControllerInterface) controller;
        mCurrentModeCfgName = modeCfgName;
        mTagsToAdd = new HashMap<>();

        setTitle("Choose Location");
        try {
            // An IOException while reading the icon is swallowed, so the dialog still opens with
            // the default icon.
            URL url = ClassLoader.getSystemResource("jalradex_icon.png");
            setIconImage(ImageIO.read(url));
        } catch (IOException e1) {
        }

        setLayout(new MigLayout("insets 10"));

        JPanel contentPanel = new JPanel(new MigLayout("fill"));
        contentPanel.setBorder(BorderFactory.createLineBorder(Color.LIGHT_GRAY, 1, true));
        add(contentPanel, "pushx, wrap");

            JPanel tagsPanel = new JPanel(new MigLayout("fill, insets 0, W 250:250:250"));
            tagsPanel.setBorder(null);
                contentPanel.add(tagsPanel, "pushx");

            JPanel editButtonsPanel = new JPanel(new MigLayout("fill"));
                mEditAndAddButton = new PBButton("Edit");
                mEditAndAddButton.addActionListener(actionEvent -> doEditAndAdd());
                editButtonsPanel.add(mEditAndAddButton, "align right, W 70, wrap");
                mDeleteButton.addActionListener(actionEvent -> doDelete());
                // Delete exists only for edit mode; doEditAndAdd shows it, and
                // mTagSelectedListener enables it.
                mDeleteButton.setVisible(false);
                mDeleteButton.setEnabled(false);
                editButtonsPanel.add(mDeleteButton, "align right, W 70");
            contentPanel.add(editButtonsPanel, "top");

        JPanel actionButtonsPanel = new JPanel(new MigLayout("fill, insets 0"));
        add(actionButtonsPanel, "align right, span 2");
            PBButton cancelButton = new PBButton("Cancel");
            cancelButton.addActionListener(actionEvent -> doCancel());
            actionButtonsPanel.add(cancelButton, "pushx, W 70");
            PBButton saveButton = new PBButton("Save");
            saveButton.addActionListener(actionEvent -> doSave());
            actionButtonsPanel.add(saveButton, "W 70");

        // mTagsContent is the panel that fillTags and doDelete empty and refill; the scroll pane
        // caps it at 250x500 and scrolls vertically only.
        mTagsContent = new JPanel(new MigLayout("insets 0, W 250, H 150"));
        mScrollPane = new JScrollPane(mTagsContent);
        mScrollPane.setBorder(new EmptyBorder(0, 0, 0, 0));
        mScrollPane.setMaximumSize(new Dimension(250, 500));
        mScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        mScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        tagsPanel.add(mScrollPane);
    }

    /**
     * One edit-mode row. The label shows index+2, so the All row (index -1) reads "#1" and the
     * first tag reads "#2".
     */
    static class TagItem {
        public final ITag mTag;
        public final int mTagIndex;
        public final PBLabel mTagLabel;
        public final JTextField mTagText;
        public final PBCheckBox mTagCheckBox;

        public TagItem(ITag tag, int tagIndex) {
            this.mTag = tag;
            this.mTagIndex = tagIndex;
            mTagLabel = new PBLabel(String.format("#%d", mTagIndex + 2));
            mTagText = new JTextField(mTag != null ? mTag.getName() : "All");
            mTagCheckBox = new PBCheckBox();

            // The All row can be neither renamed nor checked, so it never counts toward Delete and
            // its text is never empty.
            if (mTagIndex == -1) {
                // all tag
                mTagText.setEditable(false);
                mTagText.setFocusable(false);
                mTagCheckBox.setEnabled(false);
            }
        }
    }

    /**
     * Reloads the full tag list from the interface and rebuilds the panel in whatever mode is
     * current.
     */
    public void loadContent() {
        doClean();
        mTags.addAll(mInterface.getAllTags());
        fillTags();
    }

    private void fillTags() {
        mTagsContent.removeAll();
        // All checkboxes are recreated unchecked, so the checked count and Delete start over.
        mTagSelectedCnt = 0;
        mDeleteButton.setEnabled(false);
        if (mEditMode) { // enter edit mode
            mTagItems.clear();
            // All items
            mTagItems.add(new TagItem(null, -1));
            // Tag items
            for (int i = 0; i < mTags.size(); i++) {
                TagItem tagItem = new TagItem(mTags.get(i), i);
                // Only real tag rows get the counting listener; the All row's checkbox is disabled
                // anyway.
                tagItem.mTagCheckBox.addItemListener(mTagSelectedListener);
                mTagItems.add(tagItem);
            }
            for (TagItem tagItem : mTagItems) {
                addTagItemToPanel(tagItem);
            }
        } else { // select tag
            // Starts at -1 so that "Show All" is chosen when no tag reports isEnabled.
            mCurrentTagId = -1;
            ButtonGroup buttonGroup = new ButtonGroup();
            PBRadioButton allRadioButton = new PBRadioButton("Show All", -1);
            allRadioButton.addItemListener(mTagChangeListener);
            buttonGroup.add(allRadioButton);
            mTagsContent.add(allRadioButton, "pushx, growx, H 25, wrap");

            for (ITag tag:mTags) {
                final PBRadioButton radioButton = new PBRadioButton(tag.getName(), tag.getId());
                if (tag.isEnabled()) {
                    mCurrentTagId = tag.getId();
                    radioButton.setSelected(true);
                    mTagSelected = radioButton;
                }
                radioButton.addItemListener(mTagChangeListener);
                buttonGroup.add(radioButton);
                mTagsContent.add(radioButton, "pushx, growx, H 25, wrap");
            }

            // No tag was enabled, so "Show All" becomes the selection; its selection event also
            // reaches mTagChangeListener.
            if (-1 == mCurrentTagId) {
                allRadioButton.setSelected(true);
                mTagSelected = allRadioButton;
            }
        }
        mTagsContent.revalidate();
        mTagsContent.repaint();
    }

    private void addTagItemToPanel(TagItem tagItem) {
        mTagsContent.add(tagItem.mTagLabel);
        mTagsContent.add(tagItem.mTagText, "pushx, growx");
        mTagsContent.add(tagItem.mTagCheckBox, "gapright 12, wrap");
    }

    /**
     * Deselection events are ignored; the ButtonGroup sends a SELECTED event for the newly chosen
     * button, which is the one that counts.
     */
    private final ItemListener mTagChangeListener = e -> {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            mTagSelected = (PBRadioButton) e.getItem();
        }
    };

    /**
     * Adds one on check and subtracts one on uncheck; for example, checking two rows and
     * unchecking one leaves 1, and Delete stays enabled.
     */
    private final ItemListener mTagSelectedListener = e -> {
        if (e.getStateChange() == ItemEvent.SELECTED) {
            mTagSelectedCnt++;
        } else {
            mTagSelectedCnt--;
        }
        mDeleteButton.setEnabled(mTagSelectedCnt > 0);
    };

    /**
     * Clears only mTags; mTagItems is replaced later when fillTags runs in edit mode.
     */
    private void doClean() {
        mTags.clear();
    }

    private void doClose() {
        dispose();
    }

    private void doCancel() {
        doClose();
    }

    private void doSave() {
        if(mEditMode) {
            // A row whose text was cleared has its tag dropped from mTags; the other rows copy
            // their text into the tag name if it changed.
            for (TagItem tagItem : mTagItems) {
                if(tagItem.mTagText.getText().isEmpty()) {
                    mTags.remove(tagItem.mTag);
                    continue;
                }
                if(tagItem.mTagIndex != -1) {
                    if(!tagItem.mTagText.getText().equals(tagItem.mTag.getName())) {
                        tagItem.mTag.setName(tagItem.mTagText.getText());
                    }
                }
            }
            mEditAndAddButton.setText("Edit");
            mDeleteButton.setVisible(false);
            mEditMode = false;
            // The radio list is rebuilt from the edited mTags before the map is sent, so the
            // dialog stays open and shows the new names.
            fillTags();
            mTagsToAdd = new HashMap<>();
            for(ITag tag:mTags) {
                // For tags with id 0, the user is asked whether to apply the tag to all standards
                // in the calibration; all other tags are sent with false. mTagsToAdd is rebuilt
                // on each save and also reset when Add is pressed.
                if(tag.getId() == 0){
                   mTagsToAdd.put(tag,
                                  BaseFrame.getUserConfirmation(BaseFrame.mLayeredPane,
                                        "Apply " + tag.getName() + " to all standards in Calibration?"));
                }else{
                    mTagsToAdd.put(tag,false);
                }
            }
            mController.createOrUpdateTags(BaseFrame.mAppType, mCurrentModeCfgName, mTagsToAdd);
        } else {
            // The chosen tag is found by matching the radio button's text against tag names; the
            // first match wins.
            if (!mTagSelected.getText().equals("Show All")){
                for(ITag tag:mTags) {
                    if (tag.getName().equals(mTagSelected.getText())) {
                        // The previous tag is switched off first, then the chosen one on; if
                        // nothing was enabled, -1 is passed as the previous id.
                        mController.setLocationTagId(mCurrentTagId, false);
                        mController.setLocationTagId(tag.getId(), true);
                        break;
                    }
                }
            }else {
                // "Show All" only switches off the current tag, and no tag is switched on.
                mController.setLocationTagId(mCurrentTagId, false);
            }
            doClose();
        }
    }

    /**
     * The first press enters edit mode; each later press appends a new empty row, but only when no
     * row has an empty name.
     */
    private void doEditAndAdd() {
        if(mEditMode) {
            mTagsToAdd = new HashMap<>();
            boolean doesEmptyTagNameExist = false;
            for(TagItem tagItem:mTagItems) {
                if(tagItem.mTagText.getText().isEmpty()) {
                    doesEmptyTagNameExist = true;
                    // Scrolls the field into view by its y position within mTagsContent, then
                    // focuses it, so the first empty name is shown to the user.
                    mScrollPane.getVerticalScrollBar().setValue(tagItem.mTagText.getLocation().y);
                    tagItem.mTagText.requestFocus();
                    break;
                }
            }
            if(doesEmptyTagNameExist) {
                BaseFrame.showMessageDialog("Tag names could not be empty");
                return;
            }
            // The new row's index is the tag count before adding; for example, with 3 tags it gets
            // index 3 and the label "#5", continuing the numbering.
            ITag newTag = mController.getNewTagObject(BaseFrame.mAppType, mCurrentModeCfgName, "");
            TagItem newTagItem = new TagItem(newTag, mTags.size());
            newTagItem.mTagCheckBox.addItemListener(mTagSelectedListener);
            mTags.add(newTag);
            mTagItems.add(newTagItem);
            addTagItemToPanel(newTagItem);
            mTagsContent.revalidate();
            revalidate();
            repaint();
            // The scroll is deferred, because the scroll bar's range grows only after the layout
            // from the revalidate above.
            scrollToBottom(mScrollPane);
        } else {
            mEditMode = true;
            mEditAndAddButton.setText("Add");
            mDeleteButton.setVisible(true);
            fillTags();
        }
    }

    /**
     * Keeps every real row unless it is checked and the user confirms its deletion; the name typed
     * in each row is also copied into its tag, so edits survive the rebuild.
     */
    private void doDelete() {
        List<TagItem> tagItemsToSave = new ArrayList<>();
        // all tags item traverse
        for(TagItem tagItem:mTagItems) {
            if(tagItem.mTagIndex != -1) {
                // not All tag
                if(!tagItem.mTagCheckBox.isSelected() ||
                        !BaseFrame.getUserConfirmation(BaseFrame.mLayeredPane,
                                "Delete " + tagItem.mTag.getName() + " tag for all related standards?")) {
                    tagItemsToSave.add(tagItem);
                }
                if(!tagItem.mTagText.getText().equals(tagItem.mTag.getName())) {
                    tagItem.mTag.setName(tagItem.mTagText.getText());
                }
            }
        }
        // The All row is never added to tagItemsToSave, so this test holds whenever mTagItems is
        // non-empty, and the panel is rebuilt on every Delete.
        if(tagItemsToSave.size() < mTagItems.size()) {
            // some tags should be deleted
            mTags.clear();
            mTagItems.clear();
            mTagSelectedCnt = 0;
            mDeleteButton.setEnabled(false);
            mTagsContent.removeAll();
            mTagsContent.revalidate();
            mTagsContent.repaint();
            // The All row goes first, then the kept rows are renumbered from 0; for example,
            // keeping rows 0 and 2 gives indices 0 and 1, labeled "#2" and "#3".
            mTagItems.add(new TagItem(null, -1));
            if(!tagItemsToSave.isEmpty()) {
                // some tags that should be shown
                for(int i = 0; i < tagItemsToSave.size(); i ++) {
                    mTags.add(tagItemsToSave.get(i).mTag);
                    TagItem tagItem = new TagItem(tagItemsToSave.get(i).mTag, i);
                    tagItem.mTagCheckBox.addItemListener(mTagSelectedListener);
                    mTagItems.add(tagItem);
                }
            }
            for (TagItem tagItem : mTagItems) {
                addTagItemToPanel(tagItem);
            }
            mTagsContent.revalidate();
            mTagsContent.repaint();
        }
    }

    /**
     * Adds a one-shot listener: on the next adjustment it jumps to the maximum and removes itself,
     * so later scrolling by the user is not forced to the bottom.
     */
    private void scrollToBottom(JScrollPane scrollPane) {
        final JScrollBar verticalBar = scrollPane.getVerticalScrollBar();
        AdjustmentListener downScroller = new AdjustmentListener() {
            @Override
            public void adjustmentValueChanged(AdjustmentEvent e) {
                Adjustable adjustable = e.getAdjustable();
                adjustable.setValue(adjustable.getMaximum());
                verticalBar.removeAdjustmentListener(this);
            }
        };
        verticalBar.addAdjustmentListener(downScroller);
    }
}
