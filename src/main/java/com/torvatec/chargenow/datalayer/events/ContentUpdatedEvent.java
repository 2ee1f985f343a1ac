/*
 * Empty marker class that carries no data beyond its own type.
 */
package com.torvatec.chargenow.datalayer.events;

public class ContentUpdatedEvent {

}
