package privalia.outputmessenger;

import android.os.Bundle;

/**
 * Phone screen of one note (Activity_list.showNotes). It hosts Fragment_NotesView, which reads the
 * note id ("privalia.outputmessenger.notesmessageid") from this activity's intent.
 */
public class Activity_NotesView extends FragmentHostActivity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        hostFragment("OUMNOTES_VIEW", Fragment_NotesView::new, null);
    }
}
