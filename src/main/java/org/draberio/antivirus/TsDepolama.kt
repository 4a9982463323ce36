/*
 * Builds the storage summary, media list, photo analysis and photo optimization pages as
 * extensions on TemizlikSayfalari, each returning a scrollable view assembled with the `a`
 * helpers. Slow work (media totals, app sizes, analysis, listing, optimizing) is handed to
 * calistir, and its results come back through a.el.post into page fields such as depoOzet,
 * depoUyg, analiz, medyaListe, optListe and optSonuc. A posted a.goster then rebuilds the page,
 * which finds the cached field and draws the result instead of starting the work again. Setting
 * such a field to null and calling a.goster is how a page asks for fresh data. Deletion goes
 * through medyaSil, which asks for confirmation before removing anything.
 */
package org.draberio.antivirus

import android.os.Build
import android.provider.MediaStore
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import java.util.Date
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Starts optimizing the chosen photos at the current optEn edge length; an empty selection returns
 * without touching any state or redrawing.
 */
private fun TemizlikSayfalari.baslatOpt(
    secili: List<MedyaOge>,
) {
    if (secili.isEmpty()) return

    // Set before the worker is queued so that the a.goster at the end of this function already
    // draws the progress ring instead of the selection list.
    optSuruyor = true
    optIlerleme = 0 to secili.size

    // optEn is read once into a local, so changing the chip while the run is going does not change
    // the size used for the remaining photos.
    val en = optEn

    calistir {
        val sonuc =
            secili.mapIndexed { index, oge ->
                val optSonucu =
                    Medya.optimize(
                        a.applicationContext,
                        oge,
                        en,
                    )

                // Progress moves after each photo finishes; for example, the third of ten gives 3
                // to 10, which fotoOpt draws as "%30" and "3 / 10 fotoğraf".
                optIlerleme = (index + 1) to secili.size

                // The redraw is posted to the main thread and happens only if the user is still on
                // foto-opt, so leaving the page does not pull them back to it.
                a.el.post {
                    if (a.sayfa == "foto-opt") {
                        a.goster("foto-opt")
                    }
                }

                optSonucu
            }

        // The results are stored before optSuruyor is cleared. fotoOpt checks optSuruyor first and
        // optSonuc second, so the final redraw lands on the result page.
        optSonuc = sonuc
        optSuruyor = false

        a.el.post {
            if (a.sayfa == "foto-opt") {
                a.goster("foto-opt")
            }
        }
    }

    a.goster("foto-opt")
}
/**
 * Storage page, built in two passes. While depoOzet is null, it shows the used and free totals
 * with a single-segment bar and starts measuring media and app sizes. When that work finishes,
 * depoOzet and depoUyg are filled and the page is rebuilt with the full breakdown.
 */
