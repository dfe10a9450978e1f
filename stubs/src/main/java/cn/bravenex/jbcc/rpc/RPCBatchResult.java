package cn.bravenex.jbcc.rpc;

import cn.bravenex.jbcc.Result;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Stand-in for the maker's RPC library (not available here): the replies that came for one
 * request, their entities still raw JSON values until buildList converts them.
 */
public class RPCBatchResult {

    private final List<Result<?>> results = new ArrayList<>();

    private boolean timeOut;

    public static RPCBatchResult newInstance() {
        return new RPCBatchResult();
    }

    public void add(Result<?> result) {
        results.add(result);
    }

    public int size() {
        return results.size();
    }

    public void isTimeOut(boolean timeOut) {
        this.timeOut = timeOut;
    }

    public boolean isFail() {
        return timeOut;
    }

    /**
     * The batch as one result: timed out, or successful with every reply.
     */
    public Result<List<Result<?>>> getResult() {
        Result<List<Result<?>>> result = Result.success(results);
        if (timeOut) {
            result.setStatus(Result.Status.TIMEOUT);
        }
        return result;
    }

    public <T> List<Result<T>> buildList(TypeReference<T> type) {
        return results.stream().map(r -> {
            Result<T> built = new Result<>();
            built.setStatus(r.getStatus());
            built.setMsg(r.getMsg());
            if (r.getEntity() != null) {
                built.setEntity(JSON.parseObject(JSON.toJSONString(r.getEntity()), type));
            }
            return built;
        }).collect(Collectors.toList());
    }

}
