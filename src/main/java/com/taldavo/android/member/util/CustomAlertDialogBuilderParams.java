/*
 * Holds the content and button setup of a custom alert dialog and lets it be written to and
 * rebuilt from a Parcel. Callers fill it through buildOneButtonDialog or buildTwoButtonDialog,
 * which both end in buildButtons, plus the title and button-style setters. The private Parcel
 * constructor, reached through CREATOR, reads the fields in exactly the order writeToParcel writes
 * them, so the two must always change together. Booleans travel as ints, 1 for true and 0 for
 * false.
 */
package com.taldavo.android.member.util;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * What CustomAlertDialogFragment shows: title, message and up to two buttons. A text wins over
 * the resource id of the same item. The message is parcelled as a CharSequence, so styled text
 * keeps its spans.
 */
public class CustomAlertDialogBuilderParams implements Parcelable {

    /**
     * Android finds the Parcelable factory through this public static CREATOR field;
     * createFromParcel hands the Parcel to the private constructor.
     */
    public static final Creator<CustomAlertDialogBuilderParams> CREATOR = new Creator<CustomAlertDialogBuilderParams>() {
        @Override
        public CustomAlertDialogBuilderParams createFromParcel(Parcel in) {
            return new CustomAlertDialogBuilderParams(in);
        }

        @Override
        public CustomAlertDialogBuilderParams[] newArray(int size) {
            return new CustomAlertDialogBuilderParams[size];
        }
    };

    private String titleText;
    private int titleResId;
    private CharSequence messageText;
    private int messageResId;
    /**
     * Holds 1 or 2 once a builder has run, and 0 before that.
     */
    private int numButtons;
    private boolean hasPositiveButton;
    private boolean hasNegativeButton;
    private String positiveButtonText;
    private int positiveButtonResId;
    private int positiveButtonTextStyleId;
    private String negativeButtonText;
    private int negativeButtonResId;
    private int negativeButtonTextStyleId;
    private boolean cancelable;

    public CustomAlertDialogBuilderParams() {
    }

    /**
     * Each read must match the type and position of the write in writeToParcel; one read out of
     * order shifts every value after it.
     */
    private CustomAlertDialogBuilderParams(Parcel in) {
        titleText = in.readString();
        titleResId = in.readInt();
        // Pairs with TextUtils.writeToParcel in writeToParcel; a plain readString would not read
        // that format.
        messageText = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(in);
        messageResId = in.readInt();
        numButtons = in.readInt();
        hasPositiveButton = in.readInt() != 0;
        hasNegativeButton = in.readInt() != 0;
        positiveButtonText = in.readString();
        positiveButtonResId = in.readInt();
        positiveButtonTextStyleId = in.readInt();
        negativeButtonText = in.readString();
        negativeButtonResId = in.readInt();
        negativeButtonTextStyleId = in.readInt();
        cancelable = in.readInt() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(titleText);
        dest.writeInt(titleResId);
        TextUtils.writeToParcel(messageText, dest, flags);
        dest.writeInt(messageResId);
        dest.writeInt(numButtons);
        dest.writeInt(hasPositiveButton ? 1 : 0);
        dest.writeInt(hasNegativeButton ? 1 : 0);
        dest.writeString(positiveButtonText);
        dest.writeInt(positiveButtonResId);
        dest.writeInt(positiveButtonTextStyleId);
        dest.writeString(negativeButtonText);
        dest.writeInt(negativeButtonResId);
        dest.writeInt(negativeButtonTextStyleId);
        dest.writeInt(cancelable ? 1 : 0);
    }

    /**
     * 0 means the parcel carries no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * A single positive button.
     */
    public void buildOneButtonDialog(CharSequence message, int buttonResId, boolean cancelable) {
        // messageResId is left as it was, so any resource id set earlier stays beside the text.
        messageText = message;
        // Passing 0 clears any negative button id left by an earlier two-button build.
        buildButtons(1, buttonResId, 0, cancelable);
    }

    /**
     * messageText is not touched, so a text set earlier still wins over this id.
     */
    public void buildOneButtonDialog(int messageResId, int buttonResId, boolean cancelable) {
        this.messageResId = messageResId;
        buildButtons(1, buttonResId, 0, cancelable);
    }

    public void buildTwoButtonDialog(CharSequence message, int positiveButtonResId, int negativeButtonResId,
            boolean cancelable) {
        messageText = message;
        buildButtons(2, positiveButtonResId, negativeButtonResId, cancelable);
    }

    /**
     * Sets every button field on each call, so a later builder fully replaces an earlier one. The
     * positive button is always on, and the negative one only when numButtons is 2. For example,
     * buildTwoButtonDialog(msg, a, b, true) gives numButtons 2, both flags true, ids a and b, and
     * cancelable true.
     */
    private void buildButtons(int numButtons, int positiveButtonResId, int negativeButtonResId, boolean cancelable) {
        this.numButtons = numButtons;
        hasPositiveButton = true;
        this.positiveButtonResId = positiveButtonResId;
        hasNegativeButton = numButtons == 2;
        this.negativeButtonResId = negativeButtonResId;
        this.cancelable = cancelable;
    }

    public String getTitleText() {
        return titleText;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public int getTitleResId() {
        return titleResId;
    }

    public void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    public CharSequence getMessageText() {
        return messageText;
    }

    public int getMessageResId() {
        return messageResId;
    }

    public int getNumButtons() {
        return numButtons;
    }

    /**
     * False until one of the builders has run.
     */
    public boolean isHasPositiveButton() {
        return hasPositiveButton;
    }

    public boolean isHasNegativeButton() {
        return hasNegativeButton;
    }

    public String getPositiveButtonText() {
        return positiveButtonText;
    }

    public int getPositiveButtonResId() {
        return positiveButtonResId;
    }

    public int getPositiveButtonTextStyleId() {
        return positiveButtonTextStyleId;
    }

    /**
     * The builders never touch the style ids, so they may be set before or after a builder.
     */
    public void setPositiveButtonTextStyleId(int positiveButtonTextStyleId) {
        this.positiveButtonTextStyleId = positiveButtonTextStyleId;
    }

    public String getNegativeButtonText() {
        return negativeButtonText;
    }

    public int getNegativeButtonResId() {
        return negativeButtonResId;
    }

    public int getNegativeButtonTextStyleId() {
        return negativeButtonTextStyleId;
    }

    public void setNegativeButtonTextStyleId(int negativeButtonTextStyleId) {
        this.negativeButtonTextStyleId = negativeButtonTextStyleId;
    }

    /**
     * False until a builder sets it.
     */
    public boolean isCancelable() {
        return cancelable;
    }
}
