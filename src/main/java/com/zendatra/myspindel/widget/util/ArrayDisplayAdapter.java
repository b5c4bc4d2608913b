/*
 * Adapts a list or array of values for an Android list or spinner by wrapping each value in a
 * ValueHolder, so that a null entry can sit first as a "no choice" row. The base ArrayAdapter
 * inflates each row from the given resource, which must be a TextView because getView and
 * getDropDownView cast to it. Both methods then replace the row's text with getDisplay, which uses
 * the optional DisplayAdapter, otherwise toString, and nullDisplay for nulls. getItemPosition maps
 * a value back to its row using null-aware equality.
 */
package com.zendatra.myspindel.widget.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ArrayDisplayAdapter<T> extends ArrayAdapter<ArrayDisplayAdapter.ValueHolder<T>> {

    private DisplayAdapter<T> displayAdapter;
    /**
     * Text for a null value, empty by default; when a DisplayAdapter is set and this is null,
     * nulls are passed to that adapter instead.
     */
    private String nullDisplay = "";

    public ArrayDisplayAdapter(@NonNull Context context, int resource, @NonNull List<T> objects) {
        super(context, resource, wrap(objects));
    }

    /**
     * With nullOption true, the rows start with a null entry at position 0 ahead of the given
     * values.
     */
    public ArrayDisplayAdapter(@NonNull Context context, int resource, @NonNull List<T> objects, boolean nullOption) {
        super(context, resource, addNullOption(objects, nullOption));
    }

    public ArrayDisplayAdapter(@NonNull Context context, int resource, @NonNull T[] objects) {
        super(context, resource, wrap(Arrays.asList(objects)));
    }

    public ArrayDisplayAdapter(@NonNull Context context, int resource, @NonNull T[] objects, boolean nullOption) {
        super(context, resource, addNullOption(Arrays.asList(objects), nullOption));
    }

    /**
     * Returns this so that the setters can be chained after construction.
     */
    public ArrayDisplayAdapter<T> setNullDisplay(String nullDisplay) {
        this.nullDisplay = nullDisplay;
        return this;
    }

    public ArrayDisplayAdapter<T> setDisplayAdapter(DisplayAdapter<T> displayAdapter) {
        this.displayAdapter = displayAdapter;
        return this;
    }

    public String getDisplay(T value) {
        if (displayAdapter != null) {
            // A null nullDisplay lets the DisplayAdapter render null itself.
            return value == null && nullDisplay != null
                    ? nullDisplay
                    : displayAdapter.getDisplay(value);
        }
        return value == null
                ? nullDisplay
                : value.toString();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView v = (TextView) super.getView(position, convertView, parent);
        T value = getItem(position).getValue();
        // Overwrites the text that the base class set from ValueHolder.toString, so that the
        // DisplayAdapter and nullDisplay take effect.
        v.setText(getDisplay(value));
        return v;
    }

    @Override
    public View getDropDownView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        TextView v = (TextView) super.getDropDownView(position, convertView, parent);
        T value = getItem(position).getValue();
        v.setText(getDisplay(value));
        return v;
    }

    /**
     * Linear scan that returns the first matching row or -1; for example, with nullOption true,
     * getItemPosition(null) is 0.
     */
    public int getItemPosition(T target) {
        for (int i = 0; i < getCount(); i++) {
            T value = getItem(i).getValue();
            if (isSame(target, value)) {
                return i;
            }
        }
        return -1;
    }

    private boolean isSame(T v1, T v2) {
        return v1 == null
                ? v2 == null
                : v2 != null && v1.equals(v2);
    }

    private static <T> List<ValueHolder<T>> addNullOption(@NonNull List<T> objects, boolean nullOption) {
        if (nullOption) {
            // The copy is needed because Arrays.asList gives a fixed-size list on which add would
            // throw, and it also leaves the caller's list unchanged.
            objects = new ArrayList<>(objects);
            objects.add(0, null);
        }
        return wrap(objects);
    }

    private static <T> List<ValueHolder<T>> wrap(List<T> objects) {
        List<ValueHolder<T>> ret = new ArrayList<>();
        for (T obj : objects) {
            ret.add(new ValueHolder<T>(obj));
        }
        return ret;
    }

    public interface DisplayAdapter<T> {
        String getDisplay(T value);
    }

    public static class ValueHolder<T> {
        private T value;

        public ValueHolder(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }

        @Override
        public String toString() {
            // Blank for null, matching the empty default of nullDisplay before getView sets the
            // final text.
            return value == null ? "" : value.toString();
        }
    }
}
