/*
 * Shows the store's products and their purchase state inside a dialog. onCreate reads the optional
 * market URI and inline-close flag from the arguments, gets the billing manager from
 * MapAppSpecificsProvider, and throws if it gets none. onCreateView wires the close, market and
 * try-again buttons around a ViewFlipper whose children are busy (0), list (1) and message (2).
 * Each onResume runs queryProducts, then loadProducts, then the store's queryDetails. Results go
 * on the UI thread into a fresh ProductListAdapter, and errors go to the message child. Item taps
 * return through onPayload, which hands the item to the host activity or starts a purchase.
 */
package com.miberen.mapapp

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import android.widget.ViewFlipper

import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase

import com.miberen.mapapp.R
import com.miberen.mapapp.R as BillingR
import com.miberen.mapapp.R as CoreR
import org.apache.commons.lang3.StringUtils
import app.util.DateFormatter
import app.util.DeviceUtils
import app.util.AppLog as Logger

/**
 * Base dialog listing the products of the store together with their purchase state.
 */
open class BaseStoreDialogFragment(displayInLineCloseButton: Boolean = true) : DialogFragment(), PayloadListener {

    /** The billing manager frontend. */
    private var store: AbstractBillingManager? = null

    /** Handed to the product adapter to animate the list items. Default is false. */
    private var highlightPurchased: Boolean = false

    /** Basic URI to a market entry. */
    private var marketUri: Uri? = null

    /**
     * Starts from the constructor value, but onCreate overwrites it when the "inlineCloseBt"
     * argument is present. onCreateView reads it.
     */
    private var showInlineCloseButton = displayInLineCloseButton
    /**
     * Checked in onCreateDialog, which requests a window without a title when this is true.
     */
    private var useNoTitle = true

    /**
     * Switches between the busy, list and message state.
     */
    protected lateinit var viewFlipper: ViewFlipper

    /**
     * Message text of flipper child 2, written only by showMessage.
     */
    private lateinit var tvState: TextView

    /**
     * The UI component for the shopping items.
     */
    protected lateinit var recyclerView: RecyclerView

    /**
     * Made visible when the query returns null or an empty list. The flipper still moves to the
     * list child in that case.
     */
    private lateinit var emptyView: TextView

    /**
     * Non-null once onCreate has returned normally, because onCreate throws when no manager was
     * obtained.
     */
    protected fun getStore(): AbstractBillingManager? {
        return store
    }

    /**
     * Queries the product details and shows them in the list.
     */
    protected open fun loadProducts(inflater: LayoutInflater) {
        // If store is null, no query runs and the flipper stays where it is. The callback touches
        // views, so both outcomes are posted to the UI thread rather than assuming which thread
        // calls back.
        store?.queryDetails(object : ProductDetailsCallback {

            override fun onResult(result: MutableList<Payload>?) {
                val ctx = activity
                // A result that arrives after the activity is gone or unusable is dropped instead
                // of touching detached views.
                if (ctx != null && DeviceUtils.isUsable(ctx)) {
                    ctx.runOnUiThread {
                        if (result == null || result.isEmpty()) {
                            emptyView.visibility = View.VISIBLE
                        } else {
                            val recyclerView = recyclerView
                            // Each result builds a new adapter that replaces the previous one.
                            // highlightPurchased becomes the adapter's animate flag.
                            val adapter = ProductListAdapter(
                                ctx, store, layoutInflater, result,
                                highlightPurchased
                            )
                            // Routes item taps to onPayload in this fragment.
                            adapter.setListener(this@BaseStoreDialogFragment)
                            recyclerView.adapter = adapter
                        }
                        // Child 1 is the list state, shown for both the filled and the empty
                        // result.
                        viewFlipper.displayedChild = 1
                    }
                }
            }

            // The store's error text is shown unchanged in the message state.
            override fun onError(errMsg: String) {
                showMessage(errMsg)
            }
        })
    }

    /**
     * Safe to call from any thread, since the switch to child 2 is posted with runOnUiThread.
     * Without an activity, or when it is unusable, the call does nothing.
     */
    protected fun showMessage(t: String) {
        val ctx = activity
        if (ctx != null && DeviceUtils.isUsable(ctx)) {
            ctx.runOnUiThread {
                tvState.text = t
                viewFlipper.displayedChild = 2
            }
        }
    }

