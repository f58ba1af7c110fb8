package callbacks;

/**
 * Implemented by the main activity; the notes list asks it to open a note ("" for a new one).
 */
public interface NotesCallback {
    void showNotes(String noteId);

    /** Closes the note shown by the main activity, if any. */
    void closeNotesView();
}
