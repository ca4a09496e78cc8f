// Stand-in for the maker's commons ListPropertySupport: a list over a backing list that reports every change to listChanged.
package com.tordarel.commons.bean;

import java.io.Serializable;
import java.text.Collator;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

public abstract class ListPropertySupport<E> extends AbstractList<E> implements Serializable {
	private static final long serialVersionUID = 1L;
	private final List<E> items;

	protected ListPropertySupport() {
		this(new ArrayList<E>());
	}

	protected ListPropertySupport(List<E> items) {
		this.items = items;
	}

	/** Index -1 and value null stand for "none": an add has no old side, a remove no new side. */
	protected abstract void listChanged(int oldIndex, Object oldValue, int newIndex, Object newValue);

	public E get(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}

	public E set(int index, E element) {
		E old = items.set(index, element);
		listChanged(index, old, index, element);
		return old;
	}

	public void add(int index, E element) {
		items.add(index, element);
		listChanged(-1, null, index, element);
	}

	public E remove(int index) {
		E old = items.remove(index);
		listChanged(index, old, -1, null);
		return old;
	}

	/** Inserts an OrderElement before the first one whose order key sorts after its own; anything else is appended. */
	public void addByOrder(E element) {
		int i = size();
		if (element instanceof OrderElement) {
			Collator collator = Collator.getInstance();
			for (i = 0; i < size(); i++) {
				if (get(i) instanceof OrderElement && collator.compare(((OrderElement) element).getOrderKey(), ((OrderElement) get(i)).getOrderKey()) < 0) break;
			}
		}
		add(i, element);
	}
}
