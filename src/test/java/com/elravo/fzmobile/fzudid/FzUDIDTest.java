package com.elravo.fzmobile.fzudid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.elravo.fzmobile.helpers.SystemHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;

/** The overlay's device id: asked of the FzUDID services on the device, kept per host. */
@RunWith(RobolectricTestRunner.class)
public class FzUDIDTest {

	@Test
	public void idComesThroughTheServiceBinderAndIsKept() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		URI host = URI.create("http://127.0.0.1:1/");
		String hostKey = FzUDID_manager.hostForURI(host);
		SharedPreferences prefs = app.getSharedPreferences(FzUDID_manager.PREFS_NAME, 0);
		Intent ask = new Intent(FzUDID_service.FZUDID_GET_ACTION).setComponent(new ComponentName(app, FzUDID_service.class));
		FzUDID_service service = Robolectric.buildService(FzUDID_service.class).create().get();

		// Nothing on the device knows an id yet; the server then gives one
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(ask, ask.getComponent(),
				service.onBind(new Intent(ask).putExtra(FzUDID_service.FZUDID_HOST_KEY, hostKey)));
		FzUDID_manager.sync(app, host);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(FzUDID_manager.getFzUDID());
		FzUDID_manager.setNewFzUDID(app, "udid-7", host);

		// A fresh install: its store is empty, the service that has the id hands it over
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(ask, ask.getComponent(),
				service.onBind(new Intent(ask).putExtra(FzUDID_service.FZUDID_HOST_KEY, hostKey)));
		prefs.edit().clear().commit();
		FzUDID_manager.sync(app, host);
		assertFalse(FzUDID_manager.isInitialized());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("udid-7", SystemHelper.getFzUDID());
		assertEquals("udid-7", prefs.getString(FzUDID_manager.getKeyForHost(hostKey), null));
	}
}
