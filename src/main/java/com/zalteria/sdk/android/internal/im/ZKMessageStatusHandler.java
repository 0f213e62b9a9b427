/*
 * Mutable holder for one message status record: a message id, an archive id, a sender, an integer
 * status and a timestamp kept as a string. The constructor fills every field, and each field has a
 * plain getter and setter with no checks or conversion.
 */
package com.zalteria.sdk.android.internal.im;

public class ZKMessageStatusHandler {
	private String archiveId;
	private String msgId;
	private String sender;
	private int status;
	private String timestamp;

	/**
	 * The parameters run msgId before archiveId, unlike the field declarations, so callers must
	 * pass them in this order.
	 */
	public ZKMessageStatusHandler(String msgId, String archiveId,
			String sender, int status, String timestamp) {
		super();
		this.msgId = msgId;
		this.archiveId = archiveId;
		this.sender = sender;
		this.status = status;
		this.timestamp = timestamp;
	}

	public String getArchiveId() {
		return archiveId;
	}

	public String getMsgId() {
		return msgId;
	}

	public String getSender() {
		return sender;
	}

	public int getStatus() {
		return status;
	}

	public String getTimestamp() {
		return timestamp;
	}

	public void setArchiveId(String archiveId) {
		this.archiveId = archiveId;
	}

	public void setMsgId(String msgId) {
		this.msgId = msgId;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public void setTimestamp(String timestamp) {
		this.timestamp = timestamp;
	}

}
