package app.brabedor.phone;

import java.util.ArrayList;

/**
 * Sequential task queue.
 */

public final class TaskQueue
{
    /**
     * Starts a task; the callback may set result 2 (success) or 3 (failure) on the request, or set
     * release to stop the task from running again.
     */
    public static interface TaskCallback
    {
        public void exec(TaskRequest req);
    }

    public static final class TaskRequest
    {
        int result;
        boolean release;
    }

    /**
     * state: 0 not started, 1 pending, 2 succeeded, 3 failed. Flag bit 2 marks a task as done.
     */
    private static final class TaskEntry
    {
        int flags;
        int id;
        TaskCallback callback;
        int state;
    }

    private final ArrayList entries = new ArrayList();

    /**
     * Sets flag 2 on the task with the given ID if it is present in the queue.
     * @param id Task ID.
     * @return true if the task was found.
     */
    public boolean markDoneById(int id)
    {
        for (Object o : entries)
        {
            TaskEntry entry = (TaskEntry)o;
            if (entry.id == id)
            {
                entry.flags |= 2;
                return true;
            }
        }
        return false;
    }

    /**
     * Adds a task to the end of the task queue.
     * @param id Task ID.
     * @param flags Task flags.
     * @param callback Callback to be called to start the task.
     */
    public void add(int id, int flags, TaskCallback callback)
    {
        TaskEntry entry = new TaskEntry();
        entry.id = id;
        entry.flags = flags;
        entry.state = 0;
        entry.callback = callback;

        entries.add(entry);
    }

    /**
     * @return true if any task in the queue is pending completion.
     */
    public boolean hasPending()
    {
        for (Object o : entries)
        {
            TaskEntry entry = (TaskEntry)o;
            if (entry.state == 1)
                return true;
        }
        return false;
    }

    /**
     * Returns all pending tasks to the not-started state.
     */
    public void cancelPending()
    {
        for (Object o : entries)
        {
            TaskEntry entry = (TaskEntry)o;
            if (entry.state == 1)
                entry.state = 0;
        }
    }

    /**
     * Explicitly marks a pending task as completed.
     * @param id Task ID.
     * @param success Task completion status.
     * @return false if no task with specified ID is found.
     */
    public boolean completeById(int id, boolean success)
    {
        for (Object o : entries)
        {
            TaskEntry entry = (TaskEntry)o;
            // Only the first entry with this ID is affected; a task found while it is not pending
            // still returns true but its state is left unchanged.
            if (entry.id == id)
            {
                if (entry.state == 1)
                    entry.state = success ? 2 : 3;
                return true;
            }
        }
        return false;
    }

    /**
     * Starts the next task in the queue.
     * @return true if a task was launched and is now in pending mode.
     */
    public boolean runNext()
    {
        for (Object o : entries)
        {
            TaskEntry entry = (TaskEntry)o;
            // Skips tasks that have already started, and tasks with both flag bits 1 and 2 set, so
            // a task flagged 1 stops running once it is marked done.
            if (entry.state != 0 || (entry.flags & 3) == 3)
                continue;

            entry.state = 1;
            try
            {
                TaskRequest req = new TaskRequest();
                req.result = 1;
                req.release = false;
                entry.callback.exec(req);

                if (req.release)
                    entry.flags |= 2;
                // Any other result leaves the task pending, waiting for completeById.
                if (req.result == 2 || req.result == 3)
                    entry.state = req.result;
            }
            catch (Exception e)
            {
                e.printStackTrace();
                // An exception from the callback marks the task as failed.
                entry.state = 3;    // mark the task as failed
            }

            // Stops at the first task left pending, so tasks run one at a time; tasks that finish
            // synchronously let the loop move on to the next one.
            if (entry.state == 1)
                return true;
        }
        return false;
    }
}
