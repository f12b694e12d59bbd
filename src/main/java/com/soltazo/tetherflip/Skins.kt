/*
 * Holds the fixed catalogue of six purchasable skins; each one bundles body, light, dark and band
 * colours, two trail colours, a shape code and a price, and the prices rise from 0.
 */
package com.soltazo.tetherflip

object Skins {
    /**
     * SkyView falls back to all[0], so the free skin has to stay first. Each ARGB literal goes
     * through toInt() because values above 0x7FFFFFFF are not valid signed Int literals.
     */
    val all = listOf(
        Skin("Comet", 0xFFFFA62B.toInt(), 0xFFFFD57E.toInt(), 0xFFC8610E.toInt(), 0xFFFFF4DD.toInt(), 0xFFFFB13B.toInt(), 0xFFFF5D9A.toInt(), shape = 0, price = 0),
        Skin("Mint Drifter", 0xFF4FE3B8.toInt(), 0xFFB6FFE8.toInt(), 0xFF1D9A78.toInt(), 0xFFFFF4DD.toInt(), 0xFF4FE3B8.toInt(), 0xFF3A8BFF.toInt(), shape = 1, price = 150),
        Skin("Rose Skiff", 0xFFFF6FAE.toInt(), 0xFFFFC0DC.toInt(), 0xFFBB2F6E.toInt(), 0xFFFFF4DD.toInt(), 0xFFFF8FC0.toInt(), 0xFFFFD04A.toInt(), shape = 2, price = 300),
        Skin("Cobalt Dart", 0xFF4C7DFF.toInt(), 0xFFA9C1FF.toInt(), 0xFF2440B0.toInt(), 0xFFFFE08A.toInt(), 0xFF6B9DFF.toInt(), 0xFF8A5CFF.toInt(), shape = 1, price = 500),
        Skin("Gilded", 0xFFFFCD3C.toInt(), 0xFFFFF0A0.toInt(), 0xFFC07F05.toInt(), 0xFF3A2B6B.toInt(), 0xFFFFE27A.toInt(), 0xFFFF9A3C.toInt(), shape = 2, price = 800),
        Skin("Prism", 0xFFF4F0FF.toInt(), 0xFFFFFFFF.toInt(), 0xFFA79AD6.toInt(), 0xFFFF5D9A.toInt(), 0xFF46E6C4.toInt(), 0xFFFF5D9A.toInt(), shape = 0, price = 1200),
    )
}
