package org.draberio.antivirus

import android.widget.CompoundButton
import androidx.fragment.app.`DialogFragment$4`
import com.google.android.material.chip.Chip
import com.google.android.material.internal.CheckableGroup

// Checked-state listener; [kind] selects the handler and the meaning of [target].
class AnaEtkinlikLambda4(@JvmField val kind: Int, @JvmField val target: Any?) : CompoundButton.OnCheckedChangeListener {

    @Suppress("UNCHECKED_CAST")
    override fun onCheckedChanged(button: CompoundButton, isChecked: Boolean) {
        when (kind) {
            0 -> AnaEtkinlik.onSwitchChanged(target as (Boolean) -> Unit, button, isChecked)
            // Kind 1 relays a chip's check change: first to its group through the internal
            // listener, then to the user listener.
            1 -> {
                val chip = target as Chip
                val internalListener = chip.onCheckedChangeListenerInternal
                // Without a group listener, only the user listener below is told.
                if (internalListener != null) {
                    val group = (internalListener as `DialogFragment$4`).`this$0` as CheckableGroup<Chip>
                    // The group notifies its own listeners only when check or uncheck reports an
                    // actual change; uncheck honours selectionRequired.
                    if (if (isChecked) group.checkInternal(chip) else group.uncheckInternal(chip, group.selectionRequired)) {
                        group.onCheckedStateChanged()
                    }
                }
                val listener = chip.onCheckedChangeListener
                listener?.onCheckedChanged(button, isChecked)
            }
            else -> onToolSwitchChanged(target as TemizlikSayfalari, button, isChecked)
        }
    }
}
