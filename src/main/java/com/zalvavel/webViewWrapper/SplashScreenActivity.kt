/*
 * Starts MainActivity as soon as it is created and then finishes itself, so pressing back on the
 * main screen does not return here.
 */
package com.zalvavel.webViewWrapper

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

/*
Starts MainActivity and closes itself*/

class SplashScreenActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
