package org.draberio.antivirus

import android.view.MenuItem
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultCallback
import com.google.android.material.navigation.NavigationBarView

// Navigation and activity-result callback of the main activity; [kind] selects the handler.
class GezinmeVeSonuc(@JvmField val etkinlik: AnaEtkinlik, @JvmField val kind: Int) :
    NavigationBarView.OnItemSelectedListener, ActivityResultCallback<Any?> {

    @Suppress("UNCHECKED_CAST")
    override fun onActivityResult(result: Any?) {
        // Kind 0 and any kind above 2 reach onSettingsResult, so kind 0 serves both as
        // navigation listener and result callback.
        when (kind) {
            // Map key and value types are erased, so only the Map itself is checked here.
            1 -> AnaEtkinlik.onPermissionsResult(etkinlik, result as Map<String, Boolean>)
            2 -> AnaEtkinlik.onIntentSenderResult(etkinlik, result as ActivityResult)
            else -> AnaEtkinlik.onSettingsResult(etkinlik, result as ActivityResult)
        }
    }

    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // The handler's Boolean decides whether the bar shows the item as selected.
        return when (kind) {
            0 -> AnaEtkinlik.onTabSelected(etkinlik, item)
            else -> AnaEtkinlik.onTabReselected(etkinlik, item)
        }
    }
}
