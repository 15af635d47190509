/*
 * Wraps a list of InvestmentPolygon items from the API.
 */
package com.soldara.ifapmobile.models

import com.soldara.ifapmobile.networking.BaseApiResponse
import com.soldara.ifapmobile.util.DataRetriever

data class ResponseInvestment(
    var items: List<InvestmentPolygon>
) : BaseApiResponse<ResponseInvestment>(), Cloneable, DataRetriever<ResponseInvestment> {
    /**
     * Object.clone makes a shallow copy, so the clone shares the same items list.
     */
    public override fun clone(): Any {
        return super.clone()
    }

    override fun retrieveData(): ResponseInvestment {
        return ResponseInvestment(items)
    }
}