fun TemizlikSayfalari.depolama(): View {
    val k = a.dikey()
    a.baslik(k, "Depolama", null)

    val depo = depo()
    // Used space is the total minus the free space; for example, a 64 GB volume with 20 GB free
    // gives 44 GB used.
    val dolu = depo.toplam - depo.bos
    val kutu = a.dikey(16)
    kutu.addView(
        a.metin(
            "${Boyut.yaz(dolu)} kullanılıyor",
            20f,
            Renk.murekkep,
            bold = true,
        ),
    )
    kutu.addView(
        a.metin(
            "Toplam ${Boyut.yaz(depo.toplam)} · boş ${Boyut.yaz(depo.bos)}",
            13f,
            Renk.gri,
            ustBosluk = 2,
        ),
    )

    // Both fields are copied into locals so the null checks below stay valid for the whole build,
    // even if a posted update changes the fields meanwhile.
    val ozet = depoOzet
    val uyg = depoUyg

    val renkler =
        mapOf(
            MedyaTur.Foto to Renk.acikAltin,
            MedyaTur.Video to renkIncele,
            MedyaTur.Ses to Renk.yesil,
        )

    // The bar takes pairs of byte count and colour, drawn against toplam, which is the volume size
    // rather than the used size.
    val cubuk =
        Cubuk(a).apply {
            layoutParams =
                LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    a.dp(12),
                ).apply {
                    topMargin =
                        a.dp(12)
                }
            toplam = depo.toplam
            parcalar =
                if (ozet != null) {
                    // depoUyg.second is -1 when no app size could be measured; clamping it to zero
                    // gives an empty app segment and keeps the remainder from growing.
                    val uygBayt = (uyg?.second ?: 0L).coerceAtLeast(0L)
                    val medyaToplam = ozet.values.sumOf { it.bayt }

                    buildList {
                        add(uygBayt to Renk.altin)

                        // One segment is added per MedyaTur in declaration order; getValue needs
                        // every type to be a key in renkler, which its three entries cover.
                        MedyaTur.values().forEach { tur ->
                            add(
                                (ozet[tur]?.bayt ?: 0L) to
                                    renkler.getValue(tur),
                            )
                        }

                        // The last segment is system and other space. For example, 44 GB used, 10
                        // GB of apps and 12 GB of media leave 22 GB; it is clamped at zero if the
                        // measured parts add up to more than the used space.
                        add(
                            (dolu - uygBayt - medyaToplam).coerceAtLeast(0L) to
                                renkDiger,
                        )
                    }
                } else {
                    // Before measuring is done, the whole used space is drawn as one segment.
                    listOf(dolu to renkDiger)
                }
        }
    kutu.addView(cubuk)

    if (ozet != null) {
        // A negative app byte count means nothing was measured, so the row reads "ölçülmedi"
        // instead of a size.
        kutu.addView(
            aciklamaSatiri(
                Renk.altin,
                "Uygulamalar",
                uyg?.second?.takeIf { it >= 0L }?.let {
                    Boyut.yaz(it)
                } ?: "ölçülmedi",
            ),
        )

        // A media type without permission shows "izin yok" even when a byte count is present,
        // because takeIf drops the summary.
        kutu.addView(
            aciklamaSatiri(
                Renk.acikAltin,
                "Fotoğraflar",
                ozet[MedyaTur.Foto]?.takeIf { it.izin }?.let {
                    Boyut.yaz(it.bayt)
                } ?: "izin yok",
            ),
        )

        kutu.addView(
            aciklamaSatiri(
                renkIncele,
                "Video",
                ozet[MedyaTur.Video]?.takeIf { it.izin }?.let {
                    Boyut.yaz(it.bayt)
                } ?: "izin yok",
            ),
        )

        kutu.addView(
            aciklamaSatiri(
                Renk.yesil,
                "Ses",
                ozet[MedyaTur.Ses]?.takeIf { it.izin }?.let {
                    Boyut.yaz(it.bayt)
                } ?: "izin yok",
            ),
        )

        // The same remainder as the bar's last segment, worked out again here with the app bytes
        // clamped at zero.
        kutu.addView(
            aciklamaSatiri(
                renkDiger,
                "Sistem ve diğer",
                Boyut.yaz(
                    (
                        dolu -
                            (uyg?.second?.coerceAtLeast(0L) ?: 0L) -
                            ozet.values.sumOf {
                                it.bayt
                            }
                    ).coerceAtLeast(0L),
                ),
            ),
        )
    }

    k.addView(a.kart(kutu, 12))

    if (ozet == null) {
        k.addView(
            a.metin(
                "Hesaplanıyor…",
                14f,
                Renk.gri,
                ustBosluk = 12,
            ),
        )

        calistir {
            val baglam = a.applicationContext
            // One Medya.ozet call per media type, keyed by type, so every MedyaTur has an entry in
            // depoOzet.
            val ozetler = MedyaTur.values().associateWith { Medya.ozet(baglam, it) }

            val uygulamalar =
                try {
                    // System apps are left out. Any exception from UygulamaIstat is treated as no
                    // apps, which then yields -1 bytes below.
                    UygulamaIstat
                        .topla(baglam)
                        .filter { !it.sistem }
                } catch (ex: Exception) {
                    emptyList()
                }

            // Hiçbir uygulamanın boyutu ölçülemediyse -1 kalır.
            val uygBayt =
                if (uygulamalar.isNotEmpty() && uygulamalar.any { it.boyut >= 0L }) {
                    // Apps whose size is negative count as zero; for example, sizes of 5 MB, -1
                    // and 3 MB sum to 8 MB.
                    uygulamalar.sumOf { it.boyut.coerceAtLeast(0L) }
                } else {
                    -1L
                }

            // Both fields are written on the main thread together, and the page is redrawn only if
            // depolama is still the page on screen.
            a.el.post {
                depoOzet = ozetler
                depoUyg = uygulamalar.size to uygBayt
                if (a.sayfa == "depolama") {
                    a.goster("depolama")
                }
            }
        }

        return a.kaydirGenel(k)
    }

    // The app entry shows the count and, when measured, the size, such as "42 yüklü uygulama · 3,1
    // GB"; the media entries open their lists through medyaAc.
    k.addView(
        listeKarti(
            ikonlu(
                R.drawable.ic_uygulamalar,
                "Uygulamalar",
                uyg?.let {
                    "${it.first} yüklü uygulama" +
                        it.second.takeIf { v -> v >= 0L }?.let { v ->
                            " · ${Boyut.yaz(v)}"
                        }.orEmpty()
                },
            ) {
                a.goster("uyg-liste")
            },
            ikonlu(
                R.drawable.ic_medya,
                "Fotoğraflar",
                depolamaDeger(ozet[MedyaTur.Foto]),
            ) {
                medyaAc(MedyaTur.Foto)
            },
            ikonlu(
                R.drawable.ic_ses,
                "Ses",
                depolamaDeger(ozet[MedyaTur.Ses]),
            ) {
                medyaAc(MedyaTur.Ses)
            },
            ikonlu(
                R.drawable.ic_video,
                "Video",
                depolamaDeger(ozet[MedyaTur.Video]),
            ) {
                medyaAc(MedyaTur.Video)
            },
        ),
    )

    // The permission card appears if at least one media type reports no permission.
    if (ozet.values.isNotEmpty() && ozet.values.any { !it.izin }) {
        k.addView(
            bilgiKarti(
                "Medya izni yok",
                "Fotoğraf, video ve ses dosyalarını saymak için medya izni gerekir.",
                Renk.sari,
                a.dugme(
                    "İzin ver",
                    true,
                ) {
                    // After the permission request, depoOzet is cleared so the rebuild measures
                    // again with the new permission.
                    medyaIzniIste(null) {
                        depoOzet = null
                        a.goster("depolama")
                    }
                },
            ),
        )
    }
    // A negative app total means no app size was measured, so the card explaining why the sizes
    // need measuring is added.
    if (uyg != null && uyg.second < 0L) {
        k.addView(
            kullanimKarti(
                "Uygulamaların kapladığı alanı ölçmek için gerekir.",
            ),
        )
    }

    k.addView(
        genisDugme(
            "İpuçlarına göz at",
            false,
        ) {
            a.goster("ipuclari")
        },
    )
    k.addView(
        a.dugmeSirasi(
            a.dugme(
                "Yenile",
            ) {
                // Refresh drops the cached summary, so the rebuild goes back to the measuring
                // pass.
                depoOzet = null
                a.goster("depolama")
            },
            ustBosluk = 8,
        ),
    )

    return a.kaydirGenel(k)
}
/**
 * A missing summary or one without permission reads "izin yok"; otherwise it reads the count and
 * size, such as "120 dosya · 850 MB".
 */
