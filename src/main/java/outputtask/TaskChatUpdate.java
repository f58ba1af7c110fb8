package outputtask;

import chats.GroupChat;

import com.privalia.outputtaskkotlinlib.OutputTask;
import com.privalia.outputtaskkotlinlib.database.DatabaseAdapter;
import com.privalia.outputtaskkotlinlib.database.model.Task;

import java.util.ArrayList;

import privalia.outputmessenger.MyApplication;

/**
 * A job for the Watcher: the tasks changed in the task module, so their group chats take the
 * tasks' names and their members are invited again.
 */
public class TaskChatUpdate implements Runnable {
    private final MyApplication app;
    private final ArrayList<Long> taskIds;

    public TaskChatUpdate(MyApplication app, ArrayList<Long> taskIds) {
        this.app = app;
        this.taskIds = taskIds;
    }

    @Override
    public void run() {
        boolean changed = false;
        for (Long taskId : taskIds) {
            Task task = DatabaseAdapter.Companion.getInstance().getTask(Task.COLUMN_TASK_ID + " = ?", new String[]{String.valueOf(taskId)});
            if (task == null || task.getGroupchat_key().isEmpty()) {
                continue;
            }
            GroupChat chat = app.getRoom(OutputTask.Companion.getInstance().groupChatid(task.getGroupchat_key()));
            if (chat == null) {
                continue;
            }
            chat.setName(task.getName());
            chat.addTaskMembersToChat();
            changed = true;
        }
        if (changed) {
            app.sendRefreshChatsBroadcast();
        }
    }
}
