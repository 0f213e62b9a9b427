package com.zalteria.sdk.android.internal.innerapi;

/**
* @exclude
 */
public class ZKContactGroup {
	/**
	 * Holds 0 and null until the setters run, since there is no constructor taking values.
	 */
	private long mGroupId;
	private String mGroupName;
	
	/**
	 * return Group Id
	 * @return long
	 */
	public long getGroupId() {
		   return mGroupId;
	}
	
	/**
	 * return Group Name
	 * @return String
	 */
	public String getGroupName() {
		return mGroupName;
	}
	
	public void setGroupId(long id) {
		mGroupId = id;
	}

	public void setGroupName(String name) {
		mGroupName = name;	
	}
}
