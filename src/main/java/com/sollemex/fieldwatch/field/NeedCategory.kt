/*
 * Defines the fixed set of need categories. Each category carries a display label and a short,
 * neutral next step. The companion object splits the categories into two lists for display. Every
 * category appears in exactly one of the two lists, because the second list is the first one
 * subtracted from all entries.
 */
package com.sollemex.fieldwatch.field

/**
 * The need categories, each with a display label and a suggested next step.
 */
enum class NeedCategory(
    val label: String,
    /**
     * A neutral next step for this category.
     */
    val nextStep: String,
) {
    /**
     * Each entry takes its label first and its next-step text second. Declaration order sets the
     * order of entries, and so the order of more.
     */
    FOOD("Food & water", "Choose the nearest realistic food or water option. Check opening times and how to get there."),
    SLEEP("Sleep & rest", "Choose a place where you can rest. Check access, opening times, and your next fixed commitment."),
    MEDICATION("Medication & health", "Check what you already have and your own instructions. If something is missing, contact your pharmacy or care team."),
    MENTAL_HEALTH("Mental health & recovery", "Choose one support you can reach today: a counsellor, a group, a peer line or a trusted person. If you are in crisis, call or text 988."),
    TRANSPORT("Transport", "Check the next usable route and the last return trip. Leave time for walking and a missed connection."),
    PHONE("Phone & power", "Find a working charger and reduce nonessential battery use. Keep one way to contact someone available."),
    HOUSING("Housing", "Choose one place or person to contact. Confirm eligibility, access, and availability before travelling."),
    SAFETY("Safety", "If you feel unsafe, move toward a place you choose with people or an exit. Decide on one practical next step."),
    LEGAL("Legal help", "Write down the deadline or court date first. Contact one legal aid office and ask what to bring."),
    MONEY("Money & benefits", "Pick one payment, benefit or bill to deal with first. Check what documents the office needs before you go."),
    WORK("Jobs & training", "Choose one application, shift or training session. Check the time, what to bring and how you will get there."),
    CLOTHING("Clothing & hygiene", "Find the nearest shower, laundry or clothing option. Check opening times and whether ID is needed."),
    FAMILY("Family & children", "Note what each person with you needs today. Check age rules and opening times before travelling."),
    DOCUMENTS("ID & documents", "List which documents you have and which you need. Check what the office accepts as proof before going."),
    CONTACT("Human contact", "Choose one trusted person. Ask for one specific thing: a check-in, company, a ride, or help finding a resource."),
    /**
     * This semicolon ends the entry list, so the companion object can follow it.
     */
    ;

    /**
     * common is listed by hand, so its order is independent of declaration order; CONTACT comes
     * last, after SAFETY. more is computed at companion initialization. With the 15 entries shown,
     * common holds 8 and more holds the other 7: MENTAL_HEALTH, LEGAL, MONEY, WORK, CLOTHING,
     * FAMILY and DOCUMENTS. A new entry lands in more automatically unless it is also added to
     * common.
     */
    companion object {
        /** The most common needs. */
        val common: List<NeedCategory> =
            listOf(FOOD, SLEEP, MEDICATION, TRANSPORT, PHONE, HOUSING, SAFETY, CONTACT)

        /** Every category not in [common], in declaration order. */
        val more: List<NeedCategory> = entries.filterNot { it in common }
    }
}
