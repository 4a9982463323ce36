package org.draberio.antivirus

import android.content.DialogInterface

// Dialog button handler; [kind] selects the handler and the meaning of the captured values.
class SilmeOnayi(
    @JvmField val first: Any?,
    @JvmField val kind: Int,
    @JvmField val second: Any?
) : DialogInterface.OnClickListener {

    override fun onClick(dialog: DialogInterface, which: Int) {
        // Only kind 0 takes the quarantine types; every other kind expects a TemizlikSayfalari and
        // a List, or the cast throws.
        when (kind) {
            0 -> AnaEtkinlik.onQuarantineDialogClick(first as AnaEtkinlik, second as Karantina.Kayit, dialog, which)
            else -> onCategoryDeleteDialogClick(first as TemizlikSayfalari, second as List<*>, dialog, which)
        }
    }
}
