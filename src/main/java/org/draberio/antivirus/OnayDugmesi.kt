/*
 * Adapts a dialog button press to one of three handlers, storing three untyped captured values
 * whose expected types depend on kind and are checked only when a button is clicked.
 */
package org.draberio.antivirus

import android.content.DialogInterface

// Dialog button handler; [kind] selects the handler and the meaning of the captured values.
class OnayDugmesi(
    @JvmField val first: Any?,
    @JvmField val second: Any?,
    @JvmField val third: Any?,
    @JvmField val kind: Int
) : DialogInterface.OnClickListener {

    @Suppress("UNCHECKED_CAST")
    override fun onClick(dialog: DialogInterface, which: Int) {
        // A kind paired with wrongly typed values fails with ClassCastException only at click
        // time; any kind other than 0 or 1 reaches the clean-result handler, and which is passed
        // through unchanged.
        when (kind) {
            0 -> AnaEtkinlik.onFindingDialogClick(first as Bulgu, second as AnaEtkinlik, third as TaramaSonucu, dialog, which)
            1 -> {
                TemizlikSayfalari.onMediaPermissionDialogClick(first as TemizlikSayfalari, second as MedyaTur,
                    third as () -> Unit, dialog, which)
            }
            else -> onCleanResultDialogClick(first as TemizlikSayfalari, second as TemizlikSonucu,
                third as List<*>, dialog, which)
        }
    }
}
