package com.elravo.cloudraiders;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.android.vending.billing.InAppBillingService;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PurchasesTest.ShadowEngine.class)
public class PurchasesTest {

    /** The engine's billing natives: what reached it. */
    @Implements(SDLMain.class)
    public static class ShadowEngine {
        static final List<String> calls = Collections.synchronizedList(new ArrayList<String>());

        @Implementation
        protected static void mcNativeBiling(int aPriority, int aCents, int aAmount, int aSource, int aExp) {
            // A refused purchase shows as "fail 1,0,0,0,0".
            calls.add("fail " + aPriority + "," + aCents + "," + aAmount + "," + aSource + "," + aExp);
        }

        @Implementation
        protected static void mcPayedForItem(String data, int dollars, int orderID, int followOrderID) {
            // The format is "paid <dollars> <orderID> <data>", and the tests parse data from the
            // first '{'.
            calls.add("paid " + dollars + " " + orderID + " " + data);
        }
    }

    /** The activity's billing parts as SDLActivity.onCreate makes them; a new call is a restart. */
    private void start() throws Exception {
        // PurchaseDatabase keeps a static singleton. Clearing it makes each start open the
        // database anew, as after a restart, while stored purchases stay.
        Field db = PurchaseDatabase.class.getDeclaredField("mSingleton");
        db.setAccessible(true);
        db.set(null, null);
        SDLActivity a = Robolectric.buildActivity(SDLActivity.class).get();
        SDLActivity.mSingleton = a;
        SDLActivity.mNewBilling = new NewBilling(a);
        a.mItemObserver = new ItemObserver(a);
    }

    private static void idle() {
        // This advances the main looper by one ItemObserver poll period so its timed check runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ItemObserver.POLL_MS));
    }

    private static List<String> inventory() {
        ShadowEngine.calls.clear();
        // mcSetFlag(91, 0) is how this helper runs the inventory check. The calls it causes are
        // the purchases handed to the engine.
        SDLMain.mcSetFlag(91, 0);
        return new ArrayList<String>(ShadowEngine.calls);
    }

    @Before
    public void setUp() throws Exception {
        // The billing service keeps prices and a pending paid answer in static state, so they are
        // reset between tests.
        InAppBillingService.reset();
        // namespaceType is static, so a value changed by one test would carry into the next.
        Consts.namespaceType = Consts.NamespaceType.NAMESPACE_REGULAR;
        ShadowEngine.calls.clear();
        SDLMain.jni_SetProcessPayments(true);
        start();
    }

    /** Prices of registered SKUs the store knows; an unpaid request, or one for a SKU the store does
     *  not know, is a failure to the engine; a paid one is a purchase, kept over a restart and
     *  handed again by the inventory check until the game and its server have both received it. */
    @Test
    public void purchaseReachesEngineUntilBothReceipts() throws Exception {
        SDLMain.jni_registerSKU("gold_1");
        SDLMain.jni_registerSKU("gold_2");
        InAppBillingService.setPrice("gold_1", "2,99 €");
        SDLMain.jni_querySKU();
        assertEquals("2,99 €", SDLMain.jni_getDisp("gold_1"));
        // gold_2 is registered but the store has no price for it, so its display text is empty.
        assertEquals("", SDLMain.jni_getDisp("gold_2"));

        // The store was not told to pay, so the engine gets a failure and the inventory stays
        // empty.
        SDLMain.payForItem("gold_1", 1, 7, 500, 299, "{\"pack\":1}");
        assertEquals(List.of("fail 1,0,0,0,0"), ShadowEngine.calls);
        assertEquals(List.of(), inventory());

        ShadowEngine.calls.clear();
        // This arms one paid answer. The gold_2 request is refused without using it, so the answer
        // is still waiting for the next gold_1 request.
        InAppBillingService.payNextRequest();
        SDLMain.payForItem("gold_2", 1, 7, 500, 299, "{}");
        assertEquals(List.of("fail 1,0,0,0,0"), ShadowEngine.calls);
        ShadowEngine.calls.clear();
        SDLMain.payForItem("gold_1", 1, 7, 500, 299, "{\"pack\":1}");
        assertEquals(1, ShadowEngine.calls.size());
        String paid = ShadowEngine.calls.get(0);
        assertTrue(paid, paid.startsWith("paid 500 "));
        JSONObject data = new JSONObject(paid.substring(paid.indexOf('{')));
        assertEquals("gold_1", data.getString("productId"));
        JSONObject payload = new JSONObject(data.getString("developerPayload"));
        assertEquals("{\"pack\":1}", payload.getString("json"));
        assertEquals(299, payload.getInt("cents"));
        // The order id is the third space-separated field.
        int order = Integer.parseInt(paid.split(" ")[2]);

        start();
        assertEquals(List.of(paid), inventory());
        // The game's receipt alone is not enough, so after a restart the purchase is handed again.
        SDLMain.billingReceived();
        idle();
        start();
        assertEquals(List.of(paid), inventory());
        // A server receipt for a different order id leaves the purchase in place.
        SDLMain.billingServerReceived(order + 1);
        idle();
        assertEquals(List.of(paid), inventory());
        // Only once both receipts are in, with the matching order id, is the purchase dropped. A
        // restart does not bring it back.
        SDLMain.billingServerReceived(order);
        idle();
        assertEquals(List.of(), inventory());
        start();
        assertEquals(List.of(), inventory());
    }

    /** Tmarket and Shanda builds and fortumo/amazon items do not ask the store. */
    @Test
    public void otherStoresSkipBilling() throws Exception {
        InAppBillingService.setPrice("gold_1", "2,99 €");
        InAppBillingService.payNextRequest();
        Consts.namespaceType = Consts.NamespaceType.NAMESPACE_TMARKET;
        SDLMain.payForItem("gold_1", 1, 7, 500, 299, "{}");
        Consts.namespaceType = Consts.NamespaceType.NAMESPACE_SHANDA;
        SDLMain.payForItem("gold_1", 1, 7, 500, 299, "{}");
        Consts.namespaceType = Consts.NamespaceType.NAMESPACE_REGULAR;
        SDLMain.payForItem("fortumo_gold", 1, 7, 500, 299, "{}");
        SDLMain.payForItem("amazon.gold", 1, 7, 500, 299, "{}");
        assertEquals(List.of(), ShadowEngine.calls);
        assertEquals(List.of(), inventory());

        // the paid answer was still waiting for the store's next request
        SDLMain.payForItem("gold_1", 1, 7, 500, 299, "{}");
        // The paid answer armed before the skipped requests is used here.
        assertEquals(1, ShadowEngine.calls.size());
        assertTrue(ShadowEngine.calls.get(0).startsWith("paid 500 "));
    }

    /** While the engine takes no payments a paid purchase is kept, and the first inventory check
     *  after it takes them hands the purchase on. */
    @Test
    public void paidPurchaseWaitsForProcessPayments() throws Exception {
        SDLMain.jni_SetProcessPayments(false);
        InAppBillingService.setPrice("gold_1", "2,99 €");
        InAppBillingService.payNextRequest();
        SDLMain.payForItem("gold_1", 1, 7, 500, 299, "{}");
        assertEquals(List.of(), ShadowEngine.calls);
        start();
        // Even after a restart, nothing is handed on while payments are off.
        assertEquals(List.of(), inventory());

        SDLMain.jni_SetProcessPayments(true);
        List<String> paid = inventory();
        assertEquals(1, paid.size());
        assertTrue(paid.get(0), paid.get(0).startsWith("paid 500 "));
    }
}
