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
        Skin("Comet", Pal.amber, Pal.amberLight, Pal.amberDark, Pal.cream, 0xFFFFB13B.toInt(), Pal.crystal, shape = 0, price = 0),
        Skin("Mint Drifter", Pal.mint, 0xFFB6FFE8.toInt(), Pal.mintDark, Pal.cream, Pal.mint, 0xFF3A8BFF.toInt(), shape = 1, price = 150),
        Skin("Rose Skiff", 0xFFFF6FAE.toInt(), 0xFFFFC0DC.toInt(), 0xFFBB2F6E.toInt(), Pal.cream, 0xFFFF8FC0.toInt(), 0xFFFFD04A.toInt(), shape = 2, price = 300),
        Skin("Cobalt Dart", 0xFF4C7DFF.toInt(), 0xFFA9C1FF.toInt(), 0xFF2440B0.toInt(), 0xFFFFE08A.toInt(), 0xFF6B9DFF.toInt(), 0xFF8A5CFF.toInt(), shape = 1, price = 500),
        Skin("Gilded", Pal.gold, Pal.goldLight, 0xFFC07F05.toInt(), 0xFF3A2B6B.toInt(), 0xFFFFE27A.toInt(), 0xFFFF9A3C.toInt(), shape = 2, price = 800),
        Skin("Prism", 0xFFF4F0FF.toInt(), 0xFFFFFFFF.toInt(), 0xFFA79AD6.toInt(), Pal.crystal, 0xFF46E6C4.toInt(), Pal.crystal, shape = 0, price = 1200),
    )
}
