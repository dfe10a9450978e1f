/*
 * Declares the account operations: creating a super account or an account from an origin, reading
 * a user's latest record, info, history, contract and template names, ledgers, ledger history and
 * statistics, and encrypting info for a user. Each method reports failure as BusinessException.
 */
package cn.bravenex.api.service;

import cn.bravenex.cb.exception.BusinessException;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

public interface AccountService {

    Map<String, String> createSuper()  throws BusinessException;

    Map<String, String> create(String originId, String originInfo, String nodeName)  throws BusinessException;

    JSONObject findLatestWithoutKs(String userId)  throws BusinessException;

    String findInfo(String userId,String infoType)  throws BusinessException;

    List<JSONObject> queryHistory(String userId)  throws BusinessException;

    List<String> queryContractNames(String userId)  throws BusinessException;

    List<String> queryTemplateNames(String userId)  throws BusinessException;

    List<JSONObject> queryLedger(String userId)  throws BusinessException;

    /**
     * Both ledger history variants take the same user and ledger account ids.
     */
    List<JSONObject> queryLedgerHistory(String userId, String ledgerAccountId) throws BusinessException;

    List<JSONObject> queryLedgerHistoryEx(String userId, String ledgerAccountId) throws BusinessException;

    String encryptInfo(String userId, String encryptType,String info)  throws BusinessException;

    JSONObject getAccountStatistic(String userId) throws BusinessException;

}
