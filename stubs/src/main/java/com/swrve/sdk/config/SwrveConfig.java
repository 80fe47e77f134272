// Stand-in for the Swrve analytics SDK (com.swrve.sdk.config.SwrveConfig): only the members the game calls.
package com.swrve.sdk.config;

public class SwrveConfig {
    private SwrveStack selectedStack = SwrveStack.US;

    public void setSelectedStack(SwrveStack stack) {
        selectedStack = stack;
    }

    public SwrveStack getSelectedStack() {
        return selectedStack;
    }
}
