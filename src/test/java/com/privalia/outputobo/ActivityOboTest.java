package com.privalia.outputobo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.view.ViewGroup;
import androidx.compose.ui.node.RootForTest;
import androidx.compose.ui.platform.ComposeView;
import androidx.compose.ui.semantics.SemanticsNode;
import androidx.compose.ui.semantics.SemanticsProperties;
import androidx.compose.ui.text.AnnotatedString;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Starts the topic screen by its intent and reads the texts it shows from the Compose semantics tree. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, qualifiers = "w480dp-h1400dp")
public class ActivityOboTest {

    @Test
    public void showsTitleAndEveryTopic() {
        ActivityObo activity = Robolectric.buildActivity(ActivityObo.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        ViewGroup content = activity.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0) instanceof ComposeView);
        RootForTest root = (RootForTest) ((ComposeView) content.getChildAt(0)).getChildAt(0);
        List<String> texts = new ArrayList<>();
        collectTexts(root.getSemanticsOwner().getUnmergedRootSemanticsNode(), texts);

        assertTrue(texts.toString(), texts.contains("TSGK"));
        assertEquals(6, Datasource.INSTANCE.getTopics().size());
        for (Topic topic : Datasource.INSTANCE.getTopics()) {
            String name = activity.getString(topic.getStringResouceId());
            assertTrue(name + " in " + texts, texts.contains(name));
            assertTrue(texts.contains(String.valueOf(topic.getCount())));
        }
    }

    private static void collectTexts(SemanticsNode node, List<String> out) {
        if (node.getConfig().contains(SemanticsProperties.INSTANCE.getText())) {
            for (AnnotatedString s : node.getConfig().get(SemanticsProperties.INSTANCE.getText())) out.add(s.getText());
        }
        for (SemanticsNode child : node.getChildren()) collectTexts(child, out);
    }
}
