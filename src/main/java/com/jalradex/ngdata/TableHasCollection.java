package com.jalradex.ngdata;

import java.util.Collection;

/**
 * Base for tables that hold a child collection
 * referencing a parent table object.
 */

abstract class TableHasCollection {
	
	/**
	 * Sub classes create a link between a child collection and a parent
	 * @param parent - Parent object where a collection can be stored
	 */
	public abstract void setParentCollection(Object parent);
	
	/**
	 * Returns a database collection that is stored in the table
	 * If you don't know the type use Collection<?> collection = item.getChildCollection(); 
	 * @return Collection<T> 
	 */
	protected <T> Collection<T> getChildCollection() {
		// Subclasses without a child collection inherit this null, so callers must handle a null
		// return.
		return null;
	}
	
}
