package org.askerov.dynamicgid;

import java.util.Map;

/*
 Adapter interface for dynamic grid
 Adapter should implement this interface to support drag and drop feature.
*/
public interface DynamicGridAdapterInterface {

	/**
	 * Hook for drag and drop; both arguments are item positions within this adapter.
	 */
	void reorderItems(int originalPosition, int newPosition);
	Map<Integer, Boolean> getViewVisibilityMap();
	int getColumnCount();
}
