/*
 * Section header row holding only text; every header reports id 0.
 */
package com.bratero.crunch.crunchuploadclients;

public class  UIHeaderListItem implements UIBasicListItem {	
	private final String mHeaderText;
	
	public UIHeaderListItem(String headerText) {
		mHeaderText = headerText;
	}
	
	public String getHeaderText() {
		return mHeaderText;
	}
	
	@Override
	public long getId() {
		return 0;
	}
	
}
