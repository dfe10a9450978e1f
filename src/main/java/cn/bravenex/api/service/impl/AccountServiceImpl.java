/*
 * Runs account operations against a chain through one shared connection: creating the configured
 * super account and ordinary accounts, encrypting and reading per-account info, and listing an
 * account's records, contracts, templates and ledger entries. Creation builds an Account that
 * carries the whole keystore file content, wraps it in a transaction with TransUtils and submits
 * it through addTrans, returning the address under "ADDR" and the transaction hash under "A".
 * Reads fetch the newest transaction under the account key, or lists and histories under keys and
 * types derived from the address, then parse each transaction's JSON data. The encrypt and decrypt
 * paths rebuild the keystore file on disk from the chain copy when the local file is missing, then
 * unlock it with the caller's password. Failures surface as BusinessException, while a null query
 * result is treated either as not found or as an empty list, depending on the method.
 */
package cn.bravenex.api.service.impl;

import cn.bravenex.Trans;
import cn.bravenex.TransHead;
import cn.bravenex.api.config.SystemConfig;
import cn.bravenex.api.rpc.CeConnection;
import cn.bravenex.api.rpc.CeConnectionUtils;
import cn.bravenex.api.service.AccountService;
import cn.bravenex.cb.constant.KeyAndType;
import cn.bravenex.cb.constant.ResultConstants;
import cn.bravenex.cb.domain.Account;
import cn.bravenex.cb.domain.AccountContract;
import cn.bravenex.cb.domain.AccountTemplate;
import cn.bravenex.cb.domain.Auth;
import cn.bravenex.cb.domain.ContractState;
import cn.bravenex.cb.exception.BusinessException;
import cn.bravenex.cb.service.impl.CipherServiceImpl;
import cn.bravenex.cb.util.AddressUtils;
import cn.bravenex.cb.util.Base64Util;
import cn.bravenex.cb.util.CollectionUtils;
import cn.bravenex.cb.util.IOUtils;
import cn.bravenex.cb.util.JsonUtils;
import cn.bravenex.cb.util.StringUtils;
import cn.bravenex.cb.util.TdcbConfig;
import cn.bravenex.cb.util.TransUtils;
import cn.bravenex.cipher.Cipher;
import cn.bravenex.jbcc.DateUtils;
import cn.bravenex.jbcc.Result;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AccountServiceImpl implements AccountService {

    /**
     * One cipher helper per service instance, used for keystore generation, key extraction,
     * address derivation, encryption and decryption.
     */
    private CipherServiceImpl cipherService = new CipherServiceImpl();

    /**
     * Obtained once when the service is built. Every chain call in this class goes through it,
     * either directly for queries or through getCon() for the submitting account and addTrans.
     */
    private CeConnection con = CeConnectionUtils.getConnection();

    /**
     * Registers the address from SystemConfig as an account with Auth.SUPER. An RSA keystore file
     * must already sit at that address's keystore path and open with the configured super
     * password. Any existing record under the address makes it fail, so it succeeds at most once
     * per address.
     */
    @Override
    public Map<String, String> createSuper() throws BusinessException {
        String superAddress = SystemConfig.getInstance().getSuperAddress();
        if (superAddress.contains(" ")) {
            throw new BusinessException(ResultConstants.getFailedMsg("Space not allowed: ", superAddress));
        }

        // 查询以前是否存在
        Account superAccount = findLatest(superAddress);
        // findLatest returns null both when nothing is stored and when the stored data is blank,
        // so either case lets creation proceed.
        if (superAccount != null) {
            throw new BusinessException("The account already exists.");
        }

        // 获取秘钥库文件路径和公钥
        String keyPath = AddressUtils.getKsFilePath(superAddress);

        // The key is fetched only to prove that the keystore opens with the configured password.
        // Its value is not used afterwards, and a blank result stops creation before anything is
        // submitted.
        String pubKey = cipherService.getPublicKeyStr(Cipher.Type.RSA.name(), keyPath, SystemConfig.getInstance().getSuperPassword());

        if (StringUtils.isBlank(pubKey)) {
            throw new BusinessException("Failed to get public key.");
        }

        // 获取秘钥库文件
        String keyStoreStr = IOUtils.getBytes(keyPath);

        if (StringUtils.isBlank(keyStoreStr)) {
            throw new BusinessException("Failed to get keystore.");
        }

        // 封装账户信息
        Account newAccount = new Account(superAddress, Cipher.Type.RSA.name(), keyStoreStr, null, DateUtils.getCurrentTime());

        // This role is the only field that differs from an account made by create. The info field
        // here is null.
        newAccount.setAuth(Auth.SUPER);

        // 创建交易并广播
        Trans tx = TransUtils.createTrans(newAccount, con.getCon().getAccount(), newAccount.getTimestamp());

        // Submission goes through the connection's own account, passed to createTrans above. The
        // hash in the returned TransHead becomes the "A" entry.
        Result<TransHead> txResult = con.getCon().addTrans(tx);

        // A null result and an unsuccessful result both count as failure. The chain's message is
        // attached only when a result came back.
        if (txResult == null || !txResult.isSuccess()) {
            throw new BusinessException(ResultConstants.getFailedMsg("Failed to create account.", txResult == null ? null : txResult.getMsg()));
        }

        Map<String, String> temp = new HashMap<>();
        temp.put("ADDR", superAddress);
        temp.put("A", txResult.getEntity().getHash());
        return temp;
    }

    /**
     * Generates a fresh keystore, which also yields the new address, then reads the file back to
     * store its content on chain. Both the password and the crypto name are required, while info
     * is optional.
     */
    @Override
    public Map<String, String> create(String ksPassword, String crypto, String info) throws BusinessException {
        if (StringUtils.isBlank(ksPassword) || StringUtils.isBlank(crypto)) {
            throw new BusinessException("Illegal parameter(s).");
        }

        // The uppercased name is what the cipher service receives and what the account records, so
        // "rsa" is stored as "RSA".
        crypto = crypto.toUpperCase();

        // 创建秘钥库文件并返回地址
        String address = cipherService.generateKeyStore(crypto, ksPassword);

        if (StringUtils.isBlank(address)) {
            throw new BusinessException("Failed to get keystore.");
        }

        // 获取秘钥库文件路径
        String keyPath = AddressUtils.getKsFilePath(address);

        // 获取秘钥库文件
        String keyStoreStr = IOUtils.getBytes(keyPath);

        // The keystore content is stored on chain, which is what lets encryptInfo and findInfo
        // rebuild the file later when it is absent locally.
        if (StringUtils.isBlank(keyStoreStr)) {
            throw new BusinessException("Failed to get keystore.");
        }

        // 获取秘钥库公钥
        String pubKey = cipherService.getPublicKeyStr(crypto, keyPath, ksPassword);

        if (StringUtils.isBlank(pubKey)) {
            throw new BusinessException("Failed to get public key.");
        }

        // 加密用户信息
        String encryptedInfo = null;
        // Blank info is stored as null. Otherwise it is encrypted with the account's own public
        // key, so findInfo can decrypt it only with this keystore's password.
        if (!StringUtils.isBlank(info)) {
            encryptedInfo = cipherService.encrypt(crypto, info, pubKey);

            if (StringUtils.isBlank(encryptedInfo)) {
                throw new BusinessException("Failed to encrypt user info.");
            }
        }

        // 封装账户信息
        Account account = new Account(address, crypto, keyStoreStr, encryptedInfo, DateUtils.getCurrentTime());

        // 创建交易并广播
        Trans tx = TransUtils.createTrans(account, con.getCon().getAccount(), account.getTimestamp());

        Result<TransHead> txResult = con.getCon().addTrans(tx);

        if (txResult == null || !txResult.isSuccess()) {
            throw new BusinessException(ResultConstants.getFailedMsg("Failed to create account.", txResult == null ? null : txResult.getMsg()));
        }

        Map<String, String> temp = new HashMap<>();
        temp.put("ADDR", address);
        temp.put("A", txResult.getEntity().getHash());

        return temp;
    }

    /**
     * Encrypts arbitrary info with an existing account's public key and returns the ciphertext
     * without storing anything. It reads the chain record directly, not through findLatest, and
     * adds a frozen check and a keystore-to-address match.
     */
    @Override
    public String encryptInfo(String address, String ksPassword, String info) throws BusinessException {
        if (StringUtils.isBlank(address) || StringUtils.isBlank(ksPassword) || StringUtils.isBlank(info)) {
            throw new BusinessException("Illegal parameter(s).");
        }
        // 获取账户
        Result<Trans> latest = con.getNewTransByKey(KeyAndType.getAccountKey(address));

        // Here a null query result means the account is missing and the call throws, whereas
        // queryHistory returns an empty list in the same case.
        if (latest == null) {
            throw new BusinessException("The account does not exist.");
        }

        if (!latest.isSuccess()) {
            throw new BusinessException(ResultConstants.getFailedMsg("Failed to query on chain.", latest.getMsg()));
        }

        if (latest.getEntity() == null || StringUtils.isBlank(latest.getEntity().getData())) {
            throw new BusinessException("The account does not exist.");
        }

        Account account = JsonUtils.fromJson(latest.getEntity().getData(), Account.class);

        if (account == null) {
            throw new BusinessException("The account does not exist.");
        }

        // A frozen account is rejected before any keystore file is touched or restored.
        if (account.isFrozen()) {
            throw new BusinessException("The account is frozen.");
        }

        // 获取秘钥库文件
        if (StringUtils.isBlank(account.getKeyStore())) {
            throw new BusinessException("Failed to get keystore.");
        }
        // 获取秘钥库文件路径
        String filePath = AddressUtils.getKsFilePath(account.getAddress());

        File file = new File(filePath);
        // The file is recreated from the chain copy only when absent. An existing file at this
        // path is used as it is, never overwritten.
        if (!file.exists()) {
            // 还原秘钥库文件
            IOUtils.generateFile(account.getKeyStore(), TdcbConfig.getInstance().getAccountKsPath(), filePath);
        }

        // 获取公钥并验证秘钥库
        String publicKey = cipherService.getPublicKeyStr(account.getCrypto(), filePath, ksPassword);

        // A blank key here typically means the password did not open the keystore.
        if (StringUtils.isBlank(publicKey)) {
            throw new BusinessException("Failed to get public key.");
        }

        // The address is derived again from the keystore's public key and compared with the
        // record. A local file holding a different key under this path is caught here, before any
        // ciphertext is produced.
        String keyStoreAddress = cipherService.getAddress(account.getCrypto(), publicKey);

        if (!account.getAddress().equals(keyStoreAddress)) {
            throw new BusinessException("Keystore not match.");
        }

        // 加密用户信息
        String encryptedInfo = cipherService.encrypt(account.getCrypto(), info, publicKey);

        if (StringUtils.isBlank(encryptedInfo)) {
            throw new BusinessException("Failed to encrypt user info.");
        }

        return encryptedInfo;
    }

    /**
     * Returns the newest account record as raw JSON, so fields outside the Account mapping are
     * kept. The transaction hash is added and the keystore content is removed.
     */
    @Override
    public JSONObject findLatestWithoutKs(String address) throws BusinessException {
        if (StringUtils.isBlank(address)) {
            throw new BusinessException("Illegal parameter(s).");
        }
        if (address.contains(" ")) {
            throw new BusinessException(ResultConstants.getFailedMsg("Space not allowed: ", address));
        }

        // 获取账户
        Result<Trans> tx = con.getNewTransByKey(KeyAndType.getAccountKey(address));

        if (tx == null) {
            throw new BusinessException("The account does not exist.");
        }

        if (!tx.isSuccess()) {
            throw new BusinessException(ResultConstants.getFailedMsg("Failed to query on chain.", tx.getMsg()));
        }

        if (tx.getEntity() == null || StringUtils.isBlank(tx.getEntity().getData())) {
            throw new BusinessException("The account does not exist.");
        }

        JSONObject temp = JSONObject.parseObject(tx.getEntity().getData());

        // The hash comes from the transaction rather than from the data, letting callers refer to
        // this exact version of the record.
        temp.put("hash", tx.getEntity().getHash());

        // Dropped so that the serialized keystore never leaves through this read.
        temp.remove("keyStore");

        return temp;
    }

    /**
     * Returns the decrypted info, or null when the account has none. When the private key cannot
     * be obtained, for example because the password is wrong, the still-encrypted info is returned
     * instead of an exception, so callers cannot tell from the outcome alone whether decryption
     * happened.
     */
    @Override
    public String findInfo(String address, String ksPassword) throws BusinessException {
        if (StringUtils.isBlank(address) || StringUtils.isBlank(ksPassword)) {
            throw new BusinessException("Illegal parameter(s).");
        }
        if (address.contains(" ")) {
            throw new BusinessException(ResultConstants.getFailedMsg("Space not allowed: ", address));
        }

        // 获取账户
        Account account = findLatest(address);

        if (account == null) {
            throw new BusinessException("The account does not exist.");
        }

        // This return happens before the keystore file or the password is used, so an account
        // without info returns null even with a wrong password.
        if (StringUtils.isBlank(account.getInfo())) {
            return null;
        }

        // 获取秘钥库文件路径
        String filePath = AddressUtils.getKsFilePath(account.getAddress());

        File file = new File(filePath);
        if (!file.exists()) {
            // 还原秘钥库文件
            IOUtils.generateFile(account.getKeyStore(), TdcbConfig.getInstance().getAccountKsPath(), filePath);
        }
        String privateKey = cipherService.getPrivateKeyStr(account.getCrypto(), filePath, ksPassword);

        if (StringUtils.isBlank(privateKey)) {
            // 无法获取私钥时，返回加密后的信息
            return account.getInfo();
        }

        // 解密用户信息
        return cipherService.decrypt(account.getCrypto(), account.getInfo(), privateKey);
    }

    /**
     * Lists every stored version of the account, each with its transaction hash added and its
     * keystore content removed, in the order the connection returns them.
     */
    @Override
    public List<JSONObject> queryHistory(String address) throws BusinessException {
        if (StringUtils.isBlank(address)) {
            throw new BusinessException("Illegal parameter(s).");
        }
        if (address.contains(" ")) {
            throw new BusinessException(ResultConstants.getFailedMsg("Space not allowed: ", address));
        }

        List<JSONObject> accounts = new ArrayList<>();

        // 获取账户历史
        Result<List<Trans>> alTxs = con.getTransHistoryByKey(KeyAndType.getAccountKey(address));

        // A null result means no history at all, not an error.
        if (alTxs == null) {
            return accounts;
        }

        if (!alTxs.isSuccess()) {
            throw new BusinessException(ResultConstants.getFailedMsg("Failed to query on chain.", alTxs.getMsg()));
        }

        if (CollectionUtils.isEmpty(alTxs.getEntity())) {
            return accounts;
        }

        alTxs.getEntity().forEach(tx -> {
            // Blank entries are skipped, so the list can be shorter than the chain history.
            if (StringUtils.isBlank(tx.getData())) {
                return;
            }
            JSONObject temp = JSONObject.parseObject(tx.getData());

            temp.put("hash", tx.getHash());

            temp.remove("keyStore");

            accounts.add(temp);
        });

        return accounts;
    }

    /**
     * Collects the contract name from every transaction under the account's contract type. Entries
     * with null data, or data that parses to null, are skipped, and duplicate names are kept.
     */
    @Override
    public List<String> queryContractNames(String address) throws BusinessException {
        if (StringUtils.isBlank(address)) {
            throw new BusinessException("Illegal parameter(s).");
        }
        if (address.contains(" ")) {
            throw new BusinessException(ResultConstants.getFailedMsg("Space not allowed: ", address));
        }

        List<String> contracts = new ArrayList<>();

        // Queried by type rather than by key, so this lists every transaction of that type for the
        // address rather than the versions of a single record.
        Result<List<Trans>> txs = con.getTransListByType(KeyAndType.getAccountContractType(address));

        if (txs == null) {
            return contracts;
        }

        if (!txs.isSuccess()) {
            throw new BusinessException(ResultConstants.getFailedMsg("Failed to query on chain.", txs.getMsg()));
        }

        if (txs.getEntity() == null || CollectionUtils.isEmpty(txs.getEntity())) {
            return contracts;
        }

        txs.getEntity().forEach(tx -> {
            if (tx.getData() != null) {

                AccountContract ac = JsonUtils.fromJson(tx.getData(), AccountContract.class);

                if (ac != null) {
                    contracts.add(ac.getContractName());
                }
            }
        });

        return contracts;
    }

    /**
     * This returns the newest account record for the address, or null when the address is blank,
     * nothing is found, or the record can't be read. An address containing a space, or a failed
     * chain query, throws.
     */
    private Account findLatest(String address) throws BusinessException {
        // Unlike the public methods, a blank address yields null instead of an exception.
        if (StringUtils.isBlank(address)) {
            return null;
        }
        if (address.contains(" ")) {
            throw new BusinessException(ResultConstants.getFailedMsg("Space not allowed: ", address));
        }

        try {

            // 获取账户
            Result<Trans> tx = con.getNewTransByKey(KeyAndType.getAccountKey(address));

            if (tx == null) {
                return null;
            }

            if (!tx.isSuccess()) {
                throw new BusinessException(ResultConstants.getFailedMsg("Failed to query on chain.", tx.getMsg()));
            }

            if (tx.getEntity() == null || StringUtils.isBlank(tx.getEntity().getData())) {
                return null;
            }

            return JsonUtils.fromJson(tx.getEntity().getData(), Account.class);

        } catch (BusinessException e) {
            // Failures raised above are rethrown unchanged so their message is not wrapped a
            // second time by the branch below.
            throw e;
        } catch (Exception e) {
            // Any other exception from the lookup or the parsing is turned into a chain-query
            // failure that carries its message.
            throw new BusinessException(ResultConstants.getFailedMsg("Failed to query on chain.", e.getMessage()));
        }
    }

    /**
     * Same pattern as queryContractNames, using the template type and each entry's template name.
     */
    @Override
    public List<String> queryTemplateNames(String address) throws BusinessException {
        if (StringUtils.isBlank(address)) {
            throw new BusinessException("Illegal parameter(s).");
        }
        if (address.contains(" ")) {
            throw new BusinessException(ResultConstants.getFailedMsg("Space not allowed: ", address));
        }
        List<String> templates = new ArrayList<>();

        Result<List<Trans>> txs = con.getTransListByType(KeyAndType.getAccountTemplateType(address));

        if (txs == null) {
            return templates;
        }

        if (!txs.isSuccess()) {
            throw new BusinessException(ResultConstants.getFailedMsg("Failed to query on chain.", txs.getMsg()));
        }

        if (txs.getEntity() == null || CollectionUtils.isEmpty(txs.getEntity())) {
            return templates;
        }

        txs.getEntity().forEach(tx -> {
            if (tx.getData() != null) {

                AccountTemplate at = JsonUtils.fromJson(tx.getData(), AccountTemplate.class);

                if (at != null) {
                    templates.add(at.getTemplateName());
                }
            }
        });

        return templates;
    }

    /**
     * Lists every ledger transaction of the address. Each entry gets its transaction hash and a
     * "csHash" built from its own referenceHash and the transaction height.
     */
    @Override
    public List<JSONObject> queryLedger(String address) throws BusinessException {
        if (StringUtils.isBlank(address)) {
            throw new BusinessException("Illegal parameter(s).");
        }
        if (address.contains(" ")) {
            throw new BusinessException(ResultConstants.getFailedMsg("Space not allowed: ", address));
        }
        Result<List<Trans>> txs = con.getTransListByType(KeyAndType.getAccountLedgerType(address));

        List<JSONObject> ledger = new ArrayList<>();

        if (txs == null) {
            return ledger;
        }

        if (!txs.isSuccess()) {
            throw new BusinessException(ResultConstants.getFailedMsg("Failed to query on chain.", txs.getMsg()));
        }

        if (txs.getEntity() == null || CollectionUtils.isEmpty(txs.getEntity())) {
            return ledger;
        }

        txs.getEntity().forEach(tx -> {

            if (StringUtils.isNotBlank(tx.getData())) {
                JSONObject temp = JSONObject.parseObject(tx.getData());
                temp.put("hash", tx.getHash());
                // csHash is plain string concatenation. For example, a referenceHash of "ab12" at
                // height 7 gives "ab127". construct later uses this value as a transaction hash to
                // fetch the contract state.
                temp.put("csHash", temp.get("referenceHash") + tx.getHeight().toString());
                ledger.add(temp);
            }
        });

        return ledger;
    }

    /**
     * Returns the full history of one ledger key made from the address and the contract name,
     * enriched exactly as queryLedger enriches its entries.
     */
    @Override
    public List<JSONObject> queryLedgerHistory(String address, String contractName) throws BusinessException {
        if (StringUtils.isBlank(address) || StringUtils.isBlank(contractName)) {
            throw new BusinessException("Illegal parameter(s).");
        }
        if (address.contains(" ")) {
            throw new BusinessException(ResultConstants.getFailedMsg("Space not allowed: ", address));
        }
        // The contract name is part of the ledger key, so it gets the same space check as the
        // address.
        if (contractName.contains(" ")) {
            throw new BusinessException(ResultConstants.getFailedMsg("Space not allowed: ", contractName));
        }
        List<JSONObject> history = new ArrayList<>();

        // 获取资产历史
        Result<List<Trans>> alTxs = con.getTransHistoryByKey(KeyAndType.getAccountLedgerKey(address, contractName));

        if (alTxs == null) {
            return history;
        }

        if (!alTxs.isSuccess()) {
            throw new BusinessException(ResultConstants.getFailedMsg("Failed to query on chain.", alTxs.getMsg()));
        }

        if (CollectionUtils.isEmpty(alTxs.getEntity())) {
            return history;
        }

        alTxs.getEntity().forEach(tx -> {

            if (StringUtils.isNotBlank(tx.getData())) {
                JSONObject temp = JSONObject.parseObject(tx.getData());
                temp.put("hash", tx.getHash());
                temp.put("csHash", temp.get("referenceHash") + tx.getHeight().toString());
                history.add(temp);
            }
        });

        return history;
    }

    /**
     * Validation and history lookup match queryLedgerHistory exactly. Only the way each entry is
     * built differs.
     */
    @Override
    public List<JSONObject> queryLedgerHistoryEx(String address, String contractName) throws BusinessException {
        if (StringUtils.isBlank(address) || StringUtils.isBlank(contractName)) {
            throw new BusinessException("Illegal parameter(s).");
        }
        if (address.contains(" ")) {
            throw new BusinessException(ResultConstants.getFailedMsg("Space not allowed: ", address));
        }
        if (contractName.contains(" ")) {
            throw new BusinessException(ResultConstants.getFailedMsg("Space not allowed: ", contractName));
        }
        List<JSONObject> history = new ArrayList<>();

        // 获取资产历史
        Result<List<Trans>> alTxs = con.getTransHistoryByKey(KeyAndType.getAccountLedgerKey(address, contractName));

        if (alTxs == null) {
            return history;
        }

        if (!alTxs.isSuccess()) {
            throw new BusinessException(ResultConstants.getFailedMsg("Failed to query on chain.", alTxs.getMsg()));
        }

        if (CollectionUtils.isEmpty(alTxs.getEntity())) {
            return history;
        }

        alTxs.getEntity().forEach(tx -> {


            // Unlike queryLedgerHistory, each entry is enriched by a further chain lookup, so this
            // costs one extra query per history entry. Entries with blank data are skipped.
            if (StringUtils.isBlank(tx.getData())) {
                return;
            }
            history.add(construct(tx));

        });

        return history;
    }

    /**
     * Builds one enriched history entry. If the contract-state lookup misses for any reason, the
     * entry is returned with only "hash" and "csHash" added. Otherwise it also gets the operator,
     * the operation and the decoded argument map.
     */
    private JSONObject construct(Trans latest) {
        JSONObject temp = JSONObject.parseObject(latest.getData());

        temp.put("hash", latest.getHash());

        // getString is used here, whereas queryLedger concatenates the raw get value. Both produce
        // a string such as "ab127".
        String csHash = temp.getString("referenceHash") + latest.getHeight().toString();
        temp.put("csHash", csHash);

        // This is the one extra chain query made for each history entry.
        Result<Trans> refCs = con.getTransByHash(csHash);
        if (refCs == null || !refCs.isSuccess() || refCs.getEntity() == null || StringUtils.isBlank(refCs.getEntity().getData())) {
            return temp;
        }

        ContractState cs = JsonUtils.fromJson(refCs.getEntity().getData(), ContractState.class);
        temp.put("operator", cs.getOperator());
        temp.put("operation", cs.getOperation());
        // Decoding changes the state's map in place before it is put into the entry, so the output
        // holds decoded values. Only these four keys are decoded, and any other key passes through
        // as stored.
        parseOpr(cs.getOprMap(), "CREATE_ARGS");
        parseOpr(cs.getOprMap(), "UPDATE_ARGS");
        parseOpr(cs.getOprMap(), "UPDATE_SYNC_ARGS");
        parseOpr(cs.getOprMap(), "RUN_ARGS");
        temp.put("oprMap", cs.getOprMap());
        return temp;
    }

    /**
     * Mutates the given map. A present value must be a String for the cast, and an absent key
     * leaves the map unchanged.
     */
    private void parseOpr(Map<String, Object> oprMap, String key) {
        if (oprMap.containsKey(key)) {
            // The Base64 text is replaced by whatever Base64Util.decoder returns for it.
            oprMap.put(key, Base64Util.decoder((String) oprMap.get(key)));
        }
    }

    /**
     * Counts the address's ledger, template and contract transactions by type. The address is
     * trimmed here instead of being checked for spaces, so surrounding spaces are removed and
     * inner spaces pass through.
     */
    @Override
    public JSONObject getAccountStatistic(String address) throws BusinessException {
        if (StringUtils.isBlank(address)) {
            throw new BusinessException("Illegal parameter(s).");
        }
        address = address.trim();

        JSONObject result = new JSONObject();

        // 账户中资产数量
        Result<Integer> als = con.getTransCountByType(KeyAndType.getAccountLedgerType(address));
        // Each count is added only when its query succeeds. A missing "asset", "template" or
        // "contract" key therefore means a failed query, not zero.
        if (als.isSuccess()) {
            result.put("asset", als.getEntity());
        }

        // 账户中模板数量
        Result<Integer> ats = con.getTransCountByType(KeyAndType.getAccountTemplateType(address));
        if (ats.isSuccess()) {
            result.put("template", ats.getEntity());
        }

        // 账户中合约数量
        Result<Integer> acs = con.getTransCountByType(KeyAndType.getAccountContractType(address));
        if (acs.isSuccess()) {
            result.put("contract", acs.getEntity());
        }

        // When all three queries fail, the result is an empty JSON object rather than an
        // exception.
        return result;
    }
}