    protected fun getHighlightPurchased(): Boolean {
        return highlightPurchased
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // If the market URI cannot be read, the failure is logged and marketUri stays null, which
        // later hides the market button. The close flag only changes when its key is present.
        arguments?.let { args ->
            if (args.containsKey("market_uri")) {
                try {
                    marketUri = args.getParcelable("market_uri")
                } catch (e: Exception) {
                    Logger.logErrorTagged(e)
                }
            }
            if (args.containsKey("inlineCloseBt")) {
                showInlineCloseButton = args.getBoolean("inlineCloseBt", true)
            }
        }

        // The object from createOverlay is cast to AbstractBillingManager, so any other type makes
        // the cast throw.
        activity?.let {
            val specifics = MapAppSpecificsProvider.get(context)
            val store = specifics.createOverlay(it.application)
            this.store = store as AbstractBillingManager
        }

        // Stops creation outright, for example when there was no activity to obtain a store from.
        if (store == null) {
            throw IllegalStateException("No connection to store!")
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Window.requestFeature must run before content is added, which is why it happens here
        // rather than in onCreateView.
        if (useNoTitle) {
            val window = dialog.window
            window?.requestFeature(Window.FEATURE_NO_TITLE)
        }
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        dialog?.setTitle(R.string.store)

        val v = inflater.inflate(BillingR.layout.base_store_list_dialog, container, false)
        val btClose: ImageButton = v.findViewById(R.id.bt_close)
        if (showInlineCloseButton) {
            btClose.setOnClickListener {
                dialog?.dismiss()
            }
        } else {
            btClose.visibility = View.GONE
        }

        viewFlipper = v.findViewById(BillingR.id.bslv_vf)
        tvState = v.findViewById(BillingR.id.bslv_tv_state)

        val btOpenMarket: Button = v.findViewById(BillingR.id.bslv_bt_open_play_store)
        // Opens the URI with ACTION_VIEW. If starting the activity throws, for example because
        // nothing handles the URI, a toast is shown and the button is disabled so it cannot be
        // pressed again.
        if (marketUri != null) {
            btOpenMarket.setOnClickListener {
                try {
                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = marketUri
                    startActivity(intent)
                } catch (e: Exception) {
                    activity?.applicationContext?.let {
                        Toast.makeText(it, BillingR.string.c_i_no_razaar, Toast.LENGTH_LONG).show()
                        btOpenMarket.isEnabled = false
                    }
                }
            }
        } else {
            btOpenMarket.visibility = View.GONE
        }

        // Goes back to the busy child before re-querying. The list or message then replaces it
        // when the callback arrives.
        v.findViewById<Button>(BillingR.id.bslv_bt_try_again).setOnClickListener {
            viewFlipper.displayedChild = 0
            queryProducts(inflater)
        }

        // The list is looked up by android.R.id.list and laid out vertically. Its size does not
        // depend on adapter contents.
        val recyclerView: RecyclerView = v.findViewById(android.R.id.list)
        recyclerView.setHasFixedSize(true)

        val layoutManager = LinearLayoutManager(recyclerView.context)
        recyclerView.layoutManager = layoutManager
        this.recyclerView = recyclerView

        emptyView = v.findViewById(BillingR.id.bslv_tv_empty)

        // Puts the no-store message into the message state.
        if (store == null) {
            showErrorResource(R.string.no_store)
        }

        return v
    }

    /**
     * Queries on every resume, so coming back to the dialog, for example after a purchase screen,
     * reloads the products and their states.
     */
    override fun onResume() {
        super.onResume()
        val inflater = requireActivity().layoutInflater
        queryProducts(inflater)
    }

    /**
     * Request query the products and afterwards fill the recycler view accordingly.
     */
    private fun queryProducts(inflater: LayoutInflater) {
        try {
            this@BaseStoreDialogFragment.loadProducts(inflater)
        } catch (e: Exception) {
            showMessage("Can not query products. Please try again later")
        }
    }

    private fun showErrorResource(resId: Int) {
        showMessage(getString(resId))
    }

    /**
     * A host activity that implements PayloadListener takes over the selected item. Otherwise the
     * store launches the purchase flow for the item's ProductDetails.
     */
    override fun onPayload(productDetailsAndPurchase: Payload) {
        val ctx = requireActivity()
        if (ctx is PayloadListener) {
            ctx.onPayload(productDetailsAndPurchase)
        } else {
            store?.launchPurchase(ctx, productDetailsAndPurchase.productDetails)
        }
    }

    /**
     * Holds the views of one li_base_store_item row so onBindViewHolder can fill them without
     * repeated lookups.
     */
    protected class ProductViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val rootView: RelativeLayout = itemView.findViewById(BillingR.id.li_store_items)
        val iconView: ImageView = itemView.findViewById(BillingR.id.li_store_items_bkg_icon)
        private val checkIcon: ImageView = itemView.findViewById(BillingR.id.li_store_items_show_check)
        val titleView: TextView = itemView.findViewById(BillingR.id.li_base_item_store_title)
        val priceView: TextView = itemView.findViewById(BillingR.id.li_base_item_store_price)
        val statusIcon: ImageView = itemView.findViewById(BillingR.id.li_store_item_status_ok)
        val descriptionView: TextView = itemView.findViewById(BillingR.id.li_base_item_store_description)
        val detailView: TextView = itemView.findViewById(BillingR.id.li_base_item_store_detail)
        val statusView: TextView = itemView.findViewById(BillingR.id.li_base_item_status)
    }

