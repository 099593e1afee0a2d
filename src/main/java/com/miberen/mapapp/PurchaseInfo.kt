/*
 * Holds a SKU together with its owned and enabled flags.
 */
package com.miberen.mapapp

class PurchaseInfo(val sku: String, val owned: Boolean, val enabled: Boolean)
