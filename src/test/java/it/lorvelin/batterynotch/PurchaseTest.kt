/*
 * Robolectric tests of InAppPurchaseFragment against the BillingClient test hooks. With no store
 * set up the screen shows the billing-unavailable dialog; with two products it lists titles and
 * prices, and tapping a row launches one flow. A purchase delivered afterwards, or an
 * already-owned answer, writes an unlock into the product's preference and shows a dialog. open()
 * sets c and f, which close() needs, so every test must call open(), directly or through tapRow().
 * The hooks are static and live across tests, so they are reset both before and after each one.
 */
package it.lorvelin.batterynotch

import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.SkuDetails
import es.dmoral.prefs.Prefs
import it.lorvelin.batterynotch.view.main.InAppPurchaseFragment
import it.lorvelin.batterynotch.view.main.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowSettings
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class PurchaseTest {
    private lateinit var c: ActivityController<MainActivity>
    private lateinit var f: InAppPurchaseFragment

    @Before
    fun reset() {
        // setupResponseCode, storeSkus and launchedFlows are static; without resetting, one test's
        // store would leak into the next.
        BillingClient.reset()
        ShadowSettings.setCanDrawOverlays(true)
    }

    @After
    fun close() {
        // leaving the screen drops its observers from the shared PurchaseController
        c.get().supportFragmentManager.beginTransaction().remove(f).commitNow()
        BillingClient.reset()
    }

    /**
     * Advances the clock two seconds, so tasks posted with delays up to then also run before the
     * assertions.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))

    private fun open() {
        c = Robolectric.buildActivity(MainActivity::class.java).setup()
        f = InAppPurchaseFragment()
        // commitNow adds the fragment synchronously, so its view and RecyclerView exist once
        // open() returns.
        c.get().supportFragmentManager.beginTransaction().replace(R.id.mainContainer, f).commitNow()
        idle()
    }

    /**
     * The latest dialog must be an AppCompat AlertDialog, or the cast throws.
     */
    private fun message() = (ShadowDialog.getLatestDialog() as AlertDialog)
        .findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun s(id: Int) = c.get().getString(id)

    // store of two skus; taps the second row
    private fun tapRow(): String {
        // An OK setup marks the client ready; otherwise the sku query answers SERVICE_DISCONNECTED
        // with a null list and no flow can launch.
        BillingClient.setupResponseCode = BillingResponseCode.OK
        // A query returns only the skus it asks for, so both rows appearing shows that the
        // fragment asks for both ids.
        BillingClient.storeSkus.add(SkuDetails("unlockall", "All", "Every feature", "2,99 €"))
        BillingClient.storeSkus.add(SkuDetails("blacklist", "Blacklist", "Hidden apps", "0,99 €"))
        open()
        val rv = f.requireView().findViewById<RecyclerView>(R.id.recyclerView)
        // findViewHolderForAdapterPosition gives null for rows not laid out, which makes !! throw.
        val rows = (0..1).map { rv.findViewHolderForAdapterPosition(it)!!.itemView }
        // Row order follows storeSkus, because the query keeps its matches in that order.
        assertEquals(listOf("All", "Blacklist"), rows.map { it.findViewById<TextView>(R.id.iapTitleTextView).text.toString() })
        assertEquals(listOf("2,99 €", "0,99 €"), rows.map { it.findViewById<TextView>(R.id.iapPriceTextView).text.toString() })
        rows[1].performClick()
        idle()
        // Only flows launched on a ready client are recorded.
        assertEquals(listOf("blacklist"), BillingClient.launchedFlows.map { it.skuDetails.sku })
        return "blacklist"
    }

    @Test
    fun defaultStoreShowsBillingUnavailable() {
        open()
        // After reset setup finishes with BILLING_UNAVAILABLE.
        assertEquals(s(R.string.billingUnavailable), message())
    }

    @Test
    fun purchaseUnlocksAndShowsSuccess() {
        val sku = tapRow()
        // Sent to the purchase listener of the last client built, which is the fragment's.
        BillingClient.deliverPurchases(BillingResponseCode.OK,
            listOf(Purchase(sku, "abcdefghij", null, Purchase.PurchaseState.PURCHASED)))
        idle()
        // Index 6 of the stored string must be '1'; a stored value shorter than seven characters
        // throws instead.
        assertEquals('1', Prefs.with(c.get()).read(sku)[6])
        assertEquals(s(R.string.purchaseSuccess), message())
    }

    @Test
    fun alreadyOwnedUnlocks() {
        val sku = tapRow()
        // No purchase list comes with ITEM_ALREADY_OWNED, so the unlock must fall on the sku whose
        // flow was launched.
        BillingClient.deliverPurchases(BillingResponseCode.ITEM_ALREADY_OWNED, null)
        idle()
        assertEquals('1', Prefs.with(c.get()).read(sku)[6])
        // The untapped product's preference stays empty: only the launched sku is unlocked.
        assertEquals("", Prefs.with(c.get()).read("unlockall"))
        assertEquals(s(R.string.alreadyboughtitem), message())
    }
}
