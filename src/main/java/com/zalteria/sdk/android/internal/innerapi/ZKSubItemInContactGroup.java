/*
 * One row of a contact group: group id, contact id, identifier raw id, number, name and a VoIP
 * flag, set by the constructor and changeable by setters. isSameReseller asks
 * ContactsSameConnectionsProvider using only the contact id, so changing the number alone does not
 * change its answer.
 */
package com.zalteria.sdk.android.internal.innerapi;

import com.zalteria.sdk.android.internal.main.contacts.ContactsSameConnectionsProvider;

/**
* @exclude
 */
public class ZKSubItemInContactGroup {
	private long groupId;
	private long contactId;
	private long identifierId;  //zalteria_contact_identifiers  raw id
	private String number;
	private String name;
	private boolean isVoipCall;

	/**
	 * Arguments are assigned out of order: the third is the identifier id and the fourth the
	 * number.
	 */
	public ZKSubItemInContactGroup(long grp_id,long cont_id,long identifier,String pnumber,String cname,boolean isVoipNum) {
		this.groupId = grp_id;
		this.contactId = cont_id;
		this.number = pnumber;
		this.identifierId = identifier;
		this.name = cname;
		this.isVoipCall = isVoipNum;
	}

	public long getGroupId() {
		return groupId;
	}
	public long getContactId() {
		return contactId;
	}	
	public boolean isVoipCall() {
		return isVoipCall;
	}
	public String getNumber() {
		return number;
	}
	public String getName() {
		return name;
	}	
	
	public void setGroupId(long grpId) {
		this.groupId = grpId;
	}
	
	public void setContactId(long contactId) {
		this.contactId = contactId;
	}
	
	public void setIsVoipCall(boolean isVoipCall) {
		this.isVoipCall = isVoipCall;
	}
	
	public void setNumber(String number) {
		this.number = number;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Raw ID of the identifier.
	 */
	public void setRawContactId(long key) { this.identifierId = key; }

	/**
	 * Raw ID of the identifier.
	 */
	public long getContactNumberId() { return this.identifierId; }

	/**
	 * Worked out on each call rather than stored, so it follows any later setContactId.
	 */
	public boolean isSameReseller() {
		return ContactsSameConnectionsProvider.isSameResellerContactId(this.contactId );
	}
}
