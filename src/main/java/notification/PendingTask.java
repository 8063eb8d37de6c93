package notification;

public final class PendingTask
{
}
