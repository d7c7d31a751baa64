/*
 * Same hand-over as the other gateway activity, passing a different operator site to openOperator.
 */
package com.aldedor.android

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity

class SmartShareGatewayActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        openOperator(this, "https://smart.com.ph/")
    }
}
