/*
 * Orders plans by their days field, ascending; equal days compare as zero.
 */
package ru.veltero.app

import ru.veltero.app.core.Plan

class PlanDaysComparator : Comparator<Plan> {
    override fun compare(a: Plan, b: Plan): Int = compareValues(a.days, b.days)
}
