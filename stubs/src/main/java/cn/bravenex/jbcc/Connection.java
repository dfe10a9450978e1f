package cn.bravenex.jbcc;

import cn.bravenex.Trans;
import cn.bravenex.TransHead;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Stand-in for the maker's chain (not available here): an in-memory ledger shared by the whole
 * JVM. A stored record's hash becomes its own hash followed by its height, and its account becomes
 * this connection's account.
 */
public class Connection {

    private final String account;

    private final List<Trans> records = new ArrayList<>();

    private final Map<String, Trans> byHash = new HashMap<>();

    private final Map<String, List<Trans>> byKey = new HashMap<>();

    private final Set<String> locked = new HashSet<>();

    private long height = 0;

    public Connection(String account) {
        this.account = account;
    }

    public String getAccount() {
        return account;
    }

    public synchronized Result<TransHead> addTrans(Trans tx) {
        return Result.success(store(tx, ++height));
    }

    public synchronized Result<BatchTrans<TransHead>> addBatchTrans(BatchTrans<Trans> batch) {
        long batchHeight = ++height;
        BatchTrans<TransHead> stored = new BatchTrans<>();
        stored.addTransToBatch(batch.getTransSet().stream().map(tx -> store(tx, batchHeight))
            .collect(Collectors.toList()));
        return Result.success(stored);
    }

    private Trans store(Trans tx, long at) {
        tx.setHeight(at);
        tx.setHash(tx.getHash() + at);
        tx.setAccount(account);
        records.add(tx);
        byHash.put(tx.getHash(), tx);
        byKey.computeIfAbsent(tx.getKey(), k -> new ArrayList<>()).add(tx);
        return tx;
    }

    /**
     * Locks the keys for one write; false, locking none, when one of them is locked already.
     */
    public synchronized boolean startTransaction(String[] keys) {
        if (Arrays.stream(keys).anyMatch(locked::contains)) {
            return false;
        }
        locked.addAll(Arrays.asList(keys));
        return true;
    }

    public synchronized void stopTransaction(String[] keys) {
        locked.removeAll(Arrays.asList(keys));
    }

    public synchronized Result<Trans> getNewTransByKey(String key) {
        List<Trans> history = byKey.getOrDefault(key, Collections.emptyList());
        return Result.success(history.isEmpty() ? null : history.get(history.size() - 1));
    }

    public synchronized Result<List<Trans>> getTransListByType(String type) {
        return Result.success(records.stream().filter(tx -> type.equals(tx.getType()))
            .collect(Collectors.toList()));
    }

    public synchronized Result<Integer> getTransCountByAccountAndType(String account, String type) {
        return Result.success((int) records.stream()
            .filter(tx -> type.equals(tx.getType()) && account.equals(tx.getAccount())).count());
    }

    public synchronized Result<Trans> getTransByHash(String hash) {
        return Result.success(byHash.get(hash));
    }

    /**
     * The key's records newest first, positions from to to inclusive.
     */
    public synchronized Result<List<Trans>> getTransHistoryByKey(String key, int from, int to) {
        List<Trans> history = new ArrayList<>(byKey.getOrDefault(key, Collections.emptyList()));
        Collections.reverse(history);
        return Result.success(history.subList(Math.min(from, history.size()),
            Math.min(to + 1, history.size())));
    }

}
