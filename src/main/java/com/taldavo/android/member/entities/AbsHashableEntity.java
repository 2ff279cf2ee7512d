package com.taldavo.android.member.entities;

import java.util.Arrays;

/**
 * Base implementation for entities that want to support equality and hashCode
 */
public abstract class AbsHashableEntity extends AbsEntity {

    @Override
    public boolean equals(Object obj) {
        // Only the getHashable arrays are compared, element by element. Two different subclasses
        // with equal arrays are therefore equal.
        return obj != null && obj instanceof AbsHashableEntity &&
                Arrays.equals(((AbsHashableEntity) obj).getHashable(), this.getHashable());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(getHashable());
    }

    protected abstract Object[] getHashable();
}
