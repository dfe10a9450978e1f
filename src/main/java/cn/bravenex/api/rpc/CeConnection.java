/*
 * Connects to the configured CE nodes, sends each RPCMessage to them, and accepts an answer only
 * when enough replies agree; the needed count, minSucces, comes from PBFT.getMinByCount over the
 * number of configured nodes. The constructor starts the net, waits up to the configured timeout
 * for connections, then schedules a task that asks the nodes for node information every three
 * seconds and adds the nodes returned. Queries return the string reported by enough nodes.
 * Transaction requests group replies whose transaction hash lists match, merge their signatures,
 * and store the agreed batch through the chain Connection. statistic and getPbft share the count
 * and sta maps built inside one response call.
 */
package cn.bravenex.api.rpc;

import cn.bravenex.Trans;
import cn.bravenex.TransHead;
import cn.bravenex.api.config.SystemConfig;
import cn.bravenex.cb.constant.ResultConstants;
import cn.bravenex.cb.exception.BusinessException;
import cn.bravenex.cb.util.CollectionUtils;
import cn.bravenex.cb.util.ConnectionUtils;
import cn.bravenex.cb.util.JsonUtils;
import cn.bravenex.cb.util.StringUtils;
import cn.bravenex.cb.util.TdcbConfig;
import cn.bravenex.jbcc.BatchTrans;
import cn.bravenex.jbcc.Connection;
import cn.bravenex.jbcc.DateUtils;
import cn.bravenex.jbcc.PBFT;
import cn.bravenex.jbcc.ParameterException;
import cn.bravenex.jbcc.Result;
import cn.bravenex.jbcc.net.Net;
import cn.bravenex.jbcc.net.info.Node;
import cn.bravenex.jbcc.rpc.RPCBatchResult;
import cn.bravenex.jbcc.rpc.RPCMessage;

