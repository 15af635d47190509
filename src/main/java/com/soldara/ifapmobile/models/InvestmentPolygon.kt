/*
 * Describes one investment polygon whose geometry is stored as a raw string.
 */
package com.soldara.ifapmobile.models

import java.io.Serializable

data class InvestmentPolygon(
    val number: String,
    val name: String,
    val area: Float,
    val type: String,
    val geometry: String
) : Serializable
