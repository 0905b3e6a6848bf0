/*
 * Collects tasks on a stack and runs all of them at once in executeAll, which then empties the
 * stack.
 */
package app.ui;

import com.alipay.sdk.m.c0.e_2;

import java.util.Iterator;
import java.util.Stack;

public class TaskStack {


    public Stack<e_2> stack;

    public TaskStack() {
        this.stack = new Stack<e_2>();
    }


    public void executeAll() {
        // 当任务栈为空时，没有任务可以执行。
        if (isEmpty()) {

            return;
        }
        // 依次执行栈中的每个任务。
        Iterator<e_2> iterator = this.stack.iterator();
        // Stack's iterator walks from the bottom, so tasks run in push order, oldest first, the
        // reverse of pop order.
        while (iterator.hasNext()) {
            e_2 ac = iterator.next();
            // A task that pushes onto this stack during the loop makes the iterator throw
            // ConcurrentModificationException.
            ac.i();
        }

        //当所有任务都执行完毕后，清空任务栈。
        this.stack.clear();
    }




    public void push(e_2 task) {
        this.stack.push(task);
    }


    public boolean isEmpty() {
        return this.stack.isEmpty();
    }




    public e_2 pop() {
        return this.stack.pop();
    }
}
