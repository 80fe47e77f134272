// Stand-in for the Facebook SDK's Profile: the stand-in sign-in fetches no profile.
package com.facebook;

public final class Profile {
}