private fun depolamaDeger(ozet: Medya.Ozet?): String =
    if (ozet == null || !ozet.izin) {
        "izin yok"
    } else {
        "${ozet.sayi} dosya · ${Boyut.yaz(ozet.bayt)}"
    }
/**
 * Stores the chosen type and clears the cached list so the medya page loads that type afresh.
 */
fun TemizlikSayfalari.medyaAc(t: MedyaTur) {
    medyaTur = t
    medyaListe = null

    // Without permission, a request is made first, and the page opens only if permission is
    // present once the request returns.
    if (!Medya.izinVar(a, t)) {
        medyaIzniIste(t) {
            if (Medya.izinVar(a, t)) {
                a.goster("medya")
            }
        }
    } else {
        a.goster("medya")
    }
}
/**
 * Photo analysis page. Without permission it shows a request card. While the analysis is missing
 * or running, it shows a progress ring and starts the analysis once. After that, it lists the four
 * sections from fotoBolumler with a shared delete button.
 */
fun TemizlikSayfalari.fotoAnaliz(): View {
    val k = a.dikey()
    a.baslik(
        k,
        "Fotoğraf analizi",
        "Kopya, benzer ve bulanık fotoğraflar ile 30 günden eski ekran görüntüleri. " +
            "Fotoğraflar telefonda incelenir, hiçbir yere gönderilmez.",
    )

    if (!Medya.izinVar(a, MedyaTur.Foto)) {
        k.addView(
            bilgiKarti(
                "Medya izni gerekli",
                "Fotoğrafları incelemek için gerekir.",
                Renk.sari,
                a.dugme("İzin ver", true) {
                    medyaIzniIste(MedyaTur.Foto) { a.goster("foto-analiz") }
                },
            ),
        )
        return a.kaydirGenel(k)
    }

    val analiz = this.analiz
    // The ring is shown whenever there is no result or a run is going. The analysis itself starts
    // only when analizSuruyor is false, so the progress redraws do not start a second run.
    if (analiz == null || analizSuruyor) {
        val halka = Halka(a)
        halka.aktif = true
        // Before the first progress callback toplam is 0, which gives an open-ended ring and
        // "hazırlanıyor"; 40 of 200 gives 0.2, "%20" and "40 / 200 fotoğraf".
        val (su, toplam) = analizIlerleme
        halka.ayarla(
            if (toplam > 0) su.toFloat() / toplam else -1f,
            if (toplam > 0) "%${su * 100 / toplam}" else "",
            if (toplam > 0) "$su / $toplam fotoğraf" else "hazırlanıyor",
        )
        k.addView(a.ortala(halka, 20))

        // The flag and the zeroed progress are set on the main thread before the worker is queued,
        // so a redraw that comes before the worker starts still sees a running analysis.
        if (!analizSuruyor) {
            analizSuruyor = true
            analizIlerleme = 0 to 0
            calistir {
                val sonuc =
                    runCatching {
                        Medya.analiz(a.applicationContext, AtomicBoolean(false)) { index, total ->
                            analizIlerleme = index to total

                            // Ekranı her 20 fotoğrafta bir ve sonda yenile.
                            if (index % 20 == 0 || index == total) {
                                // With 45 photos, a redraw is posted at 20, 40 and 45; the
                                // progress value itself is updated on every callback.
                                a.el.post {
                                    if (a.sayfa == "foto-analiz") {
                                        a.goster("foto-analiz")
                                    }
                                }
                            }
                        }
                    }.getOrNull()

                // A thrown analysis becomes null. The error is reported on the main thread, and
                // the page goes back instead of redrawing, which would start the analysis again.
                this.analiz = sonuc
                // Cleared only after analiz is set, so the redraw posted below finds the result
                // and does not restart the work.
                analizSuruyor = false

                a.el.post {
                    if (sonuc == null) {
                        duyur("Analiz tamamlanamadı.")
                    }
                    if (a.sayfa == "foto-analiz") {
                        if (sonuc == null) a.geri() else a.goster("foto-analiz")
                    }
                }
            }
        }

        return a.kaydirGenel(k)
    }
    k.addView(
        a.metin(
            "${
                analiz.toplam
            } fotoğraf incelendi",
            13f,
            Renk.gri,
            ustBosluk = 8,
        ),
    )

    // Gathers the photos of every non-empty section so that one delete button covers all of them.
    // A photo can sit in more than one section, so selections are made unique by uri before use.
    val ortakSecili = mutableListOf<MedyaOge>()

    val silDugmesi =
        genisDugme(
            "Seçilenleri sil",
        ) {
            // After deletion the analysis is dropped, and the rebuild runs it again on what is
            // left.
            medyaSil(
                ortakSecili
                    .filter {
                        it.secili
                    }.distinctBy {
                        it.uri
                    },
            ) {
                this.analiz = null
                a.goster("foto-analiz")
            }
        }

    lateinit var silDugmesiGuncelle: () -> Unit
    // Works out the button text from the current selection; three photos totalling 12 MB give "Sil
    // · 3 fotoğraf · 12 MB", and no selection disables the button. It is called once here after
    // the button is added.
    silDugmesiGuncelle = {
        val secilenler =
            ortakSecili
                .filter {
                    it.secili
                }.distinctBy {
                    it.uri
                }

        silDugmesi.text =
            if (secilenler.isEmpty()) {
                "Seçilenleri sil"
            } else {
                "Sil · ${secilenler.size} fotoğraf · ${Boyut.yaz(secilenler.sumOf { it.boyut })}"
            }

        silDugmesi.isEnabled =
            secilenler.isNotEmpty()
    }

    // The counter goes up for empty sections too, so each index matches the section's position in
    // fotoBolumler, which fotoBolumSayfasi reads back through fotoBolum.
    var fotoDizin = 0
    fotoBolumler(analiz).forEach { (baslik, aciklama, gruplar) ->
        val index = fotoDizin++
        val tumu = gruplar.flatten()
        k.addView(
            bolumBasligi(
                "$baslik · ${tumu.size}",
            ),
        )
        k.addView(
            a.metin(
                aciklama,
                12.5f,
                Renk.gri,
                ustBosluk = 2,
            ),
        )

        // An empty section adds nothing to ortakSecili and gets a "Bulunmadı" card instead of a
        // preview strip.
        if (tumu.isEmpty()) {
            k.addView(
                bilgiKarti(
                    "Bulunmadı",
                    "Bu türde fotoğraf yok.",
                    Renk.yesil,
                ),
            )
            return@forEach
        }

        ortakSecili.addAll(
            tumu,
        )
        // The strip label adds the group count only when there are several groups; for example, 12
        // photos in 3 groups read "12 fotoğraf · 3 grup".
        k.addView(
            onizlemeSeridi(
                tumu,
                "${tumu.size} fotoğraf${if (gruplar.size > 1) " · ${gruplar.size} grup" else ""}",
            ) {
                // Stores which section was tapped before opening foto-bolum, which reads it to
                // pick the same section.
                fotoBolum = index
                a.goster("foto-bolum")
            },
        )
    }

    k.addView(
        silDugmesi,
    )
    silDugmesiGuncelle()

    k.addView(
        a.dugmeSirasi(
            a.dugme(
                "Yeniden analiz et",
            ) {
                this.analiz = null
                a.goster("foto-analiz")
            },
            ustBosluk = 8,
        ),
    )
    return a.kaydirGenel(k)
}
/**
 * Grid page for one analysis section. Group headers are placed at each group's first position, and
 * a delete button follows the selection. Without an analysis it returns an empty view and goes
 * back to foto-analiz.
 */
