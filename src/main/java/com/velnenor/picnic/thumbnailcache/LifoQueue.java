package com.velnenor.picnic.thumbnailcache;

import java.util.Queue;
import java.util.Stack;

/**
 * A lifo queue extended with {@link Queue} methods. All offered elements are
 * pushed onto the head of the queue, so the most recently added element is
 * taken first.
 *
 * @param <T>
 *            the type
 */

class LifoQueue<T> extends Stack<T> implements Queue<T> {

    private static final long serialVersionUID = -7697182216333309760L;

    @Override
    public boolean offer(T e) {

        // The collection always has room for one more element, so offering
        // simply pushes on the stack.
        this.push(e);
        return true;
    }

    @Override
    public T remove() {

        // An empty queue throws IllegalStateException rather than EmptyStackException.
        if (this.isEmpty()) {
            throw new IllegalStateException("Queue is empty.");
        }
        // Stack.pop takes the most recently pushed element, giving last-in, first-out order.
        return pop();
    }

    @Override
    public T poll() {

        // Returns null if empty, as the Queue contract requires.
        if (this.isEmpty()) {
            return null;
        }
        return pop();
    }

    @Override
    public synchronized T peek() {

        // Returns null if empty, as the Queue contract requires.
        return this.isEmpty() ? null : super.peek();
    }

    @Override
    public T element() {

        // Follows Stack.peek, which throws an EmptyStackException if the
        // collection is empty.
        return super.peek();
    }
}
