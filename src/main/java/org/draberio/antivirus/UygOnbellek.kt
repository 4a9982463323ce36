package org.draberio.antivirus

/** Bir uygulamanın önbellek boyutu. */
internal class UygOnbellek(val paket: String, val etiket: String, val bayt: Long)
