/*
 * Application subclass that adds nothing and inherits all behaviour from ConferenceApp unchanged.
 */
package com.valtavia.conference.mum2013;

import com.valtavia.conference.ConferenceApp;

public class Mum2013App extends ConferenceApp {
	
}
