package com.elravo.fzmobile.fzudid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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

	/** The intent FzUDID_manager binds the service with for a host. */
	private static Intent ask(String hostKey) {
		// The host key goes into the data URI, so intents for different hosts are not equal and
		// are bound separately.
		return new Intent(FzUDID_service.FZUDID_GET_ACTION, Uri.parse("fzudid:" + hostKey))
				.setComponent(new ComponentName(RuntimeEnvironment.getApplication(), FzUDID_service.class));
	}

	@Test
	public void idComesThroughTheServiceBinderAndIsKept() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		URI host = URI.create("http://127.0.0.1:1/");
		String hostKey = FzUDID_manager.hostForURI(host);
		SharedPreferences prefs = app.getSharedPreferences(FzUDID_manager.PREFS_NAME, 0);
		Intent ask = ask(hostKey);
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
		// Clearing the store after the service holds the id is what a fresh install looks like.
		prefs.edit().clear().commit();
		FzUDID_manager.sync(app, host);
		// sync is not finished until the bind callback runs on the main looper.
		assertFalse(FzUDID_manager.isInitialized());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("udid-7", SystemHelper.getFzUDID());
		// The id handed over is written back under the host's key.
		assertEquals("udid-7", prefs.getString(FzUDID_manager.getKeyForHost(hostKey), null));
	}

	@Test
	public void eachHostGetsItsOwnBinderAndAnUnbindableServiceIsSkipped() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences prefs = app.getSharedPreferences(FzUDID_manager.PREFS_NAME, 0);
		prefs.edit().putString(FzUDID_manager.getKeyForHost("1"), "udid-1").putString(FzUDID_manager.getKeyForHost("2"), "udid-2").commit();
		FzUDID_service service = Robolectric.buildService(FzUDID_service.class).create().get();
		// as the system does: onBind once per distinct binding intent (extras not compared), its binder
		// kept for that intent
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(ask("1")).setData(null), ask("1").getComponent(),
				service.onBind(ask("1").putExtra(FzUDID_service.FZUDID_HOST_KEY, "1")));
		for (String host : new String[] {"1", "2"})
			shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(ask(host), ask(host).getComponent(),
					service.onBind(ask(host).putExtra(FzUDID_service.FZUDID_HOST_KEY, host)));
		// With the store empty, each id can only come through its host's own binder.
		prefs.edit().clear().commit();
		FzUDID_manager.sync(app, "1");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("udid-1", FzUDID_manager.getFzUDID());
		FzUDID_manager.sync(app, "2");
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("udid-2", FzUDID_manager.getFzUDID());

		// a matched service that cannot be bound: the search goes on and ends
		prefs.edit().clear().commit();
		// From here every bind to the service fails.
		shadowOf(app).declareComponentUnbindable(ask("3").getComponent());
		FzUDID_manager.sync(app, "3");
		// A failed bind ends sync at once, with no id.
		assertTrue(FzUDID_manager.isInitialized());
		assertNull(SystemHelper.getFzUDID());
	}
}
