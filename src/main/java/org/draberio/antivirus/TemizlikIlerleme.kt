/*
 * Progress snapshot for cleaning: a ratio, a stage label and the current item.
 */
package org.draberio.antivirus

class TemizlikIlerleme(val oran: Float, val asama: String, val simdiki: String)
