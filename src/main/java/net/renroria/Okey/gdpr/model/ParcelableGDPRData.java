/*
 * Wraps a GDPRData so it can travel inside an Android Bundle or Intent. writeToParcel writes the
 * seven string fields in a fixed order, and the Parcel constructor, reached through CREATOR, reads
 * them back in that same order into a new GDPRData.
 */
package net.renroria.Okey.gdpr.model;

import android.os.Parcel;
import android.os.Parcelable;

public class ParcelableGDPRData implements Parcelable {
    public GDPRData data;

    public ParcelableGDPRData(GDPRData data) {
        this.data = data;
    }

    /**
     * The reads must match writeToParcel's order exactly, because the GDPRData constructor takes
     * its arguments by position and every field is a String, so a reordering on either side would
     * swap values without any error.
     */
    protected ParcelableGDPRData(Parcel in) {
        data = new GDPRData(in.readString(),
                            in.readString(),
                            in.readString(),
                            in.readString(),
                            in.readString(),
                            in.readString(),
                            in.readString());

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(data.appId);
        dest.writeString(data.zyngaId);
        dest.writeString(data.authToken);
        dest.writeString(data.csUrl);
        dest.writeString(data.gdprPortalUrl);
        dest.writeString(data.popupUrl);
        dest.writeString(data.pinServiceUrl);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ParcelableGDPRData> CREATOR = new Creator<ParcelableGDPRData>() {
        @Override
        public ParcelableGDPRData createFromParcel(Parcel in) {
            return new ParcelableGDPRData(in);
        }

        @Override
        public ParcelableGDPRData[] newArray(int size) {
            return new ParcelableGDPRData[size];
        }
    };
}
