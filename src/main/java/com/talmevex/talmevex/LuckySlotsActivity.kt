/*
 * Runs a three-column slot screen that spins once from onCreate through onClick and again on each
 * later onClick. A spin clears the three columns and picks one random symbol index per column into
 * checkList. It then fills each column with three image views whose middle row shows those picks,
 * and gives every view a bouncing vertical animation that runs longer in columns further right.
 * One shared listener, attached to the first view of the last column, raises cash, bet and credits
 * by random amounts when that animation ends. screenWidth must be measured before any item view is
 * built, since item sizes derive from it.
 */
package com.talmevex.talmevex

import android.animation.Animator
import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Point
import android.os.Bundle
import android.util.AttributeSet
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatImageView

class LuckySlotsActivity : AppCompatActivity(), View.OnClickListener {
    /**
     * Middle-row symbol indices, one per column, rebuilt at the start of every spin.
     */
    private val checkList = ArrayList<Int>()
    private lateinit var viewsList: Array<LinearLayout>
    private var screenWidth = 0
    private lateinit var listener: Animator.AnimatorListener
    private lateinit var tvCash: TextView
    /**
     * Starting balances; the animation listener only ever adds to them.
     */
    private var cash = 100
    private lateinit var tvBet: TextView
    private var bet = 10
    private lateinit var tvCredits: TextView
    private var credits = 2000

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_lucky_slots)

        getScreenSize()

        viewsList = arrayOf(
            findViewById(R.id.img_roll_0),
            findViewById(R.id.img_roll_1),
            findViewById(R.id.img_roll_2),
        )

        tvCredits = findViewById(R.id.tvCredits)
        tvBet = findViewById(R.id.tvBet)
        tvCash = findViewById(R.id.tvCash)

        tvCash.text = cash.toString()


        listener = object : Animator.AnimatorListener {
            override fun onAnimationStart(animator: Animator) {}
            override fun onAnimationEnd(animator: Animator) {
                // Runs once per spin, after the last column stops; for example, cash of 100
                // becomes somewhere from 150 to 250 after the first spin.
                cash += (50..150).random()
                tvCash.text = cash.toString()

                bet += (2..5).random()
                tvBet.text = bet.toString()

                credits += (100..500).random()
                tvCredits.text = credits.toString()
            }
            override fun onAnimationCancel(animator: Animator) {}
            override fun onAnimationRepeat(animator: Animator) {}
        }

        // Starts the first spin at once, so viewsList, listener and screenWidth must already be
        // set above.
        onClick(null)
    }

    private fun spin() {
        checkList.clear()
        for (i in 0 until 3) {
            // Emptying the columns first is what lets animateItem see a child count of 1 for the
            // first new view in a column.
            viewsList[i].removeAllViews()

            checkList.add(Constants.IMAGES_LIST.indices.random())
        }

        // The middle row shows the symbols picked into checkList; the other rows are random filler.
        for (i in 0 until 3) {
            for (j in 0 until 3) {
                if (i == 1) {
                    val itemImgView = ItemImageView(this, null, checkList[j])
                    viewsList[j].addView(itemImgView)
                    animateItem(itemImgView, j)
                } else {
                    val itemImgView = ItemImageView(this, null, Constants.IMAGES_LIST.indices.random())
                    viewsList[j].addView(itemImgView)
                    animateItem(itemImgView, j)
                }
            }
        }
    }

    private fun animateItem(itemImageView: ItemImageView, j: Int) {
        val animator = ObjectAnimator.ofFloat(itemImageView, "translationY", 500f)
        animator.duration = 70
        // Column 0 repeats 11 times, column 1 21 and column 2 31, giving 12, 22 and 32 passes of
        // 70 ms (840, 1540 and 2240 ms). The even pass count in REVERSE mode leaves each view back
        // at its start.
        animator.repeatCount = (j + 1) * 10 + 1
        animator.repeatMode = ObjectAnimator.REVERSE
        // Only the first child of column 2 gets the listener, so the totals change once per spin,
        // not three times.
        if (j == 2 && viewsList[j].childCount == 1) {
            animator.addListener(listener)
        }
        animator.start()
    }

    override fun onClick(view: View?) {
        spin()
    }

    private fun getScreenSize() {
        val display = windowManager.defaultDisplay
        val size = Point()
        display.getSize(size)
        // Width in pixels, later used to size every symbol view.
        screenWidth = size.x
    }

    inner class ItemImageView(context: Context, attrs: AttributeSet? = null, imageIndex: Int) :
        AppCompatImageView(context) {
        init {
            // Each symbol is a quarter of the screen wide and a third tall; a 1080 px width gives
            // 270 by 360.
            layoutParams = LinearLayout.LayoutParams(screenWidth / 4, screenWidth / 3)
            setImageResource(Constants.IMAGES_LIST[imageIndex])
        }
    }
}
