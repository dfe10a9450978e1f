package cn.bravenex.jbcc;

import cn.bravenex.TransHead;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the maker's chain library (not available here): records stored together at one
 * height.
 */
public class BatchTrans<T extends TransHead> {

    private final List<T> transSet = new ArrayList<>();

    public void addTransToBatch(List<? extends T> txs) {
        transSet.addAll(txs);
    }

    public String[] keyToArray() {
        return transSet.stream().map(TransHead::getKey).toArray(String[]::new);
    }

    public List<T> getTransSet() {
        return transSet;
    }

}