import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class CeConnection {

    private static final Logger log = LogManager.getLogger("TD_API");

    /**
     * One scheduler thread shared by all instances; the node sync task runs on it.
     */
    private static final ScheduledExecutorService SCHEDULED_SERVICE = Executors
        .newSingleThreadScheduledExecutor();

    /**
     * Reply wait passed to resphone for node sync requests only; other requests pass the
     * configured timeout, which the constructor adds to currentTimeMillis and so treats as
     * milliseconds.
     */
    private static final int DEFAULT_TIMEOUT = 3000;

    /**
     * Random id, set as the sender on every message built by getMessage and passed to the net.
     */
    private String connectionId;

    private Net net;

    private Connection con;

    /**
     * Smallest number of identical replies accepted as consensus, and also the number of failed
     * replies that aborts a request; set in the constructor from the count of configured nodes.
     */
    private int minSucces = 1;

    public CeConnection() {
        con = ConnectionUtils.getConnection();
        connectionId = UUID.randomUUID().toString();
        String token = TdcbConfig.getInstance().getConnectionToken();
        // A missing connection token stops construction before the net is created.
        if (token == null || token.length() == 0) {
            throw new ParameterException("token is null");
        }
        minSucces = PBFT.getMinByCount(SystemConfig.getInstance().getCeIpTables().length);
        net = new CeNioNet(SystemConfig.getInstance().getCeIpTables(),
            TdcbConfig.getInstance().getCePort(),
            TdcbConfig.getInstance().getCipher(), token,
            TdcbConfig.getInstance().getKey(), connectionId);
        log.info("Start net.");
        log.info("Try to connect nodes: {}", JsonUtils.toJson(SystemConfig.getInstance()
            .getCeIpTables()));
        // After start, getTaskSize is polled every 20 ms until it reaches the number of configured
        // nodes.
        net.start();
        // wait until every configured CE node is connected, for at most the reply timeout; the net
        // goes on connecting the nodes still missing
        long deadline = System.currentTimeMillis() + SystemConfig.getInstance().getTimeout();
        while (true) {
            if (net.getTaskSize() >= SystemConfig.getInstance().getCeIpTables().length) {
                log.info("Complete to connect {} CE nodes.", net.getTaskSize());
                break;
            }
            // Past the deadline, construction still completes with fewer connected nodes and no
            // error is raised.
            if (System.currentTimeMillis() > deadline) {
                break;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag so callers can still see the interrupt, then stops
                // waiting.
                Thread.currentThread().interrupt();
                break;
            }
        }
        // Scheduled only after the wait loop; its first run starts with no delay.
        asynAskNodes();
    }

    public Connection getCon() {
        return con;
    }

    /**
     * 同步节点信息
     */
    private void asynAskNodes() {
        log.info("Start to sync CE nodes.");

        // Runs at once and then every 3 seconds. Exceptions are caught and logged inside the task,
        // because an exception escaping a scheduleAtFixedRate task cancels all its later runs.
        SCHEDULED_SERVICE.scheduleAtFixedRate(() -> {
            try {
                RPCMessage msg = getMessage();
                msg.setTargetType(RPCMessage.TargetType.REQUEST_NODE);
                msg.setMessageId(UUID.randomUUID().toString());
                net.request(msg);
                log.info("[{}] request node.", msg.getMessageId());
                RPCBatchResult batchResult = net
                    .resphone(msg.getMessageId(), DEFAULT_TIMEOUT);
                // On a failed batch this run ends, and the request is made again on the next run
                // three seconds later.
                if (batchResult.isFail()) {
                    batchResult.getResult();
                    return;
                }
                List<Result<Node>> rpcResultList = batchResult
                    .buildList(new TypeReference<Node>() {

                    });
                for (Result<Node> result : rpcResultList) {
                    // Only successful replies that carry a node are merged; the rest are skipped
                    // without logging.
                    if (result != null && result.isSuccess() && result.getEntity() != null) {
                        Node node = result.getEntity();
                        if (node != null) {
                            log.info("copy ce node id: {}, status={}",
                                node.getId(), node.getStatus());
                            net.addNodeToNodes(node);
                        }
                    }
                }
                Thread.sleep(1L);
            } catch (Exception e) {
                log.error("sync ce nodes get error:{}", e.getMessage());
            }
        }, 0, 3, TimeUnit.SECONDS);
    }

    /**
     * Replies are collected by message id, so each request needs the fresh id and the separate
     * command map built here.
     */
    public RPCMessage getMessage() {
        RPCMessage msg = new RPCMessage();
        msg.setSender(connectionId);
        msg.setMessageId(UUID.randomUUID().toString());
        msg.setCommand(new HashMap<>());
        msg.getCommand().put("timestamp", DateUtils.getCurrentTime().toString());
        return msg;
    }

    /**
     * Sends, then blocks in responseQuery for up to the configured timeout.
     */
    public String queryAndReturn(RPCMessage msg) throws BusinessException {
        log.info("[{}] send query request.", msg.getTargetType().toString());
        net.request(msg);
        return responseQuery(msg);
    }

    /**
     * Counts identical non-blank reply strings; an error or a blank reply each count as one
     * failure, and each distinct message is kept once. Example with minSucces 3: replies A, A, A
     * and one error give failCount 1 and A counted 3 times, so A is returned; two errors and two
     * blanks give failCount 4 and throw.
     */
    private String responseQuery(RPCMessage msg) throws BusinessException {
        RPCBatchResult batchResult = net
            .resphone(msg.getMessageId(), SystemConfig.getInstance().getTimeout());
        List<Result<String>> rpcResultList = batchResult
            .buildList(new TypeReference<String>() {
            });
        log.info("[{}] query response: {}", msg.getTargetType().toString(), rpcResultList.size());
        int failCount = 0;
        List<String> errorMessage = new ArrayList<>();
        Map<String, Integer> count = new HashMap<>();
        for (int i = 0; i < rpcResultList.size(); i++) {
            Result<String> rpcResult = rpcResultList.get(i);
            if (!rpcResult.isSuccess()) {
                if (!errorMessage.contains(rpcResult.getMsg())) {
                    errorMessage.add(rpcResult.getMsg());
                }
                failCount++;
            } else {
                String entity = rpcResult.getEntity();
                if (StringUtils.isBlank(entity)) {
                    if (!errorMessage.contains("Null.")) {
                        errorMessage.add("Null.");
                    }
                    failCount++;
                } else {
                    count.putIfAbsent(entity, 0);
                    count.put(entity, count.get(entity) + 1);
                }
            }
        }
        // The failure check comes before the tally, so enough failures throw even if some value
        // also reached minSucces.
        if (failCount >= minSucces) {
            log.error("{} {} error msg: {}", "Failed to get consensus result.",
                failCount, errorMessage.toString());
            throw new BusinessException(errorMessage.toString());
        }

        // Returns the first value seen by at least minSucces nodes; if several values qualify,
        // HashMap iteration order decides.
        for (Map.Entry<String, Integer> entry : count.entrySet()) {
            if (entry.getValue() >= minSucces) {
                return entry.getKey();
            }
        }

        log.error("{} error msg: {}", "Failed to get consensus result.",
            errorMessage.toString());
        log.error("========================");
        log.error(JsonUtils.toJson(count));
        log.error("========================");
        // Reached when the replies split so that no single value has enough votes, or when too few
        // replies arrived.
        throw new BusinessException("Failed to get consensus result.");
    }

    /**
     * Logs the current node ids, sends, and blocks in response; failedMessage prefixes the errors
     * raised when too many nodes fail or storage fails.
     */
    public Map<String, String> sendAndReturn(RPCMessage msg, String failedMessage)
        throws BusinessException {
        log.info("[{}][{}] send request.", msg.getMessageId(), msg.getTargetType().toString());
        log.info("Dest nodes: ");
        log.info(net.getNodes().stream().map(Node::getId)
            .collect(Collectors.joining(";")));
        net.request(msg);
        return response(msg, failedMessage);
    }

    /**
     * Groups replies into candidate transaction lists, picks one backed by at least minSucces
     * nodes, and writes it to the chain Connection between startTransaction and stopTransaction on
     * the batch keys. In the result, a stored transaction typed X_Y with hash h gives the entry X
     * to h; two transactions with the same prefix keep only the last hash.
     */
    private Map<String, String> response(RPCMessage msg, String failedKey)
        throws BusinessException {
        RPCBatchResult batchResult = net.resphone(msg.getMessageId(),
            SystemConfig.getInstance().getTimeout());

        List<Result<List<Trans>>> rpcResultList = batchResult
            .buildList(new TypeReference<List<Trans>>() {
            });
        log.info("[{}][{}] ceconnection response: {}", msg.getMessageId(),
            msg.getTargetType().toString(), rpcResultList.size());
        int failCount = 0;
        Map<String, List<String>> errMsg = new HashMap<>();
        Map<Integer, Integer> count = new HashMap<>();
        Map<Integer, List<Trans>> sta = new HashMap<>();
        for (int i = 0; i < rpcResultList.size(); i++) {
            Result<List<Trans>> rpcResult = rpcResultList.get(i);
            // Failed and empty replies are grouped by message, together with their reply indexes,
            // and are left out of the tally.
            if (!rpcResult.isSuccess()) {
                errMsg.putIfAbsent(rpcResult.getMsg(), new ArrayList<>());
                errMsg.get(rpcResult.getMsg()).add(String.valueOf(i));
                failCount++;
                continue;
            } else if (CollectionUtils.isEmpty(rpcResult.getEntity())) {
                errMsg.putIfAbsent("Null.", new ArrayList<>());
                errMsg.get("Null.").add(String.valueOf(i));
                failCount++;
                continue;
            }
            statistic(i, rpcResult.getEntity(), count, sta);
        }

        // Enough failures abort before any consensus check; the exception lists the distinct error
        // messages.
        if (failCount >= minSucces) {
            log.error("======================== [{}][{}] FAILED", msg.getMessageId(),
                msg.getTargetType().toString());
            for (Map.Entry<String, List<String>> entry : errMsg.entrySet()) {
                log.error(entry.getKey() + ":");
                log.error(JsonUtils.toJson(entry.getValue()));
            }
            log.error("========================");
            throw new BusinessException(
                ResultConstants.getFailedMsg(failedKey, errMsg.keySet().toString()));
        }
        List<Trans> txs = getPbft(count, sta);
        // Empty when no group reached minSucces, for example when every node returned a different
        // hash list.
        if (CollectionUtils.isEmpty(txs)) {
            log.error("======================== [{}][{}] FAILED", msg.getMessageId(),
                msg.getTargetType().toString());
            if (CollectionUtils.isNotEmpty(errMsg)) {
                log.error(JsonUtils.toJson(errMsg));
            }
            if (CollectionUtils.isNotEmpty(count)) {
                log.error(JsonUtils.toJson(count));
            }
            if (CollectionUtils.isNotEmpty(sta)) {
                log.error(JsonUtils.toJson(sta));
            }
            log.error("========================");
            throw new BusinessException("Failed to get consensus result.");
        }

        log.debug("******************************");
        log.debug(JsonUtils.toJson(txs));
        log.debug("******************************");
        BatchTrans<Trans> batch = new BatchTrans<>();
        batch.addTransToBatch(txs);
        Result<BatchTrans<TransHead>> backBatch = null;
        // Storage happens only when startTransaction grants the batch keys; otherwise backBatch
        // stays null and the Null result error below is thrown.
        if (con.startTransaction(batch.keyToArray())) {
            backBatch = con.addBatchTrans(batch);
            con.stopTransaction(batch.keyToArray());
        }
        if (backBatch == null) {
            throw new BusinessException("Null result.");
        }
        // A timeout gets its own message asking the caller to re-check the record, separate from
        // other failures.
        if (backBatch.isTimeout()) {
            throw new BusinessException("Storage timeout, please re-check your record.");
        }
        if (backBatch.isFail()) {
            String failedMsg = ResultConstants.getFailedMsg(failedKey, backBatch.getMsg());
            log.error("======================== [{}][{}] FAILED", msg.getMessageId(),
                msg.getTargetType().toString());
            log.error(failedMsg);
            throw new BusinessException(failedMsg);
        }
        if (backBatch.isSuccess() && backBatch.getEntity() != null) {
            Map<String, String> resultMap = new HashMap<>();
            backBatch.getEntity().getTransSet().forEach(tx -> {
                String type = tx.getType().split("_")[0];
                resultMap.put(type, tx.getHash());
            });
            log.info("======================== [{}][{}] SUCCESS", msg.getMessageId(),
                msg.getTargetType().toString());
            log.info(JsonUtils.toJson(resultMap));
            return resultMap;
        }
        throw new BusinessException("Failed to store on chain.");
    }

    /**
     * Returns the signature-merged list that sta holds for the first group whose count reaches
     * minSucces, or null; if several groups qualify, HashMap order picks one.
     */
    private List<Trans> getPbft(Map<Integer, Integer> count, Map<Integer, List<Trans>> sta) {
        Integer selectNo = null;
        for (Map.Entry<Integer, Integer> entry : count.entrySet()) {
            if (entry.getValue() >= minSucces) {
                selectNo = entry.getKey();
                break;
            }
        }

        if (selectNo != null) {
            return sta.get(selectNo);
        }
        return null;
    }

    /**
     * Adds reply number no to the first group in sta whose transaction list has the same length
     * and the same hashes in the same order. A match raises that group's count and copies one
     * signature entry per transaction into the stored list; otherwise the reply starts a new group
     * keyed by no with count 1. Example: replies 0 and 2 with hashes [h1,h2] and reply 1 with
     * [h1,h3] give count {0:2, 1:1}.
     */
    private void statistic(int no, List<Trans> tmp, Map<Integer, Integer> count,
                           Map<Integer, List<Trans>> sta) {
        // The first reply always starts a group; the matching loop below would do the same on an
        // empty map.
        if (CollectionUtils.isEmpty(count)) {
            count.put(no, 1);
            sta.put(no, tmp);
            return;
        }

        boolean matchFlag = false;
        for (Map.Entry<Integer, List<Trans>> entry : sta.entrySet()) {
            Integer num = entry.getKey();
            List<Trans> staTrans = entry.getValue();
            if (staTrans.size() != tmp.size()) {
                continue;
            }
            boolean inconsistent = false;
            for (int i = 0; i < staTrans.size(); i++) {
                if (!staTrans.get(i).getHash().equals(tmp.get(i).getHash())) {
                    inconsistent = true;
                    break;
                }
            }
            if (inconsistent) {
                continue;
            }
            matchFlag = true;
            count.put(num, count.get(num) + 1);
            // merge the first signature of each matching transaction
            for (int i = 0; i < staTrans.size(); i++) {
                if (tmp.get(i).getSignMap() == null) {
                    continue;
                }
                Iterator<Map.Entry<String, String>> it = tmp.get(i).getSignMap().entrySet()
                    .iterator();
                if (it.hasNext()) {
                    Map.Entry<String, String> tmpEntry = it.next();
                    // The stored transaction is changed in place, so the list later returned by
                    // getPbft carries the merged signatures.
                    if (staTrans.get(i).getSignMap() == null) {
                        staTrans.get(i).setSignMap(new HashMap<>());
                    }
                    staTrans.get(i).getSignMap().put(tmpEntry.getKey(), tmpEntry.getValue());
                }
            }
            // Stops at the first matching group, so each reply is counted once.
            break;
        }
        if (!matchFlag) {
            count.put(no, 1);
            sta.put(no, tmp);
        }
    }

    /**
     * These methods read directly from the chain Connection without asking the CE nodes.
     */
    public Result<Trans> getNewTransByKey(String key) {
        return con.getNewTransByKey(key);
    }

    public Result<List<Trans>> getTransListByType(String type) {
        return con.getTransListByType(type);
    }

    /**
     * Counts transactions of this type for the connection's own account.
     */
    public Result<Integer> getTransCountByType(String type) {
        return con.getTransCountByAccountAndType(con.getAccount(), type);
    }

    public Result<Trans> getTransByHash(String hash) {
        return con.getTransByHash(hash);
    }

    /**
     * Always passes 0 and 19 to the history call; callers cannot choose other values.
     */
    public Result<List<Trans>> getTransHistoryByKey(String key) {
        return con.getTransHistoryByKey(key, 0, 19);
    }

}
