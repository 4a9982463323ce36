package org.draberio.antivirus

// Sayfalarda önbelleğe alınmış listeleri ve özetleri sıfırlar.
internal fun TemizlikSayfalari.onbellekSifirla() {
    // All seven cached values are reset to null together.
    uygListe = null; depoUyg = null; depoOzet = null
    uykuListe = null
    ipuclari = null
    medyaListe = null
    optListe = null
}
