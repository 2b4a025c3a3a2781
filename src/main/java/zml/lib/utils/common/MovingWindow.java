/*
 * Holds an ordered list alongside a window size that adding does not enforce; resizeData later
 * trims the list to its newest windowSize entries. The other methods delegate directly to the
 * list.
 */
package zml.lib.utils.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class MovingWindow<T> {

    private int windowSize;

    private List<T> data;

    /**
     * With data null, every list-backed method throws NullPointerException.
     */
    private MovingWindow() {
        this.windowSize = 0;
        this.data = null;
    }

    public MovingWindow(int windowSize) {
        this.windowSize = windowSize;
        data = new ArrayList<>(windowSize);
    }

    public MovingWindow(int windowSize, T data) {
        this(windowSize);
        this.add(data);
    }

    public MovingWindow(int windowSize, Collection<T> data) {
        this(windowSize);
        this.addAll(data);
    }

    public MovingWindow(int windowSize, @SuppressWarnings("unchecked") T[] data) {
        this(windowSize);
        this.addAll(data);
    }

    public int getWindowSize() {
        return windowSize;
    }

    public void setWindowSize(int windowSize) {
        this.windowSize = windowSize;
    }

    /**
     * The read-only view wraps the list held at call time, so after resizeData swaps in a new
     * list, earlier views still show the old contents.
     */
    public List<T> getData() {
        return Collections.unmodifiableList(data);
    }

    public T get(int index) {
        return data.get(index);
    }

    public void add(T data) {
        this.data.add(data);
    }

    public void addAll(Collection<T> data) {
        this.data.addAll(data);
    }

    public void addAll(@SuppressWarnings("unchecked") T[] data) {
        this.data.addAll(Arrays.asList(data));
    }

    public int size() {
        return data.size();
    }

    public void set(int index, T element) {
        this.data.set(index, element);
    }

    public T remove(int index) {
        return data.remove(index);
    }

    public boolean isEmpty() {
        return data.isEmpty();
    }

    public void clear() {
        this.data.clear();
    }

    /**
     * Keeps the last windowSize elements in a new list and returns how many were dropped: 5
     * elements with window 3 keep indices 2 to 4 and return 2. Shorter or equal lists are
     * untouched and return 0.
     */
    public int resizeData() {
        int dataSize = data.size();

        if (dataSize > windowSize) {
            data = new ArrayList<>(data.subList(dataSize - windowSize, dataSize));
            return dataSize - windowSize;
        }
        return 0;
    }
}
