/*
 * Receives UserSettings change codes after a setting changes value.
 */
package eu.quaneno.core;

public interface UserSettingsObserver
{
	void onUserSettingsChanged(int property);
}
