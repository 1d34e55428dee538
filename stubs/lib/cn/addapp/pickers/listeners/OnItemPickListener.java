// Replacement for the cn.addapp pickers library, which no registry serves: only the members this
// app calls.
package cn.addapp.pickers.listeners;

public interface OnItemPickListener<T> {
    void onItemPicked(int index, T item);
}
