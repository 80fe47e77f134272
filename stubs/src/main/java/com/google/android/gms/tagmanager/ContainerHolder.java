// Stand-in for Google Tag Manager (com.google.android.gms.tagmanager.ContainerHolder): the holder
// type GTMSingleton keeps; nothing in the game calls its members.
package com.google.android.gms.tagmanager;

/**
 * Unlike the Tag Manager interface, this declares no methods, not even getContainer.
 */
public interface ContainerHolder {
}
