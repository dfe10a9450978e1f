/*
 * Client-side entry point for contract operations. The write operations (create, run, freeze,
 * unfreeze, update, migrate) check their arguments, fill the command map of a fresh RPCMessage
 * from the shared CeConnection, set a target type, and return the map built from the transactions
 * stored on chain. Lookups by hash or name go straight to a ContractService. Attribute queries go
 * over the same connection through queryAndReturn. Every RPC method rejects blank required strings
 * and the names it checks for spaces before any message is built, so a rejected call never reaches
 * the nodes.
 */
package cn.bravenex.api;

import cn.bravenex.api.rpc.CeConnection;
import cn.bravenex.api.rpc.CeConnectionUtils;
import cn.bravenex.api.service.ContractService;
import cn.bravenex.api.service.impl.ContractServiceImpl;
import cn.bravenex.cb.constant.ResultConstants;
import cn.bravenex.cb.domain.ContractState;
import cn.bravenex.cb.exception.BusinessException;
import cn.bravenex.cb.util.JsonUtils;
import cn.bravenex.cb.util.StringUtils;
import cn.bravenex.jbcc.rpc.RPCMessage;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

public class ContractApi {

    /**
     * Service used for the lookups by hash or name, and by queryContractLatestAttr to resolve a
     * contract name to its latest hash.
     */
    private ContractService contractService;

    /**
     * Process-wide connection from CeConnectionUtils; building the first ContractApi may block
     * while the CE nodes are being connected.
     */
    private CeConnection con;

    /**
     * These strings become keys of the command map sent to the nodes, so renaming them changes
     * what is sent.
     */
    private static final String CONTRACT_NAME = "contractName";

    private static final String KS_PASSWORD = "ksPassword";

    private static final String ADDRESS = "address";

    /**
     * Each instance gets its own ContractServiceImpl but shares the single CeConnection, so many
     * ContractApi objects still open only one connection.
     */
    public ContractApi() {
        contractService = new ContractServiceImpl();
        con = CeConnectionUtils.getConnection();
    }

    /**
     * Unlike run, this requires args to be non-null and non-empty. On success, each key of the
     * returned map is the prefix of a stored transaction's type before the first underscore, and
     * its value is that transaction's hash.
     */
    public Map<String, String> create(String address, String ksPassword, String contractName,
                                      String templateName, String[] args)
        throws BusinessException {
        if (StringUtils.isBlank(address) || StringUtils.isBlank(ksPassword)
            || StringUtils.isBlank(contractName) || StringUtils.isBlank(templateName)
            || args == null || args.length == 0) {
            throw new BusinessException("Illegal parameter(s).");
        } else if (contractName.contains(" ")) {
            throw new BusinessException(ResultConstants.getFailedMsg("Space not allowed: ",
                contractName));
        }
        // getMessage supplies the sender, a fresh message id and a command map that already holds
        // a timestamp; the entries below are added to that map.
        RPCMessage msg = con.getMessage();
        Map<String, String> command = msg.getCommand();
        command.put(ADDRESS, address);
        command.put(KS_PASSWORD, ksPassword);
        command.put(CONTRACT_NAME, contractName);
        command.put("templateName", templateName);
        // The whole argument array travels as one JSON string under a single key, not as separate
        // entries.
        command.put("args", JsonUtils.toJson(args));
        msg.setTargetType(RPCMessage.TargetType.CREATE_CONTRACT);
        // Blocks until replies arrive or the configured timeout passes. A BusinessException with
        // this text is thrown when too many nodes fail or storing the agreed batch fails; a lack
        // of consensus throws without it.
        return con.sendAndReturn(msg, "Failed to create contract.");
    }

