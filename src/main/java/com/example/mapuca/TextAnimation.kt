package com.example.mapuca

import android.os.Handler
import android.os.Looper
import android.widget.Button
import android.widget.TextView

class TextAnimation {
    companion object {
        private var buttonRunnable: Runnable? = null
        private var isWriting = false

        /**
         * Animación de texto para un botón.
         * @param element Instancia de la clase Button.
         * @param str Texto a establecer.
         * @param milliseconds Milisegundos entre cada carácter escrito.
         * @param infinite Si la animación se repetirá indefinidamente.
         */
        fun textAnimationButton(
            element: Button,
            str: String,
            milliseconds: Long,
            infinite: Boolean
        ) {
            // Cancelar cualquier animación anterior
            stopButtonAnimation()

            val symbolsArray = str.toCharArray()
            var symbolsIterator = 0

            val textBuilder = StringBuilder()

            buttonRunnable = object : Runnable {
                override fun run() {
                    isWriting = true // Comienza la escritura
                    // This runs one tick after the last character. An infinite animation restarts
                    // from empty text; otherwise the loop ends with the full text shown.
                    if (symbolsIterator >= symbolsArray.size) {
                        if (infinite) {
                            symbolsIterator = 0
                            textBuilder.clear()
                            element.text = ""
                        } else {
                            isWriting = false // Termina la escritura
                            return
                        }
                    }
                    // One character is added per tick. For example, "abc" at 50 ms shows "a", "ab"
                    // and "abc" at 0, 50 and 100 ms.
                    textBuilder.append(symbolsArray[symbolsIterator])
                    element.text = textBuilder.toString()
                    symbolsIterator++
                    handler.postDelayed(this, milliseconds)
                }
            }

            // Only one button animation runs at a time: the previous one was stopped above.
            if (!isWriting){
                handler.post(buttonRunnable!!)
            }
        }

        private var textViewRunnable: Runnable? = null

        /**
         * @param element Instancia de la clase TextView.
         * @param str Texto a establecer.
         * @param milliseconds Intervalo de tiempo para el delay.
         * @param infinite Si es true, el texto se establece de manera infinita.
         */
        fun textAnimationTextView(
            element: TextView,
            str: String,
            milliseconds: Long,
            infinite: Boolean
        ) {
            // Cancelar cualquier animación anterior
            stopTextViewAnimation()

            val symbolsArray = str.toCharArray()
            var symbolsIterator = 0

            val textBuilder = StringBuilder()

            // Only one TextView animation runs at a time. Starting one on another TextView stops
            // the first one mid-text.
            textViewRunnable = object : Runnable {
                override fun run() {
                    if (symbolsIterator >= symbolsArray.size) {
                        if (infinite) {
                            symbolsIterator = 0
                            textBuilder.clear()
                            element.text = ""
                        } else {
                            return
                        }
                    }
                    textBuilder.append(symbolsArray[symbolsIterator])
                    element.text = textBuilder.toString()

                    symbolsIterator++

                    handler.postDelayed(this, milliseconds)
                }
            }

            handler.post(textViewRunnable!!)
        }

        /**
         * Uses the main looper, so every tick updates its view on the main thread, whichever
         * thread started the animation.
         */
        private val handler = Handler(Looper.getMainLooper())

        private fun stopButtonAnimation() {
            buttonRunnable?.let { handler.removeCallbacks(it) }
            buttonRunnable = null
            isWriting = false
        }

        private fun stopTextViewAnimation() {
            textViewRunnable?.let { handler.removeCallbacks(it) }
            textViewRunnable = null
        }
    }
}
