package com.sonyericsson.album.faceeditor.model;

/**
 * Enum class for candidate item type.
 */
public enum CandidateItemType {
    /**
     * Candidate list item type is ADD NEW PERSON.
     */
    ADD_NEW_PERSON,
    /**
     * Candidate list item type is CONTACTS.
     */
    CONTACTS,
    /**
     * Candidate list item type is EXISTING TAG.
     */
    EXISTING_TAG;
}
