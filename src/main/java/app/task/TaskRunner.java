/*
 * Runs a Task2 and returns its result; the interface is annotated for use on a worker thread.
 */
package app.task;

import androidx.annotation.WorkerThread;

@WorkerThread
public interface TaskRunner {

    <T> T runTask(Task2<T> task);

    interface Task2<T> {
        T execute();
    }

}
