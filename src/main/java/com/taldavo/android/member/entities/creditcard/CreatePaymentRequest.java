package com.taldavo.android.member.entities.creditcard;

import android.support.annotation.NonNull;

import com.taldavo.android.member.entities.AbsParcelableEntity;
import com.google.gson.annotations.Expose;

/**
 * This class represents the request data for creating a credit card payment method.
 */
public class CreatePaymentRequest extends AbsParcelableEntity {

    /**
     * Android finds the Parcelable creator through a public static field named CREATOR. Renaming
     * or removing it breaks unparceling of this request.
     */
    public static final AbsParcelableCreator<CreatePaymentRequest> CREATOR = new AbsParcelableCreator<>(
            CreatePaymentRequest.class);

    @Expose
    private String nameOnCard;
    @Expose
    private String creditCardNumber;
    /**
     * Month and year are primitive ints, so an unset value reads back as 0, never null.
     */
    @Expose
    private int creditCardMonth;
    @Expose
    private int creditCardYear;
    @Expose
    private String creditCardZip;
    @Expose
    private String creditCardSecCode;
    @Expose
    private String address1;
    @Expose
    private String address2;
    @Expose
    private String city;
    @Expose
    private String state;
    @Expose
    private String country;

    /**
     * @return Name as it appears on the credit card account.
     */
    public String getNameOnCard() {
        return nameOnCard;
    }

    /**
     * Set name as it appears on the credit card account.
     */
    public void setNameOnCard(@NonNull String nameOnCard) {
        // @NonNull is only a static-analysis hint. The setter stores whatever it is given, null
        // included.
        this.nameOnCard = nameOnCard;
    }

    /**
     * @return Credit card number.
     */
    public String getCreditCardNumber() {
        return creditCardNumber;
    }

    /**
     * Set credit card number.
     */
    public void setCreditCardNumber(@NonNull String creditCardNumber) {
        this.creditCardNumber = creditCardNumber;
    }

    /**
     * @return Expiration month.
     */
    public int getCreditCardMonth() {
        return creditCardMonth;
    }

    /**
     * Set expiration month.
     */
    public void setCreditCardMonth(@NonNull int creditCardMonth) {
        this.creditCardMonth = creditCardMonth;
    }

    /**
     * @return Expiration year.
     */
    public int getCreditCardYear() {
        return creditCardYear;
    }

    /**
     * Set expiration year.
     */
    public void setCreditCardYear(@NonNull int creditCardYear) {
        this.creditCardYear = creditCardYear;
    }

    /**
     * @return Zip code of the credit card account.
     */
    public String getCreditCardZip() {
        return creditCardZip;
    }

    /**
     * Set zip code of the credit card account.
     */
    public void setCreditCardZip(@NonNull String creditCardZip) {
        this.creditCardZip = creditCardZip;
    }

    /**
     * @return Security code for the credit card.
     */
    public String getCreditCardSecCode() {
        return creditCardSecCode;
    }

    /**
     * Set security code for the credit card.
     */
    public void setCreditCardSecCode(@NonNull String creditCardSecCode) {
        this.creditCardSecCode = creditCardSecCode;
    }

    /**
     * @return First line of the card holder's address.
     */
    public String getAddress1() {
        return address1;
    }

    /**
     * Set first line of the card holder's address.
     */
    public void setAddress1(String address) {
        this.address1 = address;
    }

    /**
     * @return Second line of the card holder's address.
     */
    public String getAddress2() {
        return address2;
    }

    /**
     * Set second line of the card holder's address.
     */
    public void setAddress2(String address) {
        this.address2 = address;
    }

    /**
     * @return Name of the city where the card holder lives.
     */
    public String getCity() {
        return city;
    }

    /**
     * Set name of the city where the card holder lives.
     */
    public void setCity(String city) {
        this.city = city;
    }

    /**
     * @return State or province code of the card holder's address.
     */
    public String getState() {
        return state;
    }

    /**
     * Set state or province code of the card holder's address.
     */
    public void setState(String state) {
        this.state = state;
    }

    /**
     * Set code of the country where the card holder lives.
     */
    public void setCountry(String country) {
        // The country setter sits before its getter. File order has no effect on Gson, which maps
        // fields by name.
        this.country = country;
    }

    /**
     * @return Code of the country where the card holder lives.
     */
    public String getCountry() {
        return country;
    }
}
