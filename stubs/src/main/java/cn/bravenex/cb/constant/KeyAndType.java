package cn.bravenex.cb.constant;

/**
 * Stand-in for the maker's library (not available here): chain record keys and types. Record
 * types are A (account), C (contract), CS (contract state), T (template), and per account
 * AC_addr, AT_addr and AL_addr (its contracts, templates and ledger).
 */
public class KeyAndType {

    private KeyAndType() {
    }

    public static String getAccountKey(String address) {
        return "A_" + address;
    }

    public static String getContractKey(String contractName) {
        return "C_" + contractName;
    }

    public static String getContractStateKey(String contractName) {
        return "CS_" + contractName;
    }

    public static String getTemplateKey(String templateName) {
        return "T_" + templateName;
    }

    public static String getAccountLedgerKey(String address, String contractName) {
        return getAccountLedgerType(address) + "_" + contractName;
    }

    public static String getAccountContractType(String address) {
        return "AC_" + address;
    }

    public static String getAccountTemplateType(String address) {
        return "AT_" + address;
    }

    public static String getAccountLedgerType(String address) {
        return "AL_" + address;
    }

}
