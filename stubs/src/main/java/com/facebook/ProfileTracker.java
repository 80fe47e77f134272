// Stand-in for the Facebook SDK's ProfileTracker: the stand-in sign-in fetches no profile, so it is never called.
package com.facebook;

public abstract class ProfileTracker {
    protected abstract void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile);

    public void stopTracking() {
    }
}
