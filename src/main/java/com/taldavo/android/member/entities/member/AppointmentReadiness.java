package com.taldavo.android.member.entities.member;

import com.taldavo.android.member.entities.AbsEntity;
import com.taldavo.android.member.entities.AbsParcelableEntity;

/**
 * Defines an appointment readiness status object detailing whether or not the member is ready for their appointment.
 */
public class AppointmentReadiness extends AbsEntity {

    /**
     * Android reads this public static field named CREATOR to rebuild the object from a Parcel, so
     * its name and modifiers must stay as they are.
     */
    public static final AbsParcelableEntity.AbsParcelableCreator<AppointmentReadiness> CREATOR = new AbsParcelableEntity.AbsParcelableCreator<>(AppointmentReadiness.class);

    private boolean enrolled; // whether the member is enrolled in the transaction or not
    private boolean techCheckEnabled;   // whether tech check is enabled
    private Boolean techCheckPassed;     // if tech check is run, whether or not it was passed successfully; not present otherwise
    private boolean readyForAppointment; // whether the member is ready for the appointment

    /**
     * True if the member IS enrolled; false otherwise
     * @return true if the member IS enrolled; false otherwise
     */
    private boolean getEnrolled() {
        // The getter and setter for enrolled are private, so other classes cannot read or change
        // the enrolled state through this class.
        return enrolled;
    }

    /**
     * Set to true if the member IS enrolled; false otherwise
     * @param enrolled Set to true if the member IS enrolled; false otherwise
     */
    @SuppressWarnings("unused")
    private void setEnrolled(boolean enrolled) {
        this.enrolled = enrolled;
    }

    /**
     * True if tech check is enabled; false otherwise.
     *
     * @return True if tech check is enabled; false otherwise.
     */
    public boolean getTechCheckEnabled() {
        return techCheckEnabled;
    }

    /**
     * Set this value to true if tech check is enabled; false otherwise.
     *
     * @param techCheckEnabled Set this value to true if tech check is enabled; false otherwise.
     */
    public void setTechCheckEnabled(boolean techCheckEnabled) {
        this.techCheckEnabled = techCheckEnabled;
    }

    /**
     * Returns true if tech check is enabled, has been run, and has passed; false otherwise.
     * @return True if tech check is enabled, has been run, and has passed; false otherwise.
     */
    public boolean isTechCheckReady() {
        // The null check must stay before techCheckPassed is unboxed, because unboxing a null
        // Boolean throws NullPointerException. A passed check still gives false while tech check
        // is disabled.
        return techCheckEnabled && techCheckPassed != null && techCheckPassed;

    }

    /**
     * Returns whether tech check has passed for this user, or null if tech check has not been performed.
     *
     * @return whether tech check has passed for this user, or null if tech check has not been performed.
     */
    public Boolean getTechCheckPassed() {
        // Returns the boxed value, so callers must handle null, which means the check was not run,
        // as distinct from false, which means it failed.
        return techCheckPassed;
    }

    /**
     * Sets if tech check has passed for this user.
     *
     * @param techCheckPassed If tech check has passed for this user, null if tech
     *                        has not been performed.
     */
    public void setTechCheckPassed(Boolean techCheckPassed) {
        this.techCheckPassed = techCheckPassed;
    }

    /**
     * True if the member is ready for the appointment; false otherwise
     * @return True if the member is ready for the appointment; false otherwise
     */
    public boolean getReadyForAppointment() {
        // readyForAppointment is kept on its own and is not derived from enrolled or the tech
        // check state.
        return readyForAppointment;
    }

    /**
     * Set to true if the member is ready for the appointment; false otherwise
     * @param readyForAppointment Set to true if the member is ready for the appointment; false otherwise
     */
    public void setReadyForAppointment(boolean readyForAppointment) {
        this.readyForAppointment = readyForAppointment;
    }

}
