/*
 * Internal telephony contract with call-recording start and stop, plus a Parcelable enum naming
 * call statistic kinds so one can be written to a Parcel.
 */
package com.zalteria.sdk.android.internal.innerapi;

import android.os.Parcel;
import android.os.Parcelable;

public interface IATelephony {
    void startRecordingCall();
    void stopRecordingCall();

    enum CallStatistics implements Parcelable {
        USED_MODE,
        WANTED_MODE,
        CONNECT_DURATION,
        TOTAL_DURATION,
        PACKETS,
        RTT,
        JITTER,
        BYTES,
        LOSS;

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Only the ordinal is written, and CREATOR maps it back through values(), so
            // reordering or inserting constants changes what a parcel decodes to; for example LOSS
            // writes 8 and reads back as values()[8].
            dest.writeInt(this.ordinal());
        }

        public static final Creator<CallStatistics> CREATOR = new Creator<CallStatistics>() {
            @Override
            public CallStatistics createFromParcel(Parcel source) {
                return CallStatistics.values()[source.readInt()];
            }

            @Override
            public CallStatistics[] newArray(int size) {
                return new CallStatistics[size];
            }
        };
    }

}
