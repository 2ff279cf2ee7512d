package com.taldavo.android.member.entities;

import android.os.Parcelable;

/**
 * Common type of the entities, each of which can travel in a Parcel.
 */
public interface BaseEntity extends Parcelable {
}
