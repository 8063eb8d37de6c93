package app.messaging;

import app.ble.listener.ProfileListener;

public abstract interface ProfileTask extends ProfileListener
{
}
