package com.privalia.outputobo

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

/**
 * The "TSGK" topic screen. The composable lambdas it passes on live in
 * `ComposableSingletons$ActivityOboKt`.
 */
class ActivityObo : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = `ComposableSingletons$ActivityOboKt`.appContent)
    }
}

/**
 * Top app bar over the content; the content gets the bar's insets as padding.
 */
@Composable
fun MyApp() {
    Scaffold(
        topBar = `ComposableSingletons$ActivityOboKt`.topBar,
        content = `ComposableSingletons$ActivityOboKt`.paddedContent,
    )
}

/**
 * The picture card, the selected topic with Previous/Next to step through Datasource.topics
 * (wrapping at both ends), and below them the grid of all topics.
 */
@Composable
fun Content(modifier: Modifier = Modifier) {
    val topics = Datasource.topics
    var selected by rememberSaveable { mutableIntStateOf(0) }
    Column(modifier, horizontalAlignment = Alignment.CenterHorizontally) {
        Card(
            modifier = Modifier.padding(5.dp).fillMaxWidth(0.4f),
            content = `ComposableSingletons$ActivityOboKt`.cardImage,
        )
        if (topics.isNotEmpty()) {
            val topic = topics[selected % topics.size]
            Text(
                text = "${stringResource(topic.stringResouceId)} (${topic.count})",
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.padding(5.dp)) {
            Button(
                onClick = { if (topics.isNotEmpty()) selected = (selected - 1 + topics.size) % topics.size },
                content = `ComposableSingletons$ActivityOboKt`.previousLabel,
            )
            Button(
                onClick = { if (topics.isNotEmpty()) selected = (selected + 1) % topics.size },
                content = `ComposableSingletons$ActivityOboKt`.nextLabel,
            )
        }
        Surface(
            modifier = Modifier.weight(1f),
            content = `ComposableSingletons$ActivityOboKt`.topicGrid,
        )
    }
}

/**
 * One grid cell: the topic's image beside its name and count.
 */
@Composable
fun TopicCard(topic: Topic, modifier: Modifier = Modifier) {
    Card(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Image(
                painter = painterResource(topic.imageResourceId),
                contentDescription = null,
                modifier = Modifier.size(68.dp),
                contentScale = ContentScale.Crop,
            )
            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                Text(
                    text = stringResource(topic.stringResouceId),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    text = topic.count.toString(),
                    style = MaterialTheme.typography.labelMedium,
                )
            }
        }
    }
}
