/*
 * Holds start and end times, in milliseconds, of sync phases in one shared instance.
 * ContactsSyncManager writes the root, read-all, contact-group and saving pairs during
 * backgroundJob, and clearData zeroes every pair. The fields are plain public longs with no
 * locking, so a run overwrites the values of the one before it.
 */
package com.zalteria.sdk.android.internal.main.contacts;

public class ContactsTempStatics
{
	private static volatile ContactsTempStatics mInstance =
			new ContactsTempStatics();

	public static ContactsTempStatics getInstance()
	{
		return mInstance;
	}

	/**
	 * A value of zero means the phase has not been recorded since creation or the last clearData.
	 */
	public long rootStart;
	public long rootEnd;
	public long readAllStart;
	public long readAllEnd;
	public long conGrpUpdateStart;
	public long conGrpUpdateEnd;
	public long read1Start;
	public long read1End;
	public long uploadStart;
	public long uploadEnd;
	public long read2Start;
	public long read2End;
	public long syncStart;
	public long syncEnd;
	public long fesUpStart;
	public long fesUpEnd;
	public long fesDownStart;
	public long fesDownEnd;
	public long savingStart;
	public long savingEnd;

	public void clearData()
	{
		rootStart = rootEnd = 0;
		readAllStart = readAllEnd = 0;
		conGrpUpdateStart = conGrpUpdateEnd = 0;

		read1Start = read1End = 0;
		uploadStart = uploadEnd = 0;
		read2Start = read2End = 0;
		syncStart = syncEnd = 0;
		fesUpStart = fesUpEnd = 0;
		fesDownStart = fesDownEnd = 0;

		savingStart = savingEnd = 0;
	}

	public String getStaticsString()
	{
		return "";
	}
}
