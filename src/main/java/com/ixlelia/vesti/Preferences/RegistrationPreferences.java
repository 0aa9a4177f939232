/*
 * Two string constants naming registration-state flags; the class holds no logic.
 */
package com.ixlelia.vesti.Preferences;

public class RegistrationPreferences {
    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";
}
