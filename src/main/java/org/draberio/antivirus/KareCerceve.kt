package org.draberio.antivirus

import android.content.Context
import android.widget.FrameLayout

/** Kendi içeriğini her zaman kare oranında yerleştiren çerçeve: yükseklik
 *  ölçüsü genişlik ölçüsüyle aynı verilir. */
class KareCerceve(context: Context) : FrameLayout(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // Passing the width spec as the height makes the measured height follow the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