fun TemizlikSayfalari.fotoBolumSayfasi(): View {
    // With no analysis, this page returns an empty view. Going back is posted so it does not
    // happen in the middle of the current build.
    val analiz = this.analiz ?: run {
        a.el.post { a.goster("foto-analiz") }
        return View(a)
    }
    // The stored index is clamped into the four sections that fotoBolumler returns.
    val (baslik, aciklama, gruplar) = fotoBolumler(analiz)[fotoBolum.coerceIn(0, 3)]
    val k = a.dikey()
    a.baslik(k, baslik, aciklama)

    val tumu: List<MedyaOge> = gruplar.flatten()

    // Maps each group's first position in the flattened list to its header. For example, groups of
    // 3 and 2 give headers at 0 and 3. With a single group, no headers are made.
    val basliklar: List<Pair<Int, String>> =
        buildList {
            if (gruplar.size > 1) {
                var index = 0
                gruplar.forEachIndexed { grup, kume ->
                    add(
                        index to
                            "GRUP ${grup + 1} · ${kume.size} fotoğraf · ${Boyut.yaz(kume.sumOf { it.boyut })}",
                    )
                    index += kume.size
                }
            }
        }

    val silDugmesi =
        genisDugme(
            "Seçilenleri sil",
        ) {
            // Only selected photos are deleted, made unique by uri, since the same item can be
            // reached more than once in a flattened list.
            medyaSil(
                tumu
                    .filter {
                        it.secili
                    }.distinctBy {
                        it.uri
                    },
            ) {
                // Back to foto-analiz, which runs the analysis again; this page leaves the back stack.
                this.analiz = null
                a.geri()
            }
        }

    // Recomputes the delete button text and enabled state. It runs once now and again through the
    // change callback given to izgaraSayfasi.
    val seciliyiYansit =
        {
            val secilenler =
                tumu
                    .filter {
                        it.secili
                    }.distinctBy {
                        it.uri
                    }

            silDugmesi.text =
                if (secilenler.isEmpty()) {
                    "Seçilenleri sil"
                } else {
                    "Sil · ${secilenler.size} fotoğraf · ${Boyut.yaz(secilenler.sumOf { it.boyut })}"
                }

            silDugmesi.isEnabled = secilenler.isNotEmpty()
        }

    seciliyiYansit()

    // The grid key includes the section index, so each section gets its own key; each item is
    // passed through its sec() before it goes to the grid.
    return izgaraSayfasi(
        "foto-bolum-$fotoBolum",
        true,
        k,
        tumu.map {
            it.sec()
        },
        basliklar,
        silDugmesi,
    ) {
        seciliyiYansit()
    }
}
/**
 * Four sections in a fixed order: copies, similar photos, blurry photos and old screenshots.
 * Copies and similar photos arrive already grouped. The other two are wrapped as one group, or as
 * no group when empty, so an empty section flattens to zero items. The order matters, because
 * fotoBolum indexes into this list.
 */
