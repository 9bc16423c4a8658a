/*
 * Mutable holder for a single value of type T; the value stays null until set when the holder is
 * built without one.
 */
package com.dalvomex;

class DataObject<T> {
    private T value;
    DataObject(T value){
        this.value = value;
    }
    DataObject(){
        super();
    }
    public void setValue(T value) {
        this.value = value;
    }

    public T getValue(){
        return value;
    }
}
