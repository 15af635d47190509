/*
 * Hosts ExplorationsMapFragment under a toolbar whose title comes from the intent extras, and
 * routes the toolbar back button to onBackPressed. An InvestmentPolygon under "polygonInfo"
 * supplies its number as the title. Otherwise a SubParcel under "subParcelInfo" is combined with
 * the "parcelNumberId" string.
 */
package com.soldara.ifapmobile.activities

import android.os.Bundle
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.ifap.mobile.R
import com.soldara.ifapmobile.fragments.ExplorationsMapFragment
import com.soldara.ifapmobile.models.InvestmentPolygon
import com.soldara.ifapmobile.models.SubParcel

class ExplorationsMapActivity : AbstractActivity() {

    companion object {
        private fun onBackClicked(explorationsMapActivity: ExplorationsMapActivity, view: View) {
            explorationsMapActivity.onBackPressed()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map_explorations)

        val titleView: TextView = findViewById(R.id.subparcel_toolbar_title)
        val backButton: ImageButton = findViewById(R.id.subparcel_geometry_back)

        val title: String
        if (intent.hasExtra("polygonInfo")) {
            val investment: InvestmentPolygon = intent.getSerializableExtra("polygonInfo") as InvestmentPolygon
            title = investment.number
        } else {
            // Without polygonInfo the SubParcel extra is required; if it is missing, this cast
            // throws.
            val subParcel = intent.getSerializableExtra("subParcelInfo") as SubParcel
            val parcelNumberId = intent.getStringExtra("parcelNumberId")
            // Example: parcelNumberId "P12" and sequential 3 give the title "P12 - 3"; a missing
            // parcelNumberId prints as "null - 3".
            title = "$parcelNumberId - ${subParcel.sequential}"
        }
        titleView.text = title

        supportFragmentManager.beginTransaction()
            .add(R.id.test_activity_layout, ExplorationsMapFragment())
            .commit()
        backButton.setOnClickListener { onBackClicked(this, it) }
    }

}
