/*
 * Three media categories, each with a display label in ad.
 */
package org.draberio.antivirus

enum class MedyaTur(val ad: String) { Foto("Fotoğraflar"), Video("Videolar"), Ses("Ses") }
