package cn.bravenex.jbcc.rpc;

import cn.bravenex.jbcc.Result;

/**
 * Stand-in for the maker's RPC library (not available here): one node's reply to one request.
 */
public class RPCResult<T> extends Result<T> {

}