fun fotoBolumler(
    analiz: Medya.FotoAnaliz,
): List<Triple<String, String, List<List<MedyaOge>>>> =
    listOf(
        Triple(
            "Kopya fotoğraflar",
            "İçeriği birebir aynı. Her gruptan en eskisi korunur, diğerleri seçili gelir.",
            analiz.kopyalar,
        ),
        Triple(
            "Benzer fotoğraflar",
            "Neredeyse aynı kareler. Hiçbiri seçili gelmez; tutmak istediğinizi bırakın.",
            analiz.benzerler,
        ),
        Triple(
            "Bulanık olabilecekler",
            "Keskinliği düşük görünen fotoğraflar. Bu bir tahmindir; kontrol edin.",
            analiz
                .bulaniklar
                .takeIf {
                    it.isNotEmpty()
                }?.let {
                    listOf(it)
                }.orEmpty(),
        ),
        Triple(
            "Eski ekran görüntüleri",
            "30 günden eski ekran görüntüleri.",
            analiz
                .eskiEkran
                .takeIf {
                    it.isNotEmpty()
                }?.let {
                    listOf(it)
                }.orEmpty(),
        ),
    )
/**
 * Photo optimization page. It checks, in order, for permission, a run in progress, a finished
 * result, a list still to load, and finally the selection list with the size choice.
 */
fun TemizlikSayfalari.fotoOpt(): View {
    val k = a.dikey()
    a.baslik(
        k,
        "Fotoğraf Optimizasyonu",
        "Seçtiğiniz fotoğrafların küçültülmüş kopyaları \"Pictures/TürkAta Optimize\" klasörüne kaydedilir. " +
            "Asıllar siz onaylamadan silinmez.",
    )

    if (!Medya.izinVar(a, MedyaTur.Foto)) {
        k.addView(
            bilgiKarti(
                "Medya izni gerekli",
                "Fotoğrafları okumak için gerekir.",
                Renk.sari,
                a.dugme("İzin ver", true) {
                    medyaIzniIste(MedyaTur.Foto) { a.goster("foto-opt") }
                },
            ),
        )
        return a.kaydirGenel(k)
    }

    // The same progress ring as the analysis page; the label has no "preparing" case, because
    // baslatOpt sets the total before the first draw.
    if (optSuruyor) {
        val halka = Halka(a)
        halka.aktif = true
        val (su, toplam) = optIlerleme
        halka.ayarla(
            if (toplam > 0) su.toFloat() / toplam else -1f,
            if (toplam > 0) "%${su * 100 / toplam}" else "",
            "$su / $toplam fotoğraf",
        )
        k.addView(a.ortala(halka, 20))
        return a.kaydirGenel(k)
    }

    // İşlem bittiyse eski büyük fotoğraf listesi yerine sonuç ekranını göster
    optSonuc?.let { sonuc ->
        return optSonucSayfasi(k, sonuc)
    }

    // A null optListe starts the background listing and shows "Yükleniyor…" until the posted
    // result triggers a rebuild.
    val liste =
        optListe ?: run {
            k.addView(
                a.metin(
                    "Yükleniyor…",
                    14f,
                    Renk.gri,
                    ustBosluk = 12,
                ),
            )

            calistir {
                val resimler =
                    Medya
                        .liste(
                            a.applicationContext,
                            MedyaTur.Foto,
                        ).filter {
                            // Keeps photos of at least 1,500,000 bytes whose path is not in the
                            // optimize output folder, so copies are not offered again. Accepted
                            // types are JPEG, PNG, and, on Android 9 and later, any mime type
                            // starting with image/hei.
                            it.boyut >= 1_500_000L &&
                                !it.yol.contains("TürkAta Optimize") &&
                                (
                                    it.mime == "image/jpeg" ||
                                        it.mime == "image/png" ||
                                        (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && it.mime.startsWith("image/hei"))
                                )
                        }

                // At most the first 100 matches are offered.
                val ilk100 = resimler.take(100)

                // Every offered photo starts selected, and its note is cleared so the row details
                // show no leftover text.
                ilk100.forEach {
                    it.secili = true
                    it.not = ""
                }

                // The list is published on the main thread, and the page redraws only if foto-opt
                // is still showing.
                a.el.post {
                    optListe = ilk100
                    if (a.sayfa == "foto-opt") {
                        a.goster("foto-opt")
                    }
                }
            }

            return a.kaydirGenel(k)
        }

    // En uzun kenar seçimi
    k.addView(
        a
            .dikey(16)
            .apply {
                addView(
                    a.metin(
                        "En uzun kenar",
                        15f,
                        Renk.murekkep,
                        bold = true,
                    ),
                )
                addView(
                    ChipGroup(a).apply {
                        // Single and required selection keep exactly one edge length checked, so
                        // the listener below always finds an id when a chip is changed.
                        isSingleSelection = true
                        isSelectionRequired = true

                        listOf(
                            2560 to "2560 px",
                            1920 to "1920 px",
                            1280 to "1280 px",
                        ).forEach { (deger, etiket) ->
                            addView(
                                Chip(a, null).apply {
                                    text = etiket
                                    isCheckable = true
                                    // The chip that matches the current optEn starts checked, so
                                    // the page keeps the last choice across rebuilds.
                                    isChecked = optEn == deger
                                    id = View.generateViewId()
                                    // The tag holds the pixel value as an Int, which the listener
                                    // casts back into optEn.
                                    tag = deger
                                    checkedIcon = null
                                    chipBackgroundColor =
                                        android.content.res.ColorStateList(
                                            arrayOf(
                                                intArrayOf(android.R.attr.state_checked),
                                                intArrayOf(),
                                            ),
                                            intArrayOf(
                                                Renk.altin,
                                                Renk.kartUst,
                                            ),
                                        )
                                    setTextColor(
                                        android.content.res.ColorStateList(
                                            arrayOf(
                                                intArrayOf(android.R.attr.state_checked),
                                                intArrayOf(),
                                            ),
                                            intArrayOf(
                                                Renk.lacivert,
                                                Renk.murekkep,
                                            ),
                                        ),
                                    )
                                },
                            )
                        }

                        // Reads the tag of the first checked chip; an empty id list leaves optEn
                        // unchanged.
                        setOnCheckedStateChangeListener { group, kimlikler ->
                            val id = kimlikler.firstOrNull()

                            if (id != null) {
                                optEn =
                                    group.findViewById<View>(id).tag as Int
                            }
                        }
                    },
                )

                addView(
                    a.metin(
                        "JPEG kalite 85. Çekim tarihi, cihaz ve konum bilgisi kopyaya aktarılır. " +
                            "Asıldan en az %15 küçük olmayan kopya kaydedilmez.",
                        12.5f,
                        Renk.gri,
                        ustBosluk = 4,
                    ),
                )
            }.let {
                a.kart(it, 12)
            },
    )

    k.addView(
        a.metin(
            if (liste.isEmpty()) {
                "1,5 MB üstü fotoğraf yok."
            } else {
                "1,5 MB üstü ${liste.size} fotoğraf (en büyükler)"
            },
            13f,
            Renk.gri,
            ustBosluk = 10,
        ),
    )

    // Passes only the currently selected photos to baslatOpt.
    val dugme =
        genisDugme(
            "Kopyalarını oluştur",
        ) {
            baslatOpt(
                liste.filter { oge -> oge.secili },
            )
        }

    // Button text follows the selection; seven selected give "7 fotoğrafın kopyasını oluştur", and
    // none selected disables the button.
    val guncelle = {
        val secilenler = liste.filter { it.secili }
        dugme.text =
            if (secilenler.isEmpty()) {
                "Kopyalarını oluştur"
            } else {
                "${secilenler.size} fotoğrafın kopyasını oluştur"
            }
        dugme.isEnabled = secilenler.isNotEmpty()
    }

    // With an empty list, neither the rows nor the button are added; guncelle still runs, on a
    // button that is not shown.
    if (liste.isNotEmpty()) {
        k.addView(medyaListesi(liste, guncelle))
        k.addView(dugme)
    }
    guncelle()

    return a.kaydirGenel(k)
}
/**
 * Media list page for medyaTur. It loads the list in the background on first build, then shows
 * totals, photo shortcuts, a grid of items and a delete button tied to the selection.
 */
