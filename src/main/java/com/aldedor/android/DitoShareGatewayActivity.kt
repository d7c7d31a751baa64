/*
 * Opens a fixed operator site from a screen that shows nothing: onCreate hands the address to
 * openOperator, which fires a view intent and shows a toast if none can be started.
 */
package com.aldedor.android

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity

class DitoShareGatewayActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openOperator(this, "https://dito.ph/")
    }
}

// Hands the user over to the operator: Android passes its site to the operator's app where one claims it
fun openOperator(activity: AppCompatActivity, url: String) {
    try {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    } catch (e: Exception) {
        Toast.makeText(activity, "Unable to open the operator.", Toast.LENGTH_SHORT).show()
    }
    // Sits outside the try, so the gateway closes on success and on failure alike.
    activity.finish()
}
