/*
 * Connection states whose overrides decide what GoogleAPIConnection.connect and disconnect do:
 * CLOSED starts a sign-in, CREATED and OPENED sign out, and every other call falls to the empty
 * defaults below.
 */
package com.torvatec.chargenow.client;

public enum State {

    CREATED {
        @Override
        void disconnect(GoogleAPIConnection googleConnection) {
            googleConnection.onSignOut();
        }
    },

    OPENING {
    },

    OPENED {
        @Override
        void disconnect(GoogleAPIConnection googleConnection) {
            googleConnection.onSignOut();
        }
    },

    CLOSED {
        @Override
        void connect(GoogleAPIConnection googleConnection) {
            googleConnection.onSignIn();
        }
    };

    void connect(GoogleAPIConnection googleConnection) {
    }

    void disconnect(GoogleAPIConnection googleConnection) {
    }
}
