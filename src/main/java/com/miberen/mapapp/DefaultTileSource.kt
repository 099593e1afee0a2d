/*
 * Builds a singleton tile source on top of AbstractBillingManager. It passes the superclass a
 * decoded name, two zeros, the constant 35113, a map from each layer entry to that same constant,
 * and a two-entry layer list. The companion extends LazyHolder, so callers get the single instance
 * through getOrCreate with an Application.
 */
package com.miberen.mapapp

import android.app.Application
import app.util.AppLog as Logger

class DefaultTileSource(application: Application)
    : AbstractBillingManager(
    application,
    getName(),
    0,
    0,
    35113,
    getIdMap(),
    getLayers()){

    companion object : LazyHolder<Application, DefaultTileSource>(::DefaultTileSource) {

        /**
         * Decodes the name through KeyDecoder. Any exception, including a null result hitting the
         * non-null assertion, is logged and gives an empty name, so construction still goes ahead.
         */
        private fun getName(): String {
            return try {
                KeyDecoder.xorDecrypt("IzwlLDwGLzsuCR4dBh4FKUwbXjctPzAqLzQjLTQ9VjQhJzwuLRInLTQ9KzQLAxg+KiwvLxA5HwJVPRwUIzIhNkFbQS82IgIIAQ0UWDgqWh5aBhAvCxsnXQc1AAIoBQIiPkQdHz4CPEImXA0eFDYNPUMAGBJHIT5UO0YIJUEBGBwgB0I8CF4UNBotHCMIBUY1ODgYJxMjGgZZN0FeHRMFDDkiOxNDBkc9H1oJBxEcGgdeDzoKFDgrAj8uCxQ4P0ZdHRQAIEU9JRQoFxApDD4ZXSEKXAY6AgMbHh1aAT88Iy8eJR5HVjxZCBMlJzADFwxVWRINAloPBxwhND8qXkI+ISE2WTs0AS1bCAANG0IqKzYfGjI9KUdbHCBePBQhVjw5PwUZNEMPNEQrHx8nOCMBGR0tGgM8NDslFkVUAUwPAiEPGScFKiQuWwA1Ly0iPiAqGSAvK0JZBBxZHho4PhpdFD4EFz0EHhEYOAc7OhwhOEUIQQMVWA0+LQMkJ0AaGUQUHyQlKjQ9Lzc=",
                        "null")!!
            } catch (e: Exception) {
                Logger.logErrorTagged(e)
                ""
            }
        }

        private fun getLayers(): List<PurchaseInfo> {
            return listOf(PurchaseInfo(KeyDecoder.xorDecrypt("AxAUMRRdFw==", "null"), true, true),
                    PurchaseInfo(KeyDecoder.xorDecrypt("AxAUMRoYCA==", "null"), false, false))
        }

        /**
         * The keys come from a second getLayers call, so they are newly built PurchaseInfo objects
         * rather than the ones in the list given to the superclass; each key maps to 35113.
         */
        private fun getIdMap(): HashMap<PurchaseInfo, Int> {
            return hashMapOf<PurchaseInfo, Int>().apply {
                getLayers().forEach {
                    this[it] = 35113
                }
            }
        }
    }
}
