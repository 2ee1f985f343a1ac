/*
 * Data-free marker class whose meaning lies entirely in its type.
 */
package com.torvatec.chargenow.datalayer.events;

public class StopChargingEvent {}
