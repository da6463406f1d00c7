/*
 * Provides a string combo box in which some entries are edit triggers, such as the default "Add
 * New Value". Selecting a trigger makes the box editable, and selecting any other entry turns
 * editing off. When the user confirms typed text in the editor, that text is inserted at the top
 * of the list and selected. removeAllItems adds the triggers back, so they survive a clear.
 */
package com.jalradex.common;

import com.jalradex.StringUtils;
import com.jalradex.utils.UiUtils;

import java.awt.event.ItemEvent;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.swing.ComboBoxEditor;
import javax.swing.JComboBox;
import javax.swing.JTextField;
import javax.swing.plaf.basic.BasicComboBoxEditor;

public class EditableComboBox extends JComboBox<String>
{
	/**
	 * Being a set, this lets addEditableValue add a value to the list only the first time it is
	 * seen.
	 */
	private final Set<String> mEditableValues = new HashSet<>();

	protected BasicComboBoxEditor mBasicComboBoxEditor;

	public EditableComboBox()
	{
		this("Add New Value", null);
	}

	public EditableComboBox(String editingValue, Collection<String> items)
	{
		addEditableValue(editingValue);

		if (null != items)
		{
			if (!items.isEmpty())
			{
				for (String item : items)
				{
					addItem(item);
				}
			}
		}

		// The listener is attached after the initial items are added, so adding them does not
		// trigger it.
		addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED)
			{
				setEditable(isEditableValue((String) e.getItem()));
			}
		});

		mBasicComboBoxEditor = new BasicComboBoxEditor()
		{
			@Override
			protected JTextField createEditorComponent()
			{
				// The hint shows the selected item. When this is first created, the selected item
				// is normally the trigger value, because it was the first item added to the empty
				// model.
				return (JTextField) UiUtils.getTextComponentWithHint((String) EditableComboBox.this.getSelectedItem(), null, null);
			}
		};

		mBasicComboBoxEditor.addActionListener(e -> {
			String newItem = (String) getEditor().getItem();
			// Always inserts at index 0, above the triggers, and does not check whether the list
			// already contains the text.
			insertItemAt(newItem, 0);
			setSelectedItem(newItem);
		});

		// Sets the starting state. With a non-empty trigger value, the auto-selected first item is
		// that trigger, so the box starts out editable.
		setEditable(isEditableValue((String) getSelectedItem()));
	}

	@Override
	public void removeAllItems()
	{
		super.removeAllItems();

		if (!mEditableValues.isEmpty())
		{
			for (String value : mEditableValues)
			{
				addItem(value);
			}
		}
	}

	@Override
	public ComboBoxEditor getEditor()
	{
		return mBasicComboBoxEditor;
	}

	public void addEditableValue(String editableValue)
	{
		if (!StringUtils.isEmptyString(editableValue) && mEditableValues.add(editableValue))
		{
			addItem(editableValue);
		}
	}

	public boolean isEditableValue(String value)
	{
		return !StringUtils.isEmptyString(value) && mEditableValues.contains(value);
	}
}
