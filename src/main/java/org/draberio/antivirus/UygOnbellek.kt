package org.draberio.antivirus

/** Bir uygulamanın önbellek boyutu. */
class UygOnbellek(val paket: String, val etiket: String, val bayt: Long)
