package com.google.firebase.iid;

/**
 * Stand-in for Firebase's instance id result, which cannot be had here: the id and token that the
 * stand-in FirebaseInstanceId made on this device.
 */
public interface InstanceIdResult {
    String getId();

    String getToken();
}