    /**
     * Adapter for the available products from a google billing service.
     *
     */
    protected class ProductListAdapter(
        private val ctx: Context,
        private val store: AbstractBillingManager?,
        private val inflater: LayoutInflater,
        private val items: List<Payload>,
        private val animateItems: Boolean,
    ) : RecyclerView.Adapter<ProductViewHolder>() {

        init {
            Logger.log("ShopListAdapter#init ${items.size}")
        }

        /**
         * Formats purchaseTime for the "purchased at" status text.
         */
        private val dateFormatter = DateFormatter(ctx)
        private var listener: PayloadListener? = null

        /**
         * Position bound last, used to pick the direction of the item animation. It starts at -1,
         * so the first bind at 0 counts as moving down.
         */
        private var lastPosition: Int = -1

        /**
         * Set the listener.
         *
         * @param listener The listener.
         */
        fun setListener(listener: PayloadListener) {
            this.listener = listener
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ProductViewHolder {
            return ProductViewHolder(inflater.inflate(BillingR.layout.li_base_store_item, parent, false))
        }

        override fun getItemCount(): Int {
            return items.size
        }

        override fun onBindViewHolder(holder: ProductViewHolder, position: Int) {
            val item = items[position]
            val meta: ProductDetails = item.productDetails
            val purchase: Purchase? = item.purchase

            Logger.log(item.toString())

            // getSkuFlag yields a drawable resource id, or -1 for none; -1 is also used when store
            // is null. For example, -1 clears the icon and hides rootView, while any other id
            // shows it.
            val resID = store?.getSkuFlag(ctx, meta.productId) ?: -1
            if (resID != -1) {
                holder.iconView.setImageResource(resID)
                holder.rootView.visibility = View.VISIBLE
            } else {
                holder.iconView.setImageDrawable(null)
                holder.rootView.visibility = View.GONE
            }

            holder.titleView.text = meta.name
            holder.priceView.visibility = View.VISIBLE
            // StoreProductListener supplies both the price text and, for unpurchased items, the
            // status text.
            val textResHolder: StoreProductListener = StoreProductListener
            holder.priceView.text = textResHolder.getPriceText(ctx, meta)

            val detail = meta.description
            // The detail text is only set for a non-blank description. Its content description
            // appends a subscription or one-time-purchase phrase, chosen by whether productType
            // equals "subs".
            if (!StringUtils.isBlank(detail)) {
                holder.detailView.text = meta.description
                val sb = StringBuilder(meta.description)
                sb.append(if (meta.productType == "subs") ctx.getString(
                    BillingR.string.c_i_is_subscription
                ) else ctx.getString(BillingR.string.c_i_is_one_time_purchase))
                holder.detailView.contentDescription = sb.toString()
            }

            // Whether a Purchase is attached decides between showing the offer description and
            // showing the ok status icon. The subscription offer text is only set for "subs"
            // products.
            val purchased = purchase != null
            if (!purchased) {
                if (meta.productType == "subs") {
                    holder.descriptionView.text = ctx.getString(BillingR.string.c_i_offer_subscr_price)
                }
                holder.descriptionView.visibility = View.VISIBLE
                holder.statusIcon.visibility = View.GONE
            } else {
                holder.descriptionView.visibility = View.GONE
                holder.statusIcon.visibility = View.VISIBLE
            }

            // For a purchased item with purchaseTime >= 0, the text is "purchased at" plus the
            // formatted date; a negative time falls back to the owned text. The extra purchase !=
            // null check lets the compiler smart-cast purchase.
            val statusText: CharSequence =
                if (purchased) {
                    if (purchase != null && purchase.purchaseTime >= 0L) {
                        ctx.getString(BillingR.string.c_i_purchased_at, dateFormatter.formatDate(purchase.purchaseTime))
                    } else {
                        ctx.getString(BillingR.string.c_i_is_owned)
                    }
                } else {
                    textResHolder.getStatusText(ctx, meta)
                }
            holder.statusView.text = statusText

            // Forwards the whole Payload to the listener. When no listener is set, taps do
            // nothing.
            holder.itemView.setOnClickListener { v: View? ->
                val l = listener
                l?.onPayload(item)
            }

            // For example, binding position 5 after 4 plays scroll_down, and binding 3 after 8
            // plays scroll_up.
            if (animateItems) {
                val anim = AnimationUtils.loadAnimation(
                    ctx,
                    if (position > lastPosition) CoreR.anim.scroll_down else CoreR.anim.scroll_up
                )
                holder.itemView.startAnimation(anim)
            }

            // Updated after every bind so the next bind compares against this position.
            lastPosition = position
        }

        /**
         * Stops any running item animation when the row leaves the window, before the view can be
         * reused.
         */
        override fun onViewDetachedFromWindow(holder: ProductViewHolder) {
            super.onViewDetachedFromWindow(holder)
            if (animateItems) {
                holder.itemView.clearAnimation()
            }
        }
    }

    companion object
}
