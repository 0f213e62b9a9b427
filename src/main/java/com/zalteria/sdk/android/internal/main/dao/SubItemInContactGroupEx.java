package com.zalteria.sdk.android.internal.main.dao;

import com.zalteria.sdk.android.internal.innerapi.ZKSubItemInContactGroup;

/**
 * A contact group entry together with the row id it has in the contact group identifiers table,
 * so that the entry can be updated or deleted by row.
 */
public class SubItemInContactGroupEx extends ZKSubItemInContactGroup {

	private final int rowId;

	public SubItemInContactGroupEx(int rowId, long groupId, long contactId, long identifierId,
			String number, String name, boolean isVoipCall) {
		super(groupId, contactId, identifierId, number, name, isVoipCall);
		this.rowId = rowId;
	}

	public int getRowId() {
		return rowId;
	}
}
