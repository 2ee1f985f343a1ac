/*
 * Fieldless marker type whose class identity is its only information.
 */
package com.torvatec.chargenow.datalayer.events;

public class ChargingStationsCompletedEvent {}
