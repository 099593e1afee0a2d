/*
 * Maps an integer flag set to drawable, tint and string resource ids. Each method checks its flags
 * in a fixed order and the first match wins; for example, toIconRes with both 16 and 512 set
 * returns iconPrimary.
 */
package com.miberen.mapapp

import android.content.Context
import app.db.TrackDatabase
import app.util.Flags

object FlagResourceMapper {

  fun toIconRes(flags: Int): Int {
    return when {
      Flags.hasFlag(flags, 16) -> AppResources.iconPrimary
      Flags.hasFlag(flags, 512) -> AppResources.iconSecondary
      else -> AppResources.iconDefault
    }
  }

  fun toTintRes(flags: Int): Int {
    return when {
      Flags.hasFlag(flags, 32) -> AppResources.tintPrimary
      Flags.hasFlag(flags, 512) -> AppResources.tintSecondary
      else -> AppResources.tintDefault
    }
  }

  fun toBadgeRes(flags: Int): Int {
    return when {
      Flags.hasFlag(flags, 32) -> AppResources.badgePrimary
      Flags.hasFlag(flags, 1024) -> AppResources.badgeSecondary
      else -> AppResources.badgeDefault
    }
  }

  fun toLabelRes(flags: Int): Int {
    return when {
      Flags.hasFlag(flags, 0x000c) -> AppResources.labelPrimary
      Flags.hasFlag(flags, 4096) -> AppResources.labelSecondary
      else -> AppResources.labelDefault
    }
  }

  /**
   * When none of the three flags matches, the result comes from the database: summaryYes if any
   * points are recorded, otherwise summaryNo, so this call reads storage and needs a Context.
   */
  fun toSummaryRes(ctx: Context, flags: Int): Int {
    return when {
      Flags.hasFlag(flags, 2) -> AppResources.summaryPrimary
      Flags.hasFlag(flags, 256) -> AppResources.summarySecondary
      Flags.hasFlag(flags, 128) -> AppResources.summaryTertiary
      else -> if (TrackDatabase.getInstance(ctx).hasRecordedPoints()) AppResources.summaryYes else AppResources.summaryNo
    }
  }

  fun toTextRes(flags: Int): Int {
    return when {
      Flags.hasFlag(flags, 112) -> AppResources.textPrimary
      Flags.hasFlag(flags, 3584) -> AppResources.textSecondary
      else -> AppResources.textDefault
    }
  }
}
