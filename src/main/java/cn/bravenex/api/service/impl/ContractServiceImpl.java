/*
 * Reads contract and contract-state records from the chain through a CeConnection and returns them
 * as domain objects or JSON for API callers. A lookup uses either a transaction hash or a key
 * built from a name, and a key yields either its newest transaction or its full history. The
 * strict lookups check the RPC Result in the same order (null result, success flag, entity and
 * data present) and raise BusinessException on failure, while the list and latest-hash queries
 * skip or return null instead. Each path then parses the transaction data through parseContract or
 * parseContractState, which Base64-decode argument fields in place. A contract points to its state
 * record through a csHash built from the contract's reference hash and block height, which
 * findExByHash feeds back into findStateByHash.
 */
package cn.bravenex.api.service.impl;

import cn.bravenex.Trans;
import cn.bravenex.api.rpc.CeConnection;
import cn.bravenex.api.rpc.CeConnectionUtils;
import cn.bravenex.api.service.AccountService;
import cn.bravenex.api.service.ContractService;
import cn.bravenex.cb.constant.KeyAndType;
import cn.bravenex.cb.constant.ResultConstants;
import cn.bravenex.cb.domain.Contract;
import cn.bravenex.cb.domain.ContractState;
import cn.bravenex.cb.exception.BusinessException;
import cn.bravenex.cb.util.Base64Util;
import cn.bravenex.cb.util.CollectionUtils;
import cn.bravenex.cb.util.JsonUtils;
import cn.bravenex.cb.util.StringUtils;
import cn.bravenex.jbcc.Result;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ContractServiceImpl implements ContractService {

    /**
     * Used only by queryByOwner, to list the contract names held by an address.
     */
    private AccountService accountService = new AccountServiceImpl();
    /**
     * Obtained once when the instance is built and then used for every chain query below.
     */
    private CeConnection con = CeConnectionUtils.getConnection();

    /**
     * Returns the contract stored in a type-C transaction as JSON with a csHash field added. A
     * blank hash, null result, failed query, empty data, other type or unparseable data each
     * raises BusinessException. Unlike findByName, no hash field is added.
     */
    @Override
    public JSONObject findByHash(String hash) throws BusinessException {
        if (StringUtils.isBlank(hash)) {
            throw new BusinessException("Illegal parameter(s).");
        }
        Result<Trans> tx = con.getTransByHash(hash);
        if (tx == null) {
            throw new BusinessException("The hash not exists on chain.");
        }
        if (!tx.isSuccess()) {
            throw new BusinessException(ResultConstants.getFailedMsg("Failed to query on chain.", tx.getMsg()));
        }
        if (tx.getEntity() == null || StringUtils.isBlank(tx.getEntity().getData())) {
            throw new BusinessException("Not a contract record.");
        }
        if (!tx.getEntity().getType().equals("C")) {
            throw new BusinessException("Not a contract record.");
        }
        Contract contract = parseContract(tx.getEntity());
        if (contract == null) {
            throw new BusinessException("Not a contract record.");
        }
        // csHash is plain string concatenation of referenceHash and block height: referenceHash
        // "ab9" at height 120 gives "ab9120". findExByHash treats this value as the transaction
        // hash of the matching state record.
        String csHash = contract.getReferenceHash() + tx.getEntity().getHeight().toString();
        // Relies on the contract's toString producing JSON text that fastjson can parse; the
        // output keys are whatever that text holds.
        JSONObject temp = JSONObject.parseObject(contract.toString());
        temp.put("csHash", csHash);
        return temp;
    }

    /**
     * Runs the same checks as findByHash but requires type CS and returns the parsed ContractState
     * object itself rather than JSON.
     */
    @Override
    public ContractState findStateByHash(String hash) throws BusinessException {
        if (StringUtils.isBlank(hash)) {
            throw new BusinessException("Illegal parameter(s).");
        }
        Result<Trans> tx = con.getTransByHash(hash);
        if (tx == null) {
            throw new BusinessException("The hash not exists on chain.");
        }
        if (!tx.isSuccess()) {
            throw new BusinessException(ResultConstants.getFailedMsg("Failed to query on chain.", tx.getMsg()));
        }
        if (tx.getEntity() == null || StringUtils.isBlank(tx.getEntity().getData())) {
            throw new BusinessException("Not a contract state record.");
        }
        if (!tx.getEntity().getType().equals("CS")) {
            throw new BusinessException("Not a contract state record.");
        }
        ContractState cs = parseContractState(tx.getEntity());
        if (cs == null) {
            throw new BusinessException("Not a contract state record.");
        }
        // The compiled field is dropped before returning; queryContractStateHistory strips the
        // same field from its JSON output.
        cs.setCompiled(null);
        return cs;
    }

    /**
     * Combines a contract with its state. The state JSON is the base, and selected contract fields
     * plus both hashes are laid over it.
     */
    @Override
    public JSONObject findExByHash(String hash) throws BusinessException {
        if (StringUtils.isBlank(hash)) {
            throw new BusinessException("Illegal parameter(s).");
        }
        Result<Trans> tx = con.getTransByHash(hash);
        if (tx == null) {
            throw new BusinessException("The hash not exists on chain.");
        }
        if (!tx.isSuccess()) {
            throw new BusinessException(ResultConstants.getFailedMsg("Failed to query on chain.", tx.getMsg()));
        }
        if (tx.getEntity() == null || StringUtils.isBlank(tx.getEntity().getData())) {
            throw new BusinessException("Not a contract record.");
        }
        if (!tx.getEntity().getType().equals("C")) {
            throw new BusinessException("Not a contract record.");
        }
        Contract contract = parseContract(tx.getEntity());
        if (contract == null) {
            throw new BusinessException("Not a contract record.");
        }
        String csHash = contract.getReferenceHash() + tx.getEntity().getHeight().toString();
        // A second chain query. Any BusinessException from the state lookup, including a missing
        // or non-CS record at csHash, reaches the caller unchanged.
        ContractState cs = findStateByHash(csHash);
        JSONObject temp = JSONObject.parseObject(cs.toString());
        // These puts replace any same-named keys taken from the state JSON, so the contract's
        // values win.
        temp.put("createTime", contract.getCreateTime());
        temp.put("description", contract.getDescription());
        temp.put("timestamp", contract.getTimestamp());
        temp.put("version", contract.getVersion());
        temp.put("hash", tx.getEntity().getHash());
        temp.put("csHash", csHash);
        return temp;
    }

    /**
     * Returns null instead of throwing when data is missing or the JSON parse yields nothing,
     * leaving each caller to choose its error message. The args field is Base64-decoded in place,
     * so callers see decoded arguments.
     */
    private Contract parseContract(Trans tx) {
        if (tx == null || StringUtils.isBlank(tx.getData())) {
            return null;
        }
        Contract contract = JsonUtils.fromJson(tx.getData(), Contract.class);
        if (contract == null) {
            return null;
        }
        contract.setArgs(Base64Util.decoder(contract.getArgs()));
        return contract;
    }

    /**
     * Parses state data and Base64-decodes the four argument entries of its operation map in
     * place; entries absent from the map are left as they are.
     */
    private ContractState parseContractState(Trans tx) {
        if (tx == null || StringUtils.isBlank(tx.getData())) {
            return null;
        }
        ContractState cs = JsonUtils.fromJson(tx.getData(), ContractState.class);
        if (cs == null) {
            return null;
        }
        parseOpr(cs.getOprMap(), "CREATE_ARGS");
        parseOpr(cs.getOprMap(), "UPDATE_ARGS");
        parseOpr(cs.getOprMap(), "UPDATE_SYNC_ARGS");
        parseOpr(cs.getOprMap(), "RUN_ARGS");
        return cs;
    }

    /**
     * Replaces a map value with its decoded form only when the key exists. The value must be a
     * String for the cast to succeed.
     */
    private void parseOpr(Map<String, Object> oprMap, String key) {
        if (oprMap.containsKey(key)) {
            oprMap.put(key, Base64Util.decoder((String) oprMap.get(key)));
        }
    }

    /**
     * Builds the contract key from the name and reads the newest transaction under it. No type
     * check is made here: the key alone selects the record.
     */
    @Override
    public JSONObject findByName(String contractName) throws BusinessException {
        if (StringUtils.isBlank(contractName)) {
            throw new BusinessException("Illegal parameter(s).");
        }
        // Names containing a space are rejected before any key is built.
        if (contractName.contains(" ")) {
            throw new BusinessException(ResultConstants.getFailedMsg("Space not allowed: ", contractName));
        }

        String contractKey = KeyAndType.getContractKey(contractName);
        Result<Trans> tx = con.getNewTransByKey(contractKey);

        if (tx == null) {
            throw new BusinessException("The contract does not exist.");
        }
        if (!tx.isSuccess()) {
            throw new BusinessException(ResultConstants.getFailedMsg("Failed to query on chain.", tx.getMsg()));
        }

        if (tx.getEntity() == null ||StringUtils.isBlank(tx.getEntity().getData())) {
            throw new BusinessException("The contract does not exist.");
        }
        Contract contract = parseContract(tx.getEntity());
        if (contract == null) {
            throw new BusinessException("Not a contract record.");
        }
        JSONObject temp = JSONObject.parseObject(contract.toString());
        temp.put("hash", tx.getEntity().getHash());
        // Same csHash rule as findByHash, but read from the referenceHash key of the parsed JSON.
        temp.put("csHash", temp.get("referenceHash") + tx.getEntity().getHeight().toString());
        return temp;
    }

    /**
     * Best-effort listing: a name whose lookup fails, returns no data or does not parse is skipped
     * rather than failing the call, so the result can be shorter than the name list. Order follows
     * the names from accountService, and entries carry hash but no csHash.
     */
    @Override
    public List<JSONObject> queryByOwner(String address) throws BusinessException {
        List<JSONObject> contracts = new ArrayList<>();
        if (StringUtils.isBlank(address)) {
            throw new BusinessException("Illegal parameter(s).");
        }
        List<String> contractNameList = accountService.queryContractNames(address);
        // An owner with no contract names yields an empty list, not an exception.
        if (CollectionUtils.isEmpty(contractNameList)) {
            return contracts;
        }
        for (String contractName : contractNameList) {
            Result<Trans> tx = con.getNewTransByKey(KeyAndType.getContractKey(contractName));
            if(tx == null || !tx.isSuccess()) {
                continue;
            }
            if (tx.getEntity() == null || StringUtils.isBlank(tx.getEntity().getData())) {
                continue;
            }
            Contract contract = parseContract(tx.getEntity());
            if (contract == null) {
                continue;
            }
            JSONObject temp = JSONObject.parseObject(contract.toString());
            temp.put("hash", tx.getEntity().getHash());
            contracts.add(temp);
        }
        return contracts;
    }

    /**
     * Returns every contract version stored under the name's key, in the order the connection
     * gives them, each with hash and csHash.
     */
    @Override
    public List<JSONObject> queryContractHistory(String contractName) throws BusinessException {
        if (StringUtils.isBlank(contractName)) {
            throw new BusinessException("Illegal parameter(s).");
        }
        //contracts to return.
        List<JSONObject> contracts = new ArrayList<>();

        //transaction list.
        Result<List<Trans>> contractTxs = con.getTransHistoryByKey(KeyAndType.getContractKey(contractName));

        if (contractTxs == null) {
            throw new BusinessException("The contract does not exist.");
        }
        if (!contractTxs.isSuccess()) {
            throw new BusinessException(ResultConstants.getFailedMsg("Failed to query on chain.", contractTxs.getMsg()));
        }

        // An empty history is reported as a missing contract. A non-empty history whose entries
        // all fail to parse still returns an empty list.
        if (CollectionUtils.isEmpty(contractTxs.getEntity())) {
            throw new BusinessException("The contract does not exist.");
        }

        contractTxs.getEntity().forEach(tx -> {
            Contract contract  = parseContract(tx);
            if (contract != null) {
                JSONObject temp = JSONObject.parseObject(contract.toString());
                temp.put("hash", tx.getHash());
                temp.put("csHash", temp.get("referenceHash") +  tx.getHeight().toString());
                contracts.add(temp);
            }
        });

        return contracts;
    }

    /**
     * Mirrors queryContractHistory for the state key. Each entry carries its transaction hash but
     * no csHash.
     */
    @Override
    public List<JSONObject> queryContractStateHistory(String contractName) throws BusinessException {
        //contracts to return.
        List<JSONObject> contracts = new ArrayList<>();
        if (StringUtils.isBlank(contractName)) {
            throw new BusinessException("Illegal parameter(s).");
        }

        Result<List<Trans>> contractTxs = con.getTransHistoryByKey(KeyAndType.getContractStateKey(contractName));

        if (contractTxs == null) {
            throw new BusinessException("The contract does not exist.");
        }

        if (!contractTxs.isSuccess()) {
            throw new BusinessException(ResultConstants.getFailedMsg("Failed to query on chain.", contractTxs.getMsg()));
        }

        if (CollectionUtils.isEmpty(contractTxs.getEntity())) {
            throw new BusinessException("The contract does not exist.");
        }

        contractTxs.getEntity().forEach(tx -> {
            ContractState cs = parseContractState(tx);
            if (cs != null) {
                JSONObject temp = JSONObject.parseObject(cs.toString());
                // Removed from the JSON here because the parsed object still holds it, unlike
                // findStateByHash, which nulls it on the object.
                temp.remove("compiled");
                temp.put("hash", tx.getHash());
                contracts.add(temp);
            }
        });

        return contracts;
    }

    /**
     * Returns the transaction hash of the newest state record for the name, or null on any lookup
     * failure or empty data instead of throwing. That hash is the kind of value findStateByHash
     * accepts.
     */
    @Override
    public String queryLatestCsHash(String contractName) throws BusinessException {
        if (StringUtils.isBlank(contractName)) {
            throw new BusinessException("Illegal parameter(s).");
        }
        Result<Trans> latest = con.getNewTransByKey(KeyAndType.getContractStateKey(contractName));
        if (latest == null || !latest.isSuccess() || latest.getEntity() == null || StringUtils.isBlank(latest.getEntity().getData())) {
            return null;
        }
        return latest.getEntity().getHash();
    }

}
