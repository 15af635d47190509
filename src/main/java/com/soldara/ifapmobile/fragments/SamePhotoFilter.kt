/*
 * A predicate that is true only for records equal to the target under ImageRecord's equals.
 */
package com.soldara.ifapmobile.fragments

import com.soldara.ifapmobile.database.ImageRecord

class SamePhotoFilter(private val target: ImageRecord): (ImageRecord) -> Boolean {

    override fun invoke(record: ImageRecord): Boolean {
            return record == target
    }
}
