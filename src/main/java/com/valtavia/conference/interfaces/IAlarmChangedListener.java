package com.valtavia.conference.interfaces;

/**
 * Notified when an alarm changes. isActive is its new state.
 */
public interface IAlarmChangedListener {

	public void onAlarmChanged(boolean isActive, int alarmId);

}
