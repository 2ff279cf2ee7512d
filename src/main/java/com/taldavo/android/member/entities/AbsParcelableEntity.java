package com.taldavo.android.member.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;

import java.lang.reflect.Array;

/**
 * Base class for entities, which implements Parcelable for you by serializing the entity
 * via GSON.
 */
public abstract class AbsParcelableEntity implements BaseEntity {
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        Gson gson = new Gson();
        // A plain Gson instance ignores @Expose, so every non-transient field is written as one
        // JSON string. This includes a link map that has already been built.
        dest.writeString(gson.toJson(this));
    }

    // the data was written as JSON, so GSON is also used to read it back
    public static class AbsParcelableCreator<T extends AbsParcelableEntity> implements Parcelable.Creator {
        /**
         * The class is kept because the erased T cannot create instances or arrays. Both
         * createFromParcel and newArray rely on it.
         */
        final Class<T> typeParameterClass;

        public AbsParcelableCreator(Class<T> typeParameterClass) {
            this.typeParameterClass = typeParameterClass;
        }

        @Override
        @SuppressWarnings({"unchecked", "ReturnOfNull"})
        public T createFromParcel(Parcel in) {
            Gson gson = new Gson();
            // This reads the single string written by writeToParcel. Any other parcel layout will
            // not parse.
            return (T) gson.fromJson(in.readString(), typeParameterClass);
        }

        @Override
        @SuppressWarnings("unchecked")
        public T[] newArray(int size) {
            // Array.newInstance gives an array of the real subclass type, so the unchecked cast
            // holds at runtime.
            return (T[]) Array.newInstance(typeParameterClass, size);
        }
    }
}
