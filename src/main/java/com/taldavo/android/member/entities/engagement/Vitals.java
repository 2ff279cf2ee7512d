/*
 * Stores four optional readings as boxed numbers, so a reading the member left out stays null
 * rather than becoming zero. Each reading has its own getter and setter.
 */
package com.taldavo.android.member.entities.engagement;

import com.taldavo.android.member.entities.AbsParcelableEntity;

/**
 * The member's vitals; a value not given is null.
 */
public class Vitals extends AbsParcelableEntity {
    public static final AbsParcelableCreator<Vitals> CREATOR = new AbsParcelableCreator<>(Vitals.class);

    /**
     * Boxed types let null mean "not given". Unboxing a null getter result into a double or int
     * throws NullPointerException.
     */
    private Double weight;
    private Double temperature;
    private Integer systolic;
    private Integer diastolic;

    public Double getWeight() {
        return weight;
    }

    public void setWeight(Double weight) {
        this.weight = weight;
    }

    public Double getTemperature() {
        return temperature;
    }

    public void setTemperature(Double temperature) {
        this.temperature = temperature;
    }

    public Integer getSystolic() {
        return systolic;
    }

    public void setSystolic(Integer systolic) {
        this.systolic = systolic;
    }

    public Integer getDiastolic() {
        return diastolic;
    }

    public void setDiastolic(Integer diastolic) {
        this.diastolic = diastolic;
    }
}
