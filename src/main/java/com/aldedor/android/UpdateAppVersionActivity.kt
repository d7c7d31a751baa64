/*
 * Shows the update screen and, when its button is pressed, opens the address that the launching
 * intent carries under DOWNLOAD_URL in whichever app views it.
 */
package com.aldedor.android

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import androidx.appcompat.app.AppCompatActivity

class UpdateAppVersionActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_update_app_version)

        // Read once in onCreate; the click listener captures this value.
        val downloadUrl = intent.getStringExtra("DOWNLOAD_URL")

        findViewById<Button>(R.id.btnUpdate).setOnClickListener {
            // Take the user to the new version's download page
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(downloadUrl)
            startActivity(intent)
        }
    }
}
