/*
 * Callback receiving a friends response, its success flag and Facebook ID.
 */
package com.elravo.cloudraiders;

public interface FFFListener {
    public void FriendsLoaded(String result, boolean successful, String facebookID);
}