    /**
     * args is not checked here, unlike in create, so a null or empty array goes on to the JSON
     * step.
     */
    public Map<String, String> run(String address, String ksPassword, String contractName,
                                   String methodName, String[] args)
        throws BusinessException {
        if (StringUtils.isBlank(address) || StringUtils.isBlank(ksPassword)
            || StringUtils.isBlank(contractName) || StringUtils
                .isBlank(methodName)) {
            throw new BusinessException("Illegal parameter(s).");
        } else if (contractName.contains(" ")) {
            throw new BusinessException(ResultConstants.getFailedMsg("Space not allowed: ",
                contractName));
        } else if (methodName.contains(" ")) {
            throw new BusinessException(ResultConstants.getFailedMsg("Space not allowed: ",
                methodName));
        }
        RPCMessage msg = con.getMessage();
        Map<String, String> command = msg.getCommand();
        command.put(ADDRESS, address);
        command.put(KS_PASSWORD, ksPassword);
        command.put(CONTRACT_NAME, contractName);
        command.put("methodName", methodName);
        command.put("args", JsonUtils.toJson(args));
        msg.setTargetType(RPCMessage.TargetType.RUN_CONTRACT);
        return con.sendAndReturn(msg, "Failed to run contract.");
    }

    /**
     * Sends only the address, password and contract name; freeze and unfreeze differ only in
     * target type and failure text.
     */
    public Map<String, String> freeze(String address, String ksPassword, String contractName)
        throws BusinessException {
        if (StringUtils.isBlank(address) || StringUtils.isBlank(ksPassword)
            || StringUtils.isBlank(contractName)) {
            throw new BusinessException("Illegal parameter(s).");
        } else if (contractName.contains(" ")) {
            throw new BusinessException(ResultConstants.getFailedMsg("Space not allowed: ",
                contractName));
        }
        RPCMessage msg = con.getMessage();
        Map<String, String> command = msg.getCommand();
        command.put(ADDRESS, address);
        command.put(KS_PASSWORD, ksPassword);
        command.put(CONTRACT_NAME, contractName);
        msg.setTargetType(RPCMessage.TargetType.FREEZE_CONTRACT);
        return con.sendAndReturn(msg, "Failed to freeze contract.");
    }

    public Map<String, String> unfreeze(String address, String ksPassword, String contractName)
        throws BusinessException {
        if (StringUtils.isBlank(address) || StringUtils.isBlank(ksPassword)
            || StringUtils.isBlank(contractName)) {
            throw new BusinessException("Illegal parameter(s).");
        } else if (contractName.contains(" ")) {
            throw new BusinessException(ResultConstants.getFailedMsg("Space not allowed: ",
                contractName));
        }
        RPCMessage msg = con.getMessage();
        Map<String, String> command = msg.getCommand();
        command.put(ADDRESS, address);
        command.put(KS_PASSWORD, ksPassword);
        command.put(CONTRACT_NAME, contractName);
        msg.setTargetType(RPCMessage.TargetType.UNFREEZE_CONTRACT);
        return con.sendAndReturn(msg, "Failed to unfreeze contract.");
    }

    /**
     * newArgs must be non-empty, but syncAttrs is not checked; each array is serialized to its own
     * JSON string under its own key.
     */
    public Map<String, String> update(String address, String ksPassword, String contractName,
                                      String[] syncAttrs, String[] newArgs)
        throws BusinessException {
        if (StringUtils.isBlank(address) || StringUtils.isBlank(ksPassword)
            || StringUtils.isBlank(contractName)
            || newArgs == null || newArgs.length == 0) {
            throw new BusinessException("Illegal parameter(s).");
        } else if (contractName.contains(" ")) {
            throw new BusinessException(ResultConstants.getFailedMsg("Space not allowed: ",
                contractName));
        }
        RPCMessage msg = con.getMessage();
        Map<String, String> command = msg.getCommand();
        command.put(ADDRESS, address);
        command.put(KS_PASSWORD, ksPassword);
        command.put(CONTRACT_NAME, contractName);
        command.put("syncAttrs", JsonUtils.toJson(syncAttrs));
        command.put("newArgs", JsonUtils.toJson(newArgs));
        msg.setTargetType(RPCMessage.TargetType.UPDATE_CONTRACT);
        return con.sendAndReturn(msg, "Failed to update contract.");
    }

