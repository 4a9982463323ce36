/*
 * Builds the cleaning section's views: a storage card with a segmented bar and legend above a
 * two-by-two grid of navigation tiles, a tools page of grouped list cards, and a dialog for
 * pinning a home-screen shortcut. The storage card draws on the summary returned by
 * Temizlik.sonOzet and on the device storage totals from depo(). It switches to a plain prompt
 * when no summary exists. Every tile, row and button hands navigation to a.goster with a page key,
 * except the video row and the shortcut row, which call medyaAc and kisayolSor.
 */
package org.draberio.antivirus

import android.content.res.ColorStateList
import android.graphics.Typeface
import android.os.Build
import android.view.Gravity
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog

internal fun TemizlikSayfalari.anaKart(alt: LinearLayout) {
    // A null summary means nothing has been analysed yet, and the else branch then shows the
    // prompt and an unsplit bar.
    val son = Temizlik.sonOzet(a)
    val depo = depo()
    // Used space is total minus free, so the bar and the "Kullanılan" text read from the same
    // depo() snapshot.
    val kullanilan = depo.toplam - depo.bos
    val kart = a.dikey(16)
    kart.addView(a.metin("Depolama alanı kazanın", 18f, Renk.murekkep, true))
    // The bar's total is fixed here, but its segments are set separately in each branch before the
    // bar is added to the card.
    val cubuk = Cubuk(a).apply {
        layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, a.dp(12)).apply { topMargin = a.dp(12) }
        toplam = depo.toplam
    }
    if (son != null) {
        val gereksiz = son.optLong("gereksiz")
        // The default of -1 marks the cache as unmeasured so the legend can say "ölçülmedi".
        // Missing junk or review values default to 0 instead.
        val onbellek = son.optLong("onbellek", -1L)
        val incele = son.optLong("incelenecek")
        // Negative cache values are clamped first. For example, junk 300 MB with cache -1 gives 0
        // + 300 = 300 MB reclaimable.
        val silinebilirSon = maxOf(0L, onbellek) + gereksiz
        kart.addView(satir().apply {
            gravity = Gravity.BOTTOM
            layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = a.dp(8) }
            addView(TextView(a).apply {
                text = Boyut.yaz(silinebilirSon)
                textSize = 30f
                setTextColor(Renk.acikAltin)
                typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            })
            addView(a.metin("açılabilir", 14f, Renk.gri).apply {
                layoutParams = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply { leftMargin = a.dp(8); bottomMargin = a.dp(6) }
            })
        })
        // The "other" segment is whatever remains of used space, clamped at zero. With 10 GB used,
        // 300 MB reclaimable and 2 GB to review, it comes to 7.7 GB.
        cubuk.parcalar = listOf(gereksiz to renkGereksiz, maxOf(0L, onbellek) to renkOnbellek,
            incele to renkIncele, maxOf(0L, kullanilan - silinebilirSon - incele) to renkDiger)
        kart.addView(cubuk)
        // The caption ends with the elapsed time since the summary's "zaman" value, as formatted
        // by gecen.
        kart.addView(a.metin("Kullanılan ${Boyut.yaz(kullanilan)} / ${Boyut.yaz(depo.toplam)} · ${gecen(son.optLong("zaman"))} analiz edildi", 12f, Renk.gri, false, 6))
        kart.addView(aciklamaSatiri(renkGereksiz, "Gereksiz dosyalar",
            if (son.optBoolean("dosyaIzni")) Boyut.yaz(gereksiz) else "izin yok"))
        kart.addView(aciklamaSatiri(renkOnbellek, "Gizli önbellekler",
            if (onbellek >= 0) Boyut.yaz(onbellek) else "ölçülmedi"))
        kart.addView(aciklamaSatiri(renkIncele, "İncelenecek dosyalar", Boyut.yaz(incele)))
    } else {
        kart.addView(a.metin("Telefonunuzda ne kadar yer açılabileceğini görmek için Hızlı Temizlik'e dokunun. Hiçbir şey size sorulmadan silinmez.", 14f, Renk.gri, false, 6))
        // Without a summary, all used space is drawn as a single "other" segment.
        cubuk.parcalar = listOf(kullanilan to renkDiger)
        kart.addView(cubuk)
        kart.addView(a.metin("Kullanılan ${Boyut.yaz(kullanilan)} / ${Boyut.yaz(depo.toplam)} · boş ${Boyut.yaz(depo.bos)}", 12f, Renk.gri, false, 6))
    }
    kart.addView(genisDugme("Hızlı Temizlik") { a.goster("hizli-temizlik") })
    alt.addView(a.kart(kart, 20))

    // Dört karo iki satıra, ikişer ikişer yerleştirilir.
    val satir1 = satir()
    val satir2 = satir()
    val karolar = listOf(
        anaKartKaro(R.drawable.ic_uyku, "Uyku Modu", "Arka planda çalışanlar", "uyku"),
        anaKartKaro(R.drawable.ic_ipucu, "İpuçları", "Yer açma önerileri", "ipuclari"),
        anaKartKaro(R.drawable.ic_medya, "Medya", "Fotoğraf, video, ses", "depolama"),
        anaKartKaro(R.drawable.ic_uygulamalar, "Uygulamalar", "Boyut ve kullanım", "uyg-liste")
    )
    // Zero width with weight 1 splits each row evenly. Even indexes get a right margin and odd
    // ones a left margin, leaving 12 dp between the two tiles of a pair.
    karolar.forEachIndexed { i, k ->
        k.layoutParams = LinearLayout.LayoutParams(0, MATCH_PARENT, 1f).apply {
            if (i % 2 == 0) rightMargin = a.dp(6) else leftMargin = a.dp(6)
        }
        // Indexes 0 and 1 fill the first row, and indexes 2 and 3 fill the second.
        if (i < 2) satir1.addView(k) else satir2.addView(k)
    }
    listOf(satir1, satir2).forEach { s ->
        s.gravity = Gravity.NO_GRAVITY
        s.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT).apply { topMargin = a.dp(12) }
        alt.addView(s)
    }
}

