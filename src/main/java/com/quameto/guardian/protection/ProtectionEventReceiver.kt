package com.quameto.guardian.protection

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Boot and app-update broadcasts: records the event, then asks for an immediate protection run. */
class ProtectionEventReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // The action's short name, e.g. BOOT_COMPLETED or MY_PACKAGE_REPLACED.
        val trigger = intent.action?.substringAfterLast('.') ?: return
        ProtectionStore(context).recordReceiverEvent(trigger)
        ProtectionScheduler.enqueueImmediate(context, trigger)
    }
}
