/*
 * Holder for the top row of the main list, a promo banner pager plus two clickable title controls,
 * all wired once in the constructor. It also reads the premium tip string into title.
 */
package app.ui2

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageButton

import app.ralnovik.ui.AutoScrollTask
import app.ralnovik.ui.PromoAdapter
import app.div.view.DivCallbackAdapter
import app.util2.CommonUtils
import clicklisteners.ClickHandler
import com.calnebex.ralnovik.R
import com.calnebex.ralnovik.components.BannerViewPager2
import ui.ButtonClickListener

class BannerViewHolder(group: ViewGroup): GenericViewHolder(LayoutInflater.from(group.context).inflate(R.layout.holder_banner, group, false)) {

    val title: String

    init {
        // These lazy delegates are read right away in this init block, so each view is looked up
        // once during construction.
        val bannerView by CommonUtils.createSynchronizedLazy { itemView.findViewById<BannerViewPager2>(R.id.banner)!! }
        val titleStar by CommonUtils.createSynchronizedLazy { itemView.findViewById<ImageButton>(R.id.title_star)!! }
        val titleBannerTrainer by CommonUtils.createSynchronizedLazy { itemView.findViewById<ViewGroup>(R.id.title_star_trainer)!! }

        title = itemView.resources.getString(R.string.premium_tip)

        bannerView.viewPager2.apply {
            setPageTransformer(DivCallbackAdapter(23))
            // Keeps up to three pages on each side of the visible page attached.
            offscreenPageLimit = 3
            adapter = PromoAdapter(context)
            // The first auto-scroll step runs 15000 ms after construction, and AutoScrollTask
            // receives the pager itself.
            postDelayed(AutoScrollTask(this, 1), 15000L)
        }
        titleStar.setOnClickListener(ButtonClickListener(13))
        titleBannerTrainer.setOnClickListener(ClickHandler(this, 9))
    }

}
