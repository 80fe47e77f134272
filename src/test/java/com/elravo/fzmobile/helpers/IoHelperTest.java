/*
 * Round-trips IoHelper's two stores: string properties, where a default is returned while the key
 * is absent or removed, and saved objects, which are serialized under a name. A property and an
 * object may share a name without overwriting each other, and loading an object after removeObject
 * throws FileNotFoundException.
 */
package com.elravo.fzmobile.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.Context;

import com.elravo.fzmobile.common.Settings;
import com.elravo.fzmobile.service.SafeProvider;

import java.io.FileNotFoundException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class IoHelperTest {

    @Test
    public void propertiesAreStoredReadAndRemoved() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("dflt", IoHelper.getProperty(context, "news_number", "dflt"));
        IoHelper.setProperty(context, "news_number", "7");
        assertEquals("7", IoHelper.getProperty(context, "news_number", "dflt"));
        IoHelper.removeProperty(context, "news_number");
        assertEquals("dflt", IoHelper.getProperty(context, "news_number", "dflt"));
    }

    @Test
    public void savedObjectsComeBackAndStayApartFromProperties() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Settings settings = new Settings("key", "secret", "http://127.0.0.1:8080/", "1.2", "12", true);
        // The Settings are rebuilt from a SafeProvider copy of the provider before saving, and the
        // property with the same name is written afterwards to show that the two do not collide.
        IoHelper.saveObject(context, "ServiceSettings", new Settings(new SafeProvider(settings.getGameValuesProvider())));
        IoHelper.setProperty(context, "ServiceSettings", "plain");

        Settings loaded = IoHelper.loadObject(context, "ServiceSettings");
        assertEquals("key", loaded.getGameValuesProvider().getConsumerKey());
        assertEquals("12", loaded.getGameValuesProvider().getPlayerLevel());
        // The host string comes back exactly as it was given, trailing slash included.
        assertEquals("http://127.0.0.1:8080/", loaded.getHost().toString());
        assertEquals("plain", IoHelper.getProperty(context, "ServiceSettings", null));

        IoHelper.removeObject(context, "ServiceSettings");
        // A removed object fails to load with FileNotFoundException, not with null.
        try {
            IoHelper.loadObject(context, "ServiceSettings");
            fail("a removed object must not load");
        } catch (FileNotFoundException expected) {
        }
    }
}
