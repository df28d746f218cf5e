/*
 * Holds the ordered symbol drawables that the slot screen picks from by index.
 */
package com.talmevex.talmevex

object Constants {
    val IMAGES_LIST = listOf(R.drawable.coint,
        R.drawable.lucky_chan,
        R.drawable.lucky_hat,
        R.drawable.hourseshoe,
        R.drawable.clover)
}
