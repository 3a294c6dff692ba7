/*
 * Holds one tracker event as a category, an action name and an optional label, built through the
 * constructors or the Builder. The constructors pick the category from the argument type: strings
 * and user actions give USER_EVENTS, system actions give SYSTEM_EVENTS, and enum actions are
 * stored by name.
 */
package com.galsalio.sdk.tracker;

/**
 * One analytics event: category, action and an optional label. User actions go to the
 * USER_EVENTS category, system actions to SYSTEM_EVENTS. An internalOnly event is not sent to an
 * outside tracker.
 */
public class EventInfo {

	public TrackingInfo.Category category;
	public String action;
	public String label;
	/**
	 * Set only by assigning the field directly; no constructor or builder method sets it.
	 */
	public boolean internalOnly = false;

	public EventInfo(String action) {
		this(TrackingInfo.Category.USER_EVENTS, action, null);
	}

	public EventInfo(TrackingInfo.UserActions action) {
		this(TrackingInfo.Category.USER_EVENTS, action.name(), null);
	}

	public EventInfo(TrackingInfo.UserActions action, String label) {
		this(TrackingInfo.Category.USER_EVENTS, action.name(), label);
	}

	public EventInfo(TrackingInfo.SystemActions action) {
		this(TrackingInfo.Category.SYSTEM_EVENTS, action.name(), null);
	}

	private EventInfo(TrackingInfo.Category category, String action, String label) {
		this.category = category;
		this.action = action;
		this.label = label;
	}

	@Override
	public String toString() {
		// The label part is dropped only when the label is null, so an empty label still ends the
		// string with a slash.
		return category + "/" + action + (label == null ? "" : "/" + label);
	}

	public static class Builder {
		/**
		 * Defaults to USER_EVENTS; action stays null unless set.
		 */
		private TrackingInfo.Category category = TrackingInfo.Category.USER_EVENTS;
		private String action;
		private String label;

		public Builder catgeory(TrackingInfo.Category category) {
			this.category = category;
			return this;
		}

		public Builder action(String action) {
			this.action = action;
			return this;
		}

		public Builder action(TrackingInfo.UserActions action) {
			return action(action.name());
		}

		public Builder label(String label) {
			this.label = label;
			return this;
		}

		public EventInfo build() {
			return new EventInfo(category, action, label);
		}
	}
}
