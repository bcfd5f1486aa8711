/*
 * Shows the in-app purchase products and a loading overlay, driven by two LiveData values held in
 * PurchaseController. Once the view exists, both observers subscribe with the host activity as
 * lifecycle owner. The retrieve-result observer shows or hides the overlay and, on success, fills
 * the RecyclerView with the fetched SkuDetails, where tapping a row calls PurchaseController.buy.
 * The purchase-result observer shows a success or failure alert taken from the map's first entry.
 * onDestroy unsubscribes both observers and resets the purchase result to an empty map, which the
 * observer ignores.
 */
package it.lorvelin.batterynotch.view.main

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.SkuDetails
import com.github.florent37.expectanim.ExpectAnim
import com.github.florent37.expectanim.core.Expectations
import com.github.florent37.expectanim.listener.AnimationEndListener
import com.github.florent37.expectanim.listener.AnimationStartListener
import com.robertlevonyan.components.kex.create

import it.lorvelin.batterynotch.R
import it.lorvelin.batterynotch.controller.AlertController
import it.lorvelin.batterynotch.controller.PurchaseController

class InAppPurchaseFragment: Fragment() {

    companion object {
        fun newInstance(): InAppPurchaseFragment {
            return InAppPurchaseFragment()
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_in_app_purchse, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The observers are tied to the activity's lifecycle, not the fragment's, so they would
        // outlive the fragment; onDestroy removes them by hand. LiveData also hands an observer
        // its current value on subscribe, so an earlier result is replayed at once.
        activity?.let { activity ->
            PurchaseController.retrievePurchaseResult.observe(activity, retrievePurchaseResultObserver)
            PurchaseController.purchaseResult.observe(activity, purchaseResultObserver)
        }
    }

    override fun onDestroy() {
        PurchaseController.retrievePurchaseResult.removeObserver(retrievePurchaseResultObserver)
        PurchaseController.purchaseResult.removeObserver(purchaseResultObserver)
        PurchaseController.purchaseResult.value = hashMapOf()
        super.onDestroy()
    }

    val retrievePurchaseResultObserver = object: Observer<PurchaseController.RetrievePurchaseResultWrapper> {
        override fun onChanged(t: PurchaseController.RetrievePurchaseResultWrapper?) {
            // Comparing with true and false means a null wrapper or a null flag changes nothing. A
            // wrapper with success false must carry a message, or the !! throws.
            if (t?.loading == true) {
                startLoading()
            } else if (t?.loading == false) {
                stopLoading()
            }

            if (t?.success == true) {
                reloadSkus()
            } else if (t?.success == false) {
                showMessageError(t.message!!)
            }
        }
    }

    val purchaseResultObserver = object: Observer<HashMap<Boolean, String>> {
        override fun onChanged(t: HashMap<Boolean, String>) {
            // The map carries at most one useful entry: a true key means success and the value is
            // the alert text. An empty map, as set in onDestroy, shows nothing.
            if (t.size > 0) {
                if (t.keys.first()) {
                    AlertController.iapSuccess(activity!!, t.values.first()).show(this@InAppPurchaseFragment.activity!!)
                } else {
                    AlertController.iapFailed(activity!!, t.values.first()).show(this@InAppPurchaseFragment.activity!!)
                }
            }
        }
    }

    fun reloadSkus() {

        // Reads the skus of the current retrieve result, which is only called after a successful
        // result arrives, so the value is set. The first lambda binds each row, with findViewById
        // resolved against that lambda's receiver; the second handles a tapped row.
        requireView().findViewById<RecyclerView>(R.id.recyclerView).create(
            R.layout.item_in_app_purchase,
            PurchaseController.retrievePurchaseResult.value!!.skus,
            LinearLayoutManager(context!!, LinearLayoutManager.VERTICAL, false),
            { skuDetails: SkuDetails, position: Int ->
                findViewById<TextView>(R.id.iapTitleTextView).text = skuDetails.title
                findViewById<TextView>(R.id.iapDescriptionTextView).text = skuDetails.description
                findViewById<TextView>(R.id.iapPriceTextView).text = skuDetails.price
            },
            { skuDetails: SkuDetails, position: Int ->
                PurchaseController.buy(activity!!, skuDetails)
            })

    }

    fun showMessageError(message: String) {
        AlertController.inAppPurchaseError(requireView(), message).show(activity!!)
    }

    fun startLoading() {
        ExpectAnim()
            .expect(requireView().findViewById<RelativeLayout>(R.id.loadingView))
            .toBe(
                Expectations.visible(),
                Expectations.alpha(1F)
            )
            .toAnimation()
            .addStartListener (object:
            AnimationStartListener {
            override fun onAnimationStart(anim: ExpectAnim) {
                // The view is made visible when the fade starts, so the rise in alpha can be seen.
                requireView().findViewById<RelativeLayout>(R.id.loadingView).visibility = View.VISIBLE
            }
        }).start()

    }

    fun stopLoading() {
        ExpectAnim()
            .expect(requireView().findViewById<RelativeLayout>(R.id.loadingView))
            .toBe(
                Expectations.invisible(),
                Expectations.alpha(0F)
            )
            .toAnimation()
            .addEndListener(object :
            AnimationEndListener {
            override fun onAnimationEnd(anim: ExpectAnim) {
                // Once the fade ends, GONE takes the overlay out of the layout entirely, not just
                // out of sight.
                requireView().findViewById<RelativeLayout>(R.id.loadingView).visibility = View.GONE
            }
        }).start()
    }
}
