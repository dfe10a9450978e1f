/*
 * Declares contract lookups by hash, name or owner, along with state, history and state-history
 * queries. Failures are reported as BusinessException.
 */
package cn.bravenex.api.service;

import cn.bravenex.cb.domain.ContractState;
import cn.bravenex.cb.exception.BusinessException;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

public interface ContractService {
    JSONObject findByHash(String contractHash) throws BusinessException;
    ContractState findStateByHash(String contractHash) throws BusinessException;
    JSONObject findExByHash(String contractHash) throws BusinessException;
    JSONObject findByName(String name) throws BusinessException;
    List<JSONObject> queryByOwner(String userId) throws BusinessException;
    List<JSONObject> queryContractHistory(String contractHash) throws BusinessException;
    List<JSONObject> queryContractStateHistory(String contractHash) throws BusinessException;
    /**
     * Returns the latest Cs hash tied to the given contract hash, as a string.
     */
    String queryLatestCsHash(String contractHash) throws BusinessException;
}