// Ana sayfa için kart: küçük bir simge, kalın bir başlık ve kısa bir açıklama;
// tıklayınca ilgili sayfaya geçer.
private fun TemizlikSayfalari.anaKartKaro(ikon: Int, baslik: String, aciklama: String, hedef: String): View {
    val kart = a.dikey(14).apply {
        addView(ImageView(a).apply {
            setImageResource(ikon)
            imageTintList = ColorStateList.valueOf(Renk.acikAltin)
            layoutParams = LinearLayout.LayoutParams(a.dp(26), a.dp(26))
        })
        addView(a.metin(baslik, 15f, Renk.murekkep, true, 8))
        addView(a.metin(aciklama, 12f, Renk.gri, false, 2))
    }
    return a.kart(kart, 0).apply {
        // Clickable and focusable let the whole tile take touches and keyboard or accessibility
        // focus, not only its children.
        isClickable = true
        isFocusable = true
        setOnClickListener { a.goster(hedef) }
        // Ekran okuyucu için: kart başlık ve açıklamayı birlikte duyurur.
        contentDescription = "$baslik. $aciklama"
    }
}

internal fun TemizlikSayfalari.araclar(): View {
    val alt = a.dikey()
    a.baslik(
        alt, "Araçlar", "Yer açma ve telefon bakımı. Hiçbir dosya onayınız olmadan silinmez."
    )
    // The lifetime cleaned total is shown only when it is above zero, so a fresh install shows no
    // line.
    val toplam = Temizlik.temizlenenToplam(a)
    if (toplam > 0L) {
        alt.addView(a.metin("Bugüne kadar bu uygulamayla ${Boyut.yaz(toplam)} yer açıldı.", 13f, Renk.acikAltin, false, 6))
    }
    // Any stored frequency other than "gunluk" or "haftalik", unknown values included, is shown as
    // "Kapalı".
    val siklik = when (OtoTemizlik.siklik(a)) {
        "gunluk" -> "Her gün"
        "haftalik" -> "Her hafta"
        else -> "Kapalı"
    }
    alt.addView(bolumBasligi("Temizlik"))
    alt.addView(
        listeKarti(
            ikonlu(R.drawable.ic_temizlik, "Hızlı Temizlik", "Gereksiz dosyalar, önbellekler, büyük dosyalar", onClick = { a.goster("hizli-temizlik") }),
            ikonlu(R.drawable.ic_derin, "Derin Temizleme", "Bütün depolama: kopya dosyalar ve 50 MB üstü dosyalar dahil", onClick = { a.goster("derin-temizlik") }),
            ikonlu(R.drawable.ic_tarayici, "Tarayıcı Temizleyici", "Tarayıcıların önbelleği", onClick = { a.goster("tarayici-temizle") }),
            ikonlu(R.drawable.ic_saat, "Otomatik Temizleme", siklik, onClick = { a.goster("oto-temizlik") }),
            ust = 6
        )
    )
    alt.addView(bolumBasligi("Medya"))
    alt.addView(
        listeKarti(
            ikonlu(R.drawable.ic_medya, "Fotoğraf Optimizasyonu", "Küçültülmüş kopyalar; asılları silmek sizin onayınızla", onClick = { a.goster("foto-opt") }),
            ikonlu(R.drawable.ic_derin, "Fotoğraf analizi", "Kopya, benzer, bulanık fotoğraflar ve eski ekran görüntüleri", onClick = { a.goster("foto-analiz") }),
            ikonlu(R.drawable.ic_video, "Büyük videolar", "En çok yer kaplayan videoları gözden geçirin", onClick = { medyaAc(MedyaTur.Video) }),
            ust = 6
        )
    )
    alt.addView(bolumBasligi("Telefon"))
    alt.addView(
        listeKarti(
            ikonlu(R.drawable.ic_uyku, "Uyku Modu", "Arka planda çalışan uygulamaları durdurun", onClick = { a.goster("uyku") }),
            ikonlu(R.drawable.ic_ipucu, "İpuçları", "Kullanılmayan ve büyük uygulamalar, büyük videolar", onClick = { a.goster("ipuclari") }),
            ikonlu(R.drawable.ic_kisayol, "Ana ekrana kısayol", "Hızlı Temizlik ya da virüs taraması için tek dokunuş", onClick = { kisayolSor() }),
            ust = 6
        )
    )
    // The finished column is returned wrapped by a.kaydirGenel rather than as the bare layout.
    return a.kaydirGenel(alt)
}

// Ana ekrana hangi kısayolun ekleneceğini sorar; Android 8 öncesinde yalnızca uyarı gösterir.
internal fun TemizlikSayfalari.kisayolSor() {
    // Pinned shortcuts need API 26, so older devices only get the spoken notice and no dialog.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
        duyur("Ana ekran kısayolu Android 8 ve sonrasında eklenebilir. Uygulama simgesine uzun basarak da kısayollara ulaşabilirsiniz.")
        return
    }
    // Item 0 pins the "temizlik" shortcut and item 1 pins "tara". A false result from
    // OtoTemizlik.sabitle is reported as unsupported by the launcher.
    AlertDialog.Builder(a).setTitle("Ana ekrana kısayol").setItems(
        arrayOf("Hızlı Temizlik", "Virüs taraması")
    ) { _, i ->
        if (!OtoTemizlik.sabitle(a, if (i == 0) "temizlik" else "tara")) {
            duyur("Ana ekran uygulamanız kısayol eklemeyi desteklemiyor.")
        }
    }.setNegativeButton("Vazgeç", null).show()
}