fun TemizlikSayfalari.medya(): View {
    val k = a.dikey()
    val tur = medyaTur
    a.baslik(
        k,
        when (tur) {
            MedyaTur.Foto -> "Fotoğraflar"
            MedyaTur.Video -> "Büyük videolar"
            MedyaTur.Ses -> "Ses dosyaları"
        },
        "En çok yer kaplayanlar üstte. Dokunarak önizleyin, basılı tutarak seçin.",
    )

    val liste = medyaListe
    if (liste == null) {
        k.addView(a.metin("Yükleniyor…", 14f, Renk.gri, ustBosluk = 12))
        // Items are loaded with nothing selected, so a fresh list never has a preselection.
        calistir {
            val sonuc = Medya.liste(a.applicationContext, tur)
            sonuc.forEach { it.secili = false }
            a.el.post {
                // A load for a type that is no longer chosen is dropped.
                if (medyaTur != tur) return@post
                // The list is stored only after the type check, so a late result cannot replace
                // the list of the type now chosen.
                medyaListe = sonuc
                if (a.sayfa == "medya") {
                    a.goster("medya")
                }
            }
        }
        return a.kaydirGenel(k)
    }

    // For video, the page shows only a notice card explaining that compression is not offered.
    if (tur == MedyaTur.Video) {
        k.addView(
            bilgiKarti(
                "Video sıkıştırma yok",
                "Bu sürüm videoları sıkıştırmaz; kaliteyi koruyarak küçültmek telefonda " +
                    "çok uzun sürer ve pili tüketir. Büyük videoları gözden geçirip " +
                    "gerekmeyenleri silebilir ya da önce başka bir yere yedekleyebilirsiniz.",
                Renk.gri,
            ),
        )
    }
    if (tur == MedyaTur.Foto) {
        k.addView(
            a.dugmeSirasi(
                a.dugme("Fotoğraf analizi") { a.goster("foto-analiz") },
                a.dugme("Fotoğraf optimizasyonu") { a.goster("foto-opt") },
                ustBosluk = 10,
            ),
        )
    }
    k.addView(
        a.metin(
            "${liste.size} dosya · ${Boyut.yaz(liste.sumOf { it.boyut })}",
            13f,
            Renk.gri,
            ustBosluk = 10,
        ),
    )
    if (liste.isEmpty()) k.addView(bilgiKarti("Dosya yok", "Bu türde medya dosyası bulunamadı.", Renk.gri))

    // After deleting, both this list and the storage summary are cleared, so this page and the
    // storage page both measure again.
    val dugme = genisDugme("Seçilenleri sil") {
        medyaSil(
            liste.filter { oge -> oge.secili },
        ) {
            medyaListe = null
            depoOzet = null
            a.goster("medya")
        }
    }
    val guncelle = {
        val secilenler = liste.filter { it.secili }
        dugme.text =
            if (secilenler.isEmpty()) {
                "Seçilenleri sil"
            } else {
                "Sil · ${secilenler.size} dosya · ${Boyut.yaz(secilenler.sumOf { it.boyut })}"
            }
        dugme.isEnabled = secilenler.isNotEmpty()
    }
    guncelle()

    // The grid key is per type, for example "medya-Foto"; the second argument is true for photo
    // and video and false for audio.
    return izgaraSayfasi(
        "medya-${tur.name}",
        tur != MedyaTur.Ses,
        k,
        liste.map {
            it.sec()
        },
        emptyList(),
        if (liste.isNotEmpty()) dugme else null,
    ) {
        guncelle()
    }
}
/**
 * Builds a card with one row per item and a separator between rows. Each row's checkbox writes
 * into oge.secili and then calls degisti, so the caller can update its button.
 */
