/*
 * Builds the ad consent screen: it fills two info texts with the ad provider's display name and
 * binds a switch whose checked state drives a given/not-given label and a call to applyAdConsent.
 * These two steps run once when the view is created and again on every switch change.
 */
package com.miberen.mapapp

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Switch
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.preference.PreferenceManager

/**
 * A fragment to handle the ads consent.
 */
class AdConsentFragment : Fragment() {

    private fun applyAdConsent(ctx: Context, showPersonalizedAds: Boolean) {
        MapAppSpecificsProvider.get(ctx).createUpdater(ctx)
        PreferenceManager.getDefaultSharedPreferences(ctx)
    }

    private fun getAdProviderName(ctx: Context): String {
        // Uses the updater's display name when MapAppSpecificsProvider yields an updater, and
        // otherwise falls back to the fixed name "AdProxy".
        return MapAppSpecificsProvider.get(ctx).createUpdater(ctx)?.getDisplayName(ctx) ?: "AdProxy"
    }

    private fun updateConsentLabel(tv: TextView, isChecked: Boolean) {
        tv.setText(
            if (isChecked) {
                R.string.ad_consent_label_given
            } else {
                R.string.ad_consent_label_not_given
            }
        )
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_ad_consent, container, false)
        val ctx = requireContext()
        val adProvider = getAdProviderName(ctx)

        val tvInfo = rootView.findViewById<TextView>(R.id.tvPrivacyAndAdsInfo)
        tvInfo.text = getString(R.string.label_privacy_and_ads_info, adProvider)
        val tvMoreInfo = rootView.findViewById<TextView>(R.id.tvMoreInfo)
        tvMoreInfo.text = getString(R.string.ad_consent_more_info, adProvider)

        val tvConsentState = rootView.findViewById<TextView>(R.id.tvConsentState)
        val switch = rootView.findViewById<Switch>(R.id.switchConsent)
        switch.setOnCheckedChangeListener { _, isChecked ->
            updateConsentLabel(tvConsentState, isChecked)
            applyAdConsent(ctx, isChecked)
        }
        // The checked-change listener only fires on later changes, so the label and applyAdConsent
        // are run here once for the switch's initial state.
        updateConsentLabel(tvConsentState, switch.isChecked)
        applyAdConsent(ctx, switch.isChecked)

        return rootView
    }
}
