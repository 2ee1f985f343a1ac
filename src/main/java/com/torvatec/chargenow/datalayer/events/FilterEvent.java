/*
 * Marker class with no fields, signalling by its type alone.
 */
package com.torvatec.chargenow.datalayer.events;

public class FilterEvent {}
