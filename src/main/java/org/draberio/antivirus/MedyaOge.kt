/*
 * Immutable media entry built from a Uri and its metadata, plus mutable selection and note state.
 */
package org.draberio.antivirus

import android.net.Uri

class MedyaOge(val uri: Uri, val ad: String, val boyut: Long, val tarih: Long, val yol: String,
               val gen: Int, val yuk: Int, val sure: Long, val mime: String) {
    var secili = false
    var not = ""
}
