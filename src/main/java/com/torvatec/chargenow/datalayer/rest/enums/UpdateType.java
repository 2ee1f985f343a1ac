/*
 * Three bare constants describing the outcome of an update attempt.
 */
package com.torvatec.chargenow.datalayer.rest.enums;

public enum UpdateType {
    UPDATED_CREATED,
    NOT_NEED_UPDATE,
    ERROR
}
