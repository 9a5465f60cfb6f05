package com.daldato.common.ui.view;

public class ListItem {

	/** An item with a stable id. */
	public interface Identifiable {
		long getId();
	}
}
