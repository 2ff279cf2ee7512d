package com.taldavo.android.member.entities.provider.info;

/**
 * A kind of visit topic a provider takes.
 */
public class TopicType {
}
