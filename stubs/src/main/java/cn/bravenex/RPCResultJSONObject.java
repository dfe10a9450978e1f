package cn.bravenex;

import cn.bravenex.jbcc.rpc.RPCResult;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;

/**
 * Stand-in for the maker's RPC library (not available here): reads a reply frame as an RPCResult
 * whose entity is converted to the given class.
 */
public class RPCResultJSONObject {

    private RPCResultJSONObject() {
    }

    public static <T> RPCResult<T> parseObject(String json, Class<T> clazz) {
        return JSON.parseObject(json, new TypeReference<RPCResult<T>>(clazz) {
        });
    }

}
