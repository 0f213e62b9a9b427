/*
 * Sorts participants in place by their toString text, ignoring case; a null list is left alone.
 */
package com.belbelio.android.util;

import com.zalteria.sdk.android.ZKParticipant;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ComparatorUtil {

	/**
	 * @param participantList to sort based on participant name
	 */
	public  void sortBasedOnName(List<ZKParticipant> participantList) {

		ComparatorUtil.Participant comparator = new ComparatorUtil.Participant();
		if (participantList != null) {

			Collections.sort(participantList, comparator);
		}
	}


	private class Participant implements Comparator<ZKParticipant> {

		@Override
		public int compare(ZKParticipant lhs, ZKParticipant rhs) {
			// Both sides are lowercased with the default locale before a plain string comparison.
			return lhs.toString().toLowerCase().compareTo(rhs.toString().toLowerCase());
		}
	}
}
