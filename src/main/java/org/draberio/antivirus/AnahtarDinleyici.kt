package org.draberio.antivirus

import android.widget.CompoundButton

// Checked-state listener; [kind] selects the handler and the meaning of [target].
class AnahtarDinleyici(@JvmField val kind: Int, @JvmField val target: Any?) : CompoundButton.OnCheckedChangeListener {

    @Suppress("UNCHECKED_CAST")
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        when (kind) {
            0 -> AnaEtkinlik.onSwitchChanged(target as (Boolean) -> Unit, button, isChecked)
            else -> onCategorySwitchChanged(target as TemizlikSayfalari, button, isChecked)
        }
    }
}
