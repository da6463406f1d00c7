/*
 * Swaps the items at two positions of a list in place. The list stored by the constructor is the
 * caller's own list, so changes are visible through both it and getList. reArrangeElementsPosition
 * reads both items, wraps each in a Wrapper, lets swap exchange the wrappers' contents, and then
 * writes the contents back.
 */
package com.jalradex;

import java.util.List;

public class ElementsSwapper {

	private class Wrapper<T> {
		private T mItem;

		Wrapper(T item) {
			mItem = item;
		}

		T getItem() {
			return mItem;
		}

		void setItem(T t) {
			mItem = t;
		}
	}

	private List mList;

	public ElementsSwapper(List<? extends Object> list) {
		mList = list;
	}

	/**
	 * Returns without change when indexTop is negative or indexBottom is at or past the size. For
	 * example, on [A, B, C] with 0 and 2 the list becomes [C, B, A].
	 */
	public void reArrangeElementsPosition(int indexTop, int indexBottom) {
        if (indexTop < 0 || indexBottom >= mList.size())
            return;

        Object selectedVMObject  = mList.get(indexTop);
        Object bottomVMObject = mList.get(indexBottom);

        Wrapper selectedVMWrapper = new Wrapper<>(selectedVMObject);
        Wrapper bottomVMWrapper = new Wrapper<>(bottomVMObject);

        swap(selectedVMWrapper, bottomVMWrapper);

        mList.set(indexTop, selectedVMWrapper.getItem());
        mList.set(indexBottom, bottomVMWrapper.getItem());
	}

	public List getList() {
		return mList;
	}

	private void swap(Wrapper iApplicationIconViewModelWrapper, Wrapper iNextApplicationIconViewModelWrapper) {
		Object elementFrom = iApplicationIconViewModelWrapper.getItem();

		iApplicationIconViewModelWrapper.setItem(iNextApplicationIconViewModelWrapper.getItem());

		iNextApplicationIconViewModelWrapper.setItem(elementFrom);
	}
}
