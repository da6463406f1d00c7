/*
 * Serializable pair of a field name and an int action code, with a fixed serialVersionUID; the
 * no-argument constructor and setters let it be filled after construction, and toString prints
 * "[field, action]".
 */
package com.jalradex;

import java.io.Serializable;

public class SubAction implements Serializable{

	private static final long serialVersionUID = 2917640665490878755L;
	
	private String mField;
	private int mAction;
	
	public SubAction() {
		
	}
	
	public SubAction(String field, int action) {
		this.mField = field;
		this.mAction = action;
	}

	public String getField() {
		return mField;
	}

	public int getAction() {
		return mAction;
	}
	
	public void setField(String field) {
		mField = field; 
	}
	
	public void setAction(int action) {
	    mAction = action; 
	}
	
	@Override
	public String toString() {
	    return "[" + this.getField() + ", " + this.getAction() + "]";
	}
	
}
