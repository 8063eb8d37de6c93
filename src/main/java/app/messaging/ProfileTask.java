/*
 * Subtype of ProfileListener that adds no members of its own.
 */
package app.messaging;

import callback.ProfileListener;

public abstract interface ProfileTask extends ProfileListener
{
}
