package com.bratero.crunch.crunchuploadclients;

/**
 * Common row type so headers and entries can share one list.
 */
public interface UIBasicListItem {
	// id of the item in a list
	long getId();
}
