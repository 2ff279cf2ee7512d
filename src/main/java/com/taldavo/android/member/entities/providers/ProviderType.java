package com.taldavo.android.member.entities.providers;

import com.taldavo.android.member.entities.AbsHashableEntity;
import com.taldavo.android.member.entities.AbsParcelableEntity;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

/**
 * This class is used to identify the specialty and/or type of provider by name.
 */
public class ProviderType extends AbsHashableEntity {

    public static final AbsParcelableEntity.AbsParcelableCreator<ProviderType> CREATOR = new AbsParcelableEntity.AbsParcelableCreator<>(
            ProviderType.class);

    @Expose
    private String resourceKey;
    @Expose
    @SerializedName("value")
    private String name;

    /**
     * The resource key of the specialty type
     *
     * @return
     */
    public String getResourceKey() {

        return resourceKey;
    }

    /**
     * Get the name of the specialty/type
     *
     * @return
     */
    public String getName() {

        return name;
    }

    /**
     * Only resourceKey is handed out as hashable. The display name has no effect on anything
     * derived from this array.
     */
    @Override
    protected Object[] getHashable() {

        return new Object[]{resourceKey};
    }
}