fun TemizlikSayfalari.medyaListesi(
    l: List<MedyaOge>,
    degisti: () -> Unit,
): View {
    val kutu = a.dikey()

    l.forEachIndexed { i, oge ->
        if (i > 0) kutu.addView(ayrac())
        kutu.addView(
            satir().apply {
                setPadding(
                    a.dp(6),
                    a.dp(6),
                    a.dp(12),
                    a.dp(6),
                )

                val kutucuk =
                    CheckBox(a).apply {
                        isChecked = oge.secili
                        buttonTintList = android.content.res.ColorStateList.valueOf(Renk.altin)
                        contentDescription = oge.ad
                        setOnCheckedChangeListener { _, secili ->
                            oge.secili = secili
                            degisti()
                        }
                    }
                addView(kutucuk)

                // A 48 dp thumbnail is added only for image and video mime types; audio rows have
                // no picture.
                if (oge.mime.startsWith("image") || oge.mime.startsWith("video")) {
                    addView(
                        ImageView(a).apply {
                            scaleType = ImageView.ScaleType.CENTER_CROP
                            setBackgroundColor(Renk.iz)
                            layoutParams =
                                LinearLayout.LayoutParams(
                                    a.dp(48),
                                    a.dp(48),
                                )
                            gorselYukle(oge.uri, this)
                        },
                    )
                }

                addView(
                    a.dikey().apply {
                        esnek(this, 10, 6)

                        addView(
                            a.metin(
                                oge.ad,
                                13.5f,
                                Renk.murekkep,
                            ).apply {
                                maxLines = 1
                                ellipsize = TextUtils.TruncateAt.MIDDLE
                            },
                        )
                        // The detail line joins only the parts that are present with " · ". A
                        // 45,000 ms duration reads "45 sn", longer ones go through
                        // UygulamaIstat.sure, dimensions read as width×height, and a path of just
                        // "/" is dropped after trimming.
                        addView(
                            a.metin(
                                listOfNotNull(
                                    oge.not.takeIf {
                                        it.isNotEmpty()
                                    },
                                    oge.tarih.takeIf {
                                        it > 0L
                                    }?.let {
                                        tarihB.format(
                                            Date(
                                                it,
                                            ),
                                        )
                                    },
                                    oge.sure.takeIf {
                                        it > 0L
                                    }?.let {
                                        if (it < 60_000L) {
                                            "${
                                                it / 1000
                                            } sn"
                                        } else {
                                            UygulamaIstat.sure(
                                                it,
                                            )
                                        }
                                    },
                                    oge.gen.takeIf {
                                        it > 0
                                    }?.let {
                                        "$it×${oge.yuk}"
                                    },
                                    oge.yol
                                        .trimEnd('/')
                                        .takeIf { yol ->
                                            yol.isNotEmpty()
                                        },
                                ).joinToString(" · "),
                                11.5f,
                                Renk.gri,
                            ).apply {
                                maxLines = 2
                                ellipsize = TextUtils.TruncateAt.END
                            },
                        )
                    },
                )

                addView(
                    TextView(a).apply {
                        text = Boyut.yaz(oge.boyut)
                        textSize = 12.5f
                        setTextColor(Renk.acikAltin)
                    },
                )

                // Satırın herhangi bir yerine dokunmak seçimi değiştirir.
                setOnClickListener {
                    // Toggling the checkbox fires its own listener, so a tap on the row updates
                    // secili and calls degisti just like a tap on the box.
                    kutucuk.toggle()
                }
            },
        )
    }
    return a.kart(kutu, 10)
}
/**
 * Deletes media after confirmation. The first call shows a summary dialog unless onayHazir is
 * true. On Android 11 and later, a MediaStore delete request is sent; on older versions, a second
 * dialog appears and the files are deleted one by one.
 */
