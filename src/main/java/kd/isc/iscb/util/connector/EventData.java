/*
 * Carries one fired event to its handler: the binding it matched, the entity, event, boid, state,
 * data payload and an optional error, all fixed at construction and read through getters.
 */
package kd.isc.iscb.util.connector;

import kd.isc.iscb.util.connector.EventBindingCache.EventArgs;

public class EventData {

	private EventArgs args;
	private String entity;
	private String event;
	private String boid;
	private String state;
	private String data;
	private String error;

	public EventData(EventArgs args, String entity, String event, String boid, String state, String data, String error) {
		this.args = args;
		this.entity = entity;
		this.event = event;
		this.boid = boid;
		this.state = state;
		this.data = data;
		this.error = error;
	}

	/**
	 * Same as the full constructor but with no error, so getError returns null.
	 */
	public EventData(EventArgs args, String entity, String event, String boid, String state, String data) {
		this.args = args;
		this.entity = entity;
		this.event = event;
		this.boid = boid;
		this.state = state;
		this.data = data;
		this.error = null;
	}

	public EventArgs getArgs() {
		return args;
	}

	public String getEntity() {
		return entity;
	}

	public String getEvent() {
		return event;
	}

	public String getBoid() {
		return boid;
	}

	public String getState() {
		return state;
	}

	public String getData() {
		return data;
	}

	public String getError() {
		return error;
	}

}
