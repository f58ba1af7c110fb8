/*
 * Holds composable lambdas as fields of one object, so each is created once and reused wherever it
 * is passed. appContent starts MyApp, and topBar puts topBarTitle into a centered Material 3 app
 * bar. paddedContent hands the padding it receives to Content, and topicGrid lays
 * Datasource.topics out as TopicCard cells in two columns. The ColumnScope and RowScope lambdas
 * can be invoked only inside a matching column or row scope.
 */
package com.privalia.outputobo

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.lazy.grid.items
import androidx.compose.foundation.Image
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

// Shared composable lambdas used by the activity's screens.
internal object `ComposableSingletons$ActivityOboKt` {
  internal val appContent: @Composable () -> Unit = {
    MyApp()
  }

  // Top app bar title
  internal val topBarTitle: @Composable () -> Unit = {
    Text("TSGK")
  }

  /**
   * The opt-in is required because CenterAlignedTopAppBar is marked experimental in Material 3.
   */
  @OptIn(ExperimentalMaterial3Api::class)
  internal val topBar: @Composable () -> Unit = {
    CenterAlignedTopAppBar(title = topBarTitle)
  }

  /**
   * The padding is applied before fillMaxSize, so the content is inset first and then fills what
   * remains; a top inset of 64dp starts the content 64dp down.
   */
  internal val paddedContent: @Composable (PaddingValues) -> Unit = { innerPadding ->
    Content(Modifier.padding(innerPadding).fillMaxSize())
  }

  // Square image shown inside a card
  internal val cardImage: @Composable ColumnScope.() -> Unit = {
    Image(
      painter = painterResource(R.drawable.gear5),
      contentDescription = "Gear5 Luffy",
      modifier = Modifier.fillMaxWidth().aspectRatio(1f),
    )
  }

  /**
   * The RowScope receiver means this label fits only a row-scoped slot, such as a button's
   * content.
   */
  internal val previousLabel: @Composable RowScope.() -> Unit = {
    Text("Previous")
  }

  internal val nextLabel: @Composable RowScope.() -> Unit = {
    Text("Next")
  }

  // Two-column grid of topic cards
  internal val topicGrid: @Composable () -> Unit = {
    LazyVerticalGrid(
      columns = GridCells.Fixed(2),
      modifier = Modifier.padding(5.dp),
      verticalArrangement = Arrangement.spacedBy(8.dp),
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      // Each topic becomes one cell; with two fixed columns, five topics give three rows and the
      // last row holds one card.
      items(Datasource.topics) { topic ->
        TopicCard(topic)
      }
    }
  }
}
