package app.route2

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.Button
import androidx.core.content.ContextCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.dialogs.EnterMultiTextDialogFragment
import app.dialogs.ItemActionFragment
import app.route.RouteInfo
import app.routing.RouteLayouts
import app.routing.RouteType
import app.util.DialogHelper
import com.miberen.mapapp.ResourceIds2
import com.miberen.mapapp.R.dimen as DimenRes
import com.miberen.mapapp.R.string as StringRes

object RouteDialogs {
    /**
     * Create and return a "create/edit route" dialog.
     *
     * @param ctx the context to use to create the dialog.
     * @param routeInfo Existing information (or dummy in case a new entry is being created) of the entry to be edited.
     * @param action The requested action. Will be known to the child executing it.
     * @param focusedIndex If provided it defines, which input will be focused/selected when shown.
     * @return A reference to the new dialog fragment. Use [DialogHelper.showChildDialog] to show it.
     */
    fun createRouteDialog(ctx: Context, routeInfo: RouteInfo, action: Int, focusedIndex: Int = 0): DialogFragment {
        val dialog = EnterMultiTextDialogFragment()
        val args = Bundle()

        args.putInt("action", action)
        args.putString("title", ctx.getString(ResourceIds2.routeDialogTitle))
        args.putStringArray(
            "text.hints", arrayOf(
                ctx.getString(StringRes.name), ctx.getString(
                    StringRes.notes
                )
            )
        )

        // Name or notes may be null. The cast only changes the static type, so array entries can
        // still be null.
        val sugs = arrayOfNulls<String>(2)
        sugs[0] = routeInfo.getName()
        sugs[1] = routeInfo.notes
        args.putStringArray("text.sugs", sugs as Array<String>)

        // The key is only written for a non-zero index, so the default 0 leaves it absent.
        if (focusedIndex != 0) {
            args.putInt("focused", focusedIndex)
        }

        args.putLong("ret.itemId", routeInfo.getId())

        dialog.arguments = args

        return dialog
    }

    /**
     * Helper to inflate a label button.
     */
    fun createLabelButton(ctx: Context, label: String, group: ViewGroup): Button {
        return (LayoutInflater.from(ctx)
            .inflate(RouteLayouts.labelButton, group, false) as Button).apply {
            text = label
            contentDescription = label
        }
    }

    /**
     * Helper function for creating/inflating a [Button] for a [RouteType].
     *
     * @param ctx the [Context] to use.
     * @param routeType Instance to provide label and drawable extracted from.
     * @param abbreviatedLabel if true, only the first character of the route type's label will be displayed in the button's label.
     * @param group The parent group the button will be added to when inflated.
     * @return The newly created [Button].
     */
    fun createRouteTypeButton(ctx: Context, routeType: RouteType, abbreviatedLabel: Boolean, group: ViewGroup): Button {
        return (LayoutInflater.from(ctx).inflate(RouteLayouts.routeTypeButton, group, false) as Button).apply {
            val label = routeType.label
            text = if (abbreviatedLabel) {
                // A non-empty label is required here, because subSequence(0, 1) throws on an empty
                // one.
                label.subSequence(0, 1)
            } else {
                label
            }
            // The full label is kept for accessibility even when the visible text is abbreviated.
            contentDescription = routeType.label

            if (routeType.iconId != 0) {
                // setCompoundDrawables uses the drawable's current bounds, so they must be set
                // first or the icon has no size.
                ContextCompat.getDrawable(ctx, routeType.iconId)?.let { d ->
                    val sz = ctx.resources.getDimensionPixelSize(DimenRes.buttonIconSize)
                    d.setBounds(0, 0, sz, sz)
                    setCompoundDrawables(d, null, null, null)
                }

                // The padding is removed even if the drawable could not be loaded.
                if (abbreviatedLabel) compoundDrawablePadding = 0
            }
        }
    }

    /**
     * Initialize a dialog to let the user select the export format and then start the export of the provided instances.
     *
     * @param activity The activity in the front.
     * @param routeIDs The list of routes to be exported. One or more must be provided. No check is performed if the routes really exist or not.
     */
    fun exportRoutes(activity: FragmentActivity, vararg routeIDs: Long) {
        val actionFragment = ItemActionFragment()
        val args = Bundle()
        // This flag is what separates this call from exportRoute, which omits it. Both use the
        // same item type.
        args.putBoolean("export_only", true)
        args.putInt("dbItemType", 3)
        // The vararg arrives as a LongArray and is passed without copying.
        args.putLongArray("dbItemIDs", routeIDs)
        actionFragment.arguments = args

        DialogHelper.showDialogSafely(activity, actionFragment)
    }

    /**
     * Quick method for opening the item action dialog for a single route.
     *
     * @param activity The activity in front.
     * @param routeId ID of the route.
     */
    fun exportRoute(activity: FragmentActivity, routeId: Long) {
        val actionFragment = ItemActionFragment()
        val args = Bundle()
        args.putInt("dbItemType", 3)
        args.putLongArray("dbItemIDs", longArrayOf(routeId))
        actionFragment.arguments = args

        DialogHelper.showDialogSafely(activity, actionFragment)
    }

    /**
     * Opens and shows a "EnterMultiTextDialogFragment" using a "RouteInfo" as data store and given type of dialog action.
     */
    fun showRouteDialogForFragment(fragment: Fragment, routeInfo: RouteInfo, action: Int, focusedField: Int = 0) {
        val dialog = createRouteDialog(fragment.requireContext(), routeInfo, action, focusedField)
        // The action doubles as the request code, so the result is delivered back to this
        // fragment.
        dialog.setTargetFragment(fragment, action)
        DialogHelper.showChildDialog(fragment, dialog)
    }
}
