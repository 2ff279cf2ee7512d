/*
 * String codes naming application events, gathered in one place so every user of an event shares
 * the same value.
 */
package com.taldavo.android.member.tracking;

/**
 * Constants for application events.
 */
public class AppEvents {

	public static final String VISIT_COMPLETE = "Event_VC";
	public static final String TELEHEALTH_INVITE = "Event_THI";
	public static final String CHILD_ENROLLMENT = "Event_ECC";
	/**
	 * Adults and children get separate codes for enrollment, visit and appointment, so callers
	 * pick the constant that matches the patient.
	 */
	public static final String ADULT_ENROLLMENT = "Event_ECA";
	public static final String ADULT_VISIT = "Event_VSA";
	public static final String CHILD_VISIT = "Event_VSC";
	public static final String MESSAGE_SENT = "Event_MMS";
	public static final String ADULT_APPOINTMENT_SCHEDULED = "Event_AMA";
	public static final String CHILD_APPOINTMENT_SCHEDULED = "Event_AMC";

}
