package com.valtavia.conference.interfaces;

/**
 * Notified when an alarm changes. isSession is true for a session alarm and false for a paper
 * alarm, and alarmId is that session's or paper's id.
 */
public interface IAlarmChangedListener {

	public void onAlarmChanged(boolean isSession, int alarmId);

}
