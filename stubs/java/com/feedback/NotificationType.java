package com.feedback;

/**
 * Stand-in for the feedback SDK's NotificationType: how a new reply would be announced.
 */
public enum NotificationType {
	AlertDialog, Notification
}
