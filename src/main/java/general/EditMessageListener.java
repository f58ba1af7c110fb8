package general;

/**
 * The screen showing a message list offers actions for the selected messages: all of them, copy
 * only, copy and remove, or those for a file (delete only when the file is there).
 */
public interface EditMessageListener {
    void showAll();

    void showCopyOnly();

    void showCopyAndRemove();

    void showFileOptions(boolean isFileExists);
}
