package com.privalia.outputobo

/**
 * The topics the grid shows: name, number of entries, image. The grid has no other source.
 */
object Datasource {
    val topics = listOf(
        Topic(R.string.obo_topic_company, 12, R.drawable.gear5),
        Topic(R.string.obo_topic_team, 8, R.drawable.gear5),
        Topic(R.string.obo_topic_tools, 15, R.drawable.gear5),
        Topic(R.string.obo_topic_policies, 6, R.drawable.gear5),
        Topic(R.string.obo_topic_security, 9, R.drawable.gear5),
        Topic(R.string.obo_topic_benefits, 4, R.drawable.gear5),
    )
}
