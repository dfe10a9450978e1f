package cn.bravenex.cb.util;

import cn.bravenex.Trans;
import cn.bravenex.cb.constant.KeyAndType;
import cn.bravenex.cb.domain.Account;

/**
 * Stand-in for the maker's library (not available here).
 */
public class TransUtils {

    private TransUtils() {
    }

    /**
     * An account record, to be stored under the connection account.
     */
    public static Trans createTrans(Account account, String connectionAccount, Long timestamp) {
        Trans tx = new Trans(KeyAndType.getAccountKey(account.getAddress()), "A",
            JsonUtils.toJson(account), timestamp);
        tx.setAccount(connectionAccount);
        return tx;
    }

}
