/*
 * Callback contract for app notification events tagged with an app type, and for call events.
 */
package notification;

public interface PendingTask
{
	void onEvent(NotificationData.AppType appType, NotificationEvent event);

	void onCall(NotificationEvent event);
}
