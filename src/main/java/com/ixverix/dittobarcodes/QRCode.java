/*
 * Parcelable holder for a single scanned string, passed back from the reader activities as a
 * result extra. It writes and reads only that one string, so a parcel round trip keeps the value
 * as is.
 */
package com.ixverix.dittobarcodes;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.vision.barcode.Barcode;

public final class QRCode implements Parcelable {
	private String rawValue;

	/**
	 * Stores an empty string for null input, a non-QR format or a missing raw value, so this
	 * constructor never stores null.
	 */
	public QRCode(Barcode code) {
		if (code == null) {
			rawValue = "";
		} else if (code.format != Barcode.QR_CODE) {
			rawValue = "";
		} else if (code.rawValue == null) {
			rawValue = "";
		} else {
			rawValue = code.rawValue;
		}
	}

	public QRCode(String data) {
		rawValue = data;
	}

	public QRCode(Parcel parcel) {
		rawValue = parcel.readString();
	}

	public String getRawValue() {
		return rawValue;
	}

	public @Override int describeContents() {
		return 0;
	}

	public @Override void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(rawValue);
	}

	public @Override String toString() {
		return getRawValue();
	}

	public static final Parcelable.Creator<QRCode> CREATOR = new Parcelable.Creator<QRCode>() {
		@Override
		public QRCode createFromParcel(Parcel in) {
			return new QRCode(in);
		}

		@Override
		public QRCode[] newArray(int size) {
			return new QRCode[size];
		}
	};
}
