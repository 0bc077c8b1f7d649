package app.task;

import androidx.annotation.o0_2;

@o0_2
public interface TaskRunner {

    <T> T runTask(Task2<T> task);

    /**
     * The result type of execute becomes the return type of runTask.
     */
    interface Task2<T> {
        T execute();
    }

}
