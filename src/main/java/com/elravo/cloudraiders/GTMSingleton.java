/*
 * Holds one process-wide Tag Manager ContainerHolder; the getter returns null until
 * setContainerHolder is called.
 */
package com.elravo.cloudraiders;

import com.google.android.gms.tagmanager.ContainerHolder;

public class GTMSingleton
{
	private static ContainerHolder containerHolder;

	private GTMSingleton()
	{
	}

	public static ContainerHolder getContainerHolder()
	{
		return containerHolder;
	}

	public static void setContainerHolder(ContainerHolder c)
	{
		containerHolder = c;
	}
}
