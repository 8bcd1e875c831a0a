/*
 * Holds one local push message and its wall-clock fire time.
 */
package com.brivitor.piratesjourney.utils.notification;

class PushData {
	String message;
	Long fireTime;
}
