package com.bralelor.commons.utils;

/** Stand-in for the platform's shared library (com.bralelor.commons): one page of a list, with the total counts. */
public class Pager<T> {

    private final T listObject;
    private final long itemCount;
    private final int pageCount;

    public Pager(T listObject, long itemCount, int pageCount) {
        this.listObject = listObject;
        this.itemCount = itemCount;
        this.pageCount = pageCount;
    }

    public T getListObject() {
        return listObject;
    }

    public long getItemCount() {
        return itemCount;
    }

    public int getPageCount() {
        return pageCount;
    }
}
