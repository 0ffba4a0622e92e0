/*
 * Declares a single-method interface whose implementers are handed a TaskState through onComplete.
 */
package callback;

import task.TaskState;

public interface Callback {

    void onComplete(TaskState state);
}