    /**
     * newTemplateName must not be blank but is not checked for spaces, unlike the contract name.
     */
    public Map<String, String> migrateToNewTemplate(String address, String ksPassword,
                                                    String contractName,
                                                    String newTemplateName)
        throws BusinessException {
        if (StringUtils.isBlank(address) || StringUtils.isBlank(ksPassword)
            || StringUtils.isBlank(contractName)
            || StringUtils.isBlank(newTemplateName)) {
            throw new BusinessException("Illegal parameter(s).");
        } else if (contractName.contains(" ")) {
            throw new BusinessException(ResultConstants.getFailedMsg("Space not allowed: ",
                contractName));
        }
        RPCMessage msg = con.getMessage();
        Map<String, String> command = msg.getCommand();
        command.put(ADDRESS, address);
        command.put(KS_PASSWORD, ksPassword);
        command.put(CONTRACT_NAME, contractName);
        command.put("newTemplateName", newTemplateName);
        msg.setTargetType(RPCMessage.TargetType.MIGRATE_CONTRACT);
        return con.sendAndReturn(msg, "Failed to migration contract");
    }

    /**
     * These lookups add no argument checks of their own and return whatever the service returns.
     */
    public JSONObject findByHash(String hash) throws BusinessException {
        return contractService.findByHash(hash);
    }

    public ContractState findStateByHash(String hash) throws BusinessException {
        return contractService.findStateByHash(hash);
    }

    public JSONObject findExByHash(String hash) throws BusinessException {
        return contractService.findExByHash(hash);
    }

    public JSONObject findByName(String contractName)
        throws BusinessException {
        return contractService.findByName(contractName);
    }

    public List<JSONObject> queryContractHistory(String contractName)
        throws BusinessException {
        return contractService.queryContractHistory(contractName);
    }

    public List<JSONObject> queryContractStateHistory(String contractName)
        throws BusinessException {
        return contractService.queryContractStateHistory(contractName);
    }

    /**
     * Reads one attribute of the contract state named by a transaction hash. csHash is checked
     * only for blankness, not for spaces, and the result is the value returned identically by at
     * least minSucces nodes.
     */
    public String queryContractAttr(String csHash, String attributeName)
        throws BusinessException {
        if (StringUtils.isBlank(csHash) || StringUtils.isBlank(attributeName)) {
            throw new BusinessException("Illegal parameter(s).");
        } else if (attributeName.contains(" ")) {
            throw new BusinessException(ResultConstants.getFailedMsg("Space not allowed: ",
                attributeName));
        }
        RPCMessage msg = con.getMessage();
        Map<String, String> command = msg.getCommand();
        command.put("contractTxHash", csHash);
        command.put("attributeName", attributeName);
        msg.setTargetType(RPCMessage.TargetType.QUERY_ATTR);
        return con.queryAndReturn(msg);
    }

    /**
     * Resolves the contract name to its latest hash through the service, then sends the same
     * QUERY_ATTR request as queryContractAttr.
     */
    public String queryContractLatestAttr(String contractName, String attributeName)
        throws BusinessException {
        if (StringUtils.isBlank(contractName) || StringUtils.isBlank(attributeName)) {
            throw new BusinessException("Illegal parameter(s).");
        } else if (contractName.contains(" ")) {
            throw new BusinessException(ResultConstants.getFailedMsg("Space not allowed: ",
                contractName));
        } else if (attributeName.contains(" ")) {
            throw new BusinessException(ResultConstants.getFailedMsg("Space not allowed: ",
                attributeName));
        }
        String hash = contractService.queryLatestCsHash(contractName);
        // A blank hash from the service is taken to mean the contract is unknown, and no query is
        // sent.
        if (StringUtils.isBlank(hash)) {
            throw new BusinessException("The contract does not exist.");
        }
        RPCMessage msg = con.getMessage();
        Map<String, String> command = msg.getCommand();
        command.put("contractTxHash", hash);
        command.put("attributeName", attributeName);
        msg.setTargetType(RPCMessage.TargetType.QUERY_ATTR);
        return con.queryAndReturn(msg);
    }

}
