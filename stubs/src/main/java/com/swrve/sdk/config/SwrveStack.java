// Stand-in for the Swrve analytics SDK (com.swrve.sdk.config.SwrveStack): the data-centre choice.
package com.swrve.sdk.config;

public enum SwrveStack {
    US, EU
}
