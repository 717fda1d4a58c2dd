/*
 * Base for picker selection strategies: taps, an optional refresh after data changes (a no-op by
 * default), and result delivery.
 */
package com.bratero.crunch.crunchuploadclients;

import com.bratero.crunch.crunch.mvp.PresentersModule;

public abstract class SelectionManagerModule<T> extends PresentersModule {
	public abstract void onItemSelected(int position);
	public void onDataDirty() {
		
	};
	
	public abstract void presentResult();
}