fun TemizlikSayfalari.medyaSil(
    l: List<MedyaOge>,
    onayHazir: Boolean = false,
    sonra: () -> Unit,
) {
    // An empty list returns at once, and sonra is not called.
    if (l.isEmpty()) return
    val bayt = l.sumOf { it.boyut }

    if (!onayHazir) {
        // Confirming calls this function again with onayHazir set, which skips this dialog on the
        // second pass.
        AlertDialog
            .Builder(a)
            .setTitle("${l.size} dosya silinsin mi?")
            .setMessage(
                "Seçtiğiniz ${l.size} dosya (${Boyut.yaz(bayt)}) kalıcı olarak silinecek. " +
                    "Bu işlem geri alınamaz." +
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) "\n\nArdından Android de ayrıca onay isteyecek." else "",
            )
            .setPositiveButton("Devam") { _, _ ->
                medyaSil(
                    l,
                    true,
                    sonra,
                )
            }
            .setNegativeButton("Vazgeç", null)
            .show()
        return
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        // Android 11 ve üstünde silme, MediaStore onay isteğiyle yapılır.
        try {
            val istek = MediaStore.createDeleteRequest(
                a.contentResolver,
                l.map { it.uri },
            )
            // The system prompt decides. Only when it is accepted is the whole requested size
            // counted and announced. sonra runs either way, so the caller refreshes even after a
            // cancel.
            a.niyetSonucu(istek.intentSender) { tamam ->
                if (tamam) {
                    Temizlik.kazanildiEkle(a, bayt)
                    duyur("${l.size} dosya silindi · ${Boyut.yaz(bayt)} yer açıldı.")
                }
                sonra()
            }
        } catch (ex: Exception) {
            // If the request cannot be created, only a message is shown, and sonra is not called.
            duyur("Silme isteği oluşturulamadı.")
        }
        return
    }

    AlertDialog
        .Builder(a)
        .setTitle("Emin misiniz?")
        .setMessage("${l.size} dosya (${Boyut.yaz(bayt)}) şimdi silinecek.")
        .setPositiveButton("Sil") { _, _ ->
            var toplam = 0L
            var silinemeyen = 0
            l.forEach { oge ->
                try {
                    // Only files for which delete reports at least one row count toward the freed
                    // size; for example, with five files and two failures, the three successes are
                    // summed and the message ends with "· 2 dosya silinemedi".
                    if (a.contentResolver.delete(oge.uri, null, null) > 0) toplam += oge.boyut else silinemeyen++
                } catch (ex: Exception) {
                    silinemeyen++
                }
            }
            // Freed space is recorded only when something was actually deleted; sonra runs after
            // every confirmed attempt.
            if (toplam > 0L) Temizlik.kazanildiEkle(a, toplam)
            duyur(
                "${Boyut.yaz(
                    toplam,
                )} yer açıldı" + if (silinemeyen > 0) " · $silinemeyen dosya silinemedi" else "",
            )
            sonra()
        }
        .setNegativeButton("Vazgeç", null)
        .show()
}
/**
 * Result page for an optimization run. A result with a new uri counts as a success, and only
 * successes feed the size totals and the option to delete the originals.
 */
private fun TemizlikSayfalari.optSonucSayfasi(
    layout: LinearLayout,
    sonuc: List<Medya.OptSonuc>,
): View {
    val basarili = sonuc.filter { it.yeniUri != null }
    val asilToplam = basarili.sumOf { it.asil.boyut }
    val kopyaToplam = basarili.sumOf { it.yeniBoyut }

    val k =
        a.dikey(16).apply {
            addView(
                a.metin(
                    "${basarili.size} kopya oluşturuldu",
                    18f,
                    Renk.murekkep,
                    bold = true,
                ),
            )
            // For example, 40 MB of originals copied into 12 MB reads "40 MB → 12 MB · asıllar
            // silinirse 28 MB yer açılır".
            addView(
                a.metin(
                    if (basarili.isEmpty()) {
                        "Hiçbir fotoğrafta anlamlı kazanç olmadı."
                    } else {
                        "${Boyut.yaz(
                            asilToplam,
                        )} → ${Boyut.yaz(kopyaToplam)} · asıllar silinirse ${Boyut.yaz(
                            asilToplam - kopyaToplam,
                        )} yer açılır"
                    },
                    14f,
                    Renk.acikAltin,
                    ustBosluk = 4,
                ),
            )

            val basarisizlar = sonuc.filter { it.yeniUri == null }
            // Skipped photos are grouped by their hata text and counted per reason, such as "3
            // fotoğraf atlandı (2 …, 1 …)."
            if (basarisizlar.isNotEmpty()) {
                addView(
                    a.metin(
                        "${basarisizlar.size} fotoğraf atlandı (" +
                            basarisizlar
                                .groupBy { it.hata }
                                .map { (neden, liste) ->
                                    "${liste.size} $neden"
                                }.joinToString(", ") +
                            ").",
                        12.5f,
                        Renk.gri,
                        ustBosluk = 4,
                    ),
                )
            }

            addView(
                a.metin(
                    "Kopyalar Pictures/TürkAta Optimize klasöründe. Asıllar şu an yerinde duruyor.",
                    12.5f,
                    Renk.gri,
                    ustBosluk = 6,
                ),
            )
        }
    layout.addView(a.kart(k, 12))

    if (basarili.isNotEmpty()) {
        layout.addView(
            genisDugme("Asılları sil (${basarili.size} fotoğraf)") {
                // This dialog already asks for confirmation, so medyaSil is called with onayHazir
                // true to skip its own first dialog; on Android 11 and later the system prompt
                // still appears.
                AlertDialog
                    .Builder(a)
                    .setTitle("Asıllar silinsin mi?")
                    .setMessage(
                        "${basarili.size} asıl fotoğraf (${Boyut.yaz(asilToplam)}) silinecek; " +
                            "küçültülmüş kopyaları kalacak. Kopyaları galeride kontrol ettiyseniz devam edin.",
                    )
                    .setPositiveButton("Devam") { _, _ ->
                        medyaSil(
                            basarili.map { it.asil },
                            true,
                        ) {
                            // Clearing both the result and the list sends foto-opt back to
                            // loading, so deleted originals leave the list.
                            optSonuc = null
                            optListe = null
                            a.goster("foto-opt")
                        }
                    }
                    .setNegativeButton("Vazgeç", null)
                    .show()
            },
        )
    }

    layout.addView(
        a.dugmeSirasi(
            a.dugme("Asılları koru") {
                // Keeping the originals resets the page the same way, without deleting anything.
                optSonuc = null
                optListe = null
                a.goster("foto-opt")
            },
            ustBosluk = 8,
        ),
    )
    return a.kaydirGenel(layout)
}
