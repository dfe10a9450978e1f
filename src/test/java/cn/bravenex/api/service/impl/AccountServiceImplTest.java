/*
 * Tests AccountServiceImpl against the stub started by Fixture. Most tests make a fresh account
 * with the shared password, so its counts and histories start empty, while the contract and ledger
 * tests reuse Fixture's account and pick out entries by contract name. Reads check both the stored
 * JSON records and what they leave out, such as keyStore.
 */
package cn.bravenex.api.service.impl;

import cn.bravenex.Trans;
import cn.bravenex.api.ContractApi;
import cn.bravenex.api.Fixture;
import cn.bravenex.api.config.SystemConfig;
import cn.bravenex.cb.constant.KeyAndType;
import cn.bravenex.cb.service.impl.CipherServiceImpl;
import cn.bravenex.cb.util.AddressUtils;
import cn.bravenex.cb.util.ConnectionUtils;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.CeNodeStub;

import static cn.bravenex.api.Fixture.PASSWORD;
import static cn.bravenex.api.Fixture.assertFails;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class AccountServiceImplTest {

    private static AccountServiceImpl accounts;

    @BeforeAll
    static void start() throws Exception {
        Fixture.start();
        accounts = new AccountServiceImpl();
    }

    /**
     * Creates an RSA account with info hello and returns only its address.
     */
    private static String newAccount() throws Exception {
        return accounts.create(PASSWORD, "rsa", "hello").get("ADDR");
    }

    /**
     * createSuper takes its address from the super.address setting and records SUPER authority. It
     * can succeed only once per stub run, since the second call finds the account already there.
     */
    @Test
    void createSuperOnceFromConfiguredKeystore() throws Exception {
        Map<String, String> created = accounts.createSuper();
        String superAddress = SystemConfig.getInstance().getSuperAddress();
        assertEquals(superAddress, created.get("ADDR"));
        assertEquals("SUPER", accounts.findLatestWithoutKs(superAddress).getString("auth"));
        assertEquals(created.get("A"), accounts.findLatestWithoutKs(superAddress).getString("hash"));
        assertFails("The account already exists.", () -> accounts.createSuper());
    }

    /**
     * The requested crypto rsa is stored as RSA, and info is not kept as the plain text given.
     */
    @Test
    void createStoresAccountWithEncryptedInfo() throws Exception {
        Map<String, String> created = accounts.create(PASSWORD, "rsa", "hello");
        JSONObject account = accounts.findLatestWithoutKs(created.get("ADDR"));
        assertEquals(created.get("A"), account.getString("hash"));
        assertEquals("RSA", account.getString("crypto"));
        assertNotEquals("hello", account.getString("info"));
    }

    /**
     * A new account has one history entry, the same record as latest, and neither form carries
     * keyStore.
     */
    @Test
    void latestAndHistoryLeaveKeystoreOut() throws Exception {
        String address = newAccount();
        JSONObject latest = accounts.findLatestWithoutKs(address);
        assertFalse(latest.containsKey("keyStore"));
        List<JSONObject> history = accounts.queryHistory(address);
        assertEquals(1, history.size());
        assertEquals(latest.getString("hash"), history.get(0).getString("hash"));
        assertFalse(history.get(0).containsKey("keyStore"));
    }

    /**
     * A wrong password does not throw: findInfo then returns the stored, still encrypted info.
     */
    @Test
    void findInfoDecryptsOnlyWithThePassword() throws Exception {
        String address = newAccount();
        assertEquals("hello", accounts.findInfo(address, PASSWORD));
        assertEquals(accounts.findLatestWithoutKs(address).getString("info"),
            accounts.findInfo(address, "wrong"));
    }

    /**
     * Round trip: the info is encrypted for the account's key and decrypts with the private key
     * read from its keystore file. A wrong password fails with Failed to get public key.
     */
    @Test
    void encryptInfoForTheAccountsKey() throws Exception {
        String address = newAccount();
        String encrypted = accounts.encryptInfo(address, PASSWORD, "secret");
        CipherServiceImpl cipher = new CipherServiceImpl();
        String privateKey = cipher.getPrivateKeyStr("RSA", AddressUtils.getKsFilePath(address),
            PASSWORD);
        assertEquals("secret", cipher.decrypt("RSA", encrypted, privateKey));
        assertFails("Failed to get public key.", () -> accounts.encryptInfo(address, "wrong", "x"));
    }

    /**
     * The test uses contains rather than equals because other tests add contracts to the same
     * account.
     */
    @Test
    void contractAndTemplateNamesOfAnAccount() throws Exception {
        Fixture.contract("names1");
        assertTrue(accounts.queryContractNames(Fixture.address).contains("names1"));
        assertTrue(accounts.queryTemplateNames(Fixture.address).containsAll(List.of("t1", "t2")));
    }

    /**
     * A ledger record with empty data and timestamp 0 is written straight to the connection.
     * History still lists two entries, the create and the run, newest first, with the run's args
     * and operator.
     */
    @Test
    void ledgerListsEachOperation() throws Exception {
        Fixture.contract("ledger1");
        new ContractApi().run(Fixture.address, PASSWORD, "ledger1", "add",
            new String[]{"count=2"});
        ConnectionUtils.getConnection().addTrans(new Trans(KeyAndType.getAccountLedgerKey(
            Fixture.address, "ledger1"), KeyAndType.getAccountLedgerType(Fixture.address), "", 0L));
        assertTrue(accounts.queryLedger(Fixture.address).stream()
            .anyMatch(l -> "ledger1".equals(l.getString("contractName"))));
        List<JSONObject> history = accounts.queryLedgerHistory(Fixture.address, "ledger1");
        assertEquals(2, history.size());
        assertNotNull(new ContractApi().findStateByHash(history.get(0).getString("csHash")));
        List<JSONObject> ex = accounts.queryLedgerHistoryEx(Fixture.address, "ledger1");
        assertEquals(List.of("add", "CREATE"), ex.stream().map(l -> l.getString("operation"))
            .collect(Collectors.toList()));
        assertEquals("[\"count=2\"]", ex.get(0).getJSONObject("oprMap").getString("RUN_ARGS"));
        assertEquals(Fixture.address, ex.get(0).getString("operator"));
    }

    /**
     * For a fresh account with three templates and one contract created and then run, asset counts
     * 2, template 3 and contract 1; the space-padded address still matches.
     */
    @Test
    void statisticCountsAssetsTemplatesAndContracts() throws Exception {
        String address = newAccount();
        for (String template : List.of("stat1", "stat2", "stat3")) {
            CeNodeStub.deployTemplate(address, template, "", "source");
        }
        ContractApi api = new ContractApi();
        api.create(address, PASSWORD, "stat1", "stat1", new String[]{"count=1"});
        api.run(address, PASSWORD, "stat1", "add", new String[]{"count=2"});
        JSONObject statistic = accounts.getAccountStatistic(" " + address + " ");
        assertEquals(2, statistic.getIntValue("asset"));
        assertEquals(3, statistic.getIntValue("template"));
        assertEquals(1, statistic.getIntValue("contract"));
    }

    /**
     * A blank password and a blank contract name are illegal, sm2 fails when getting a keystore,
     * and an unknown address fails as a missing account in each lookup.
     */
    @Test
    void inputChecksAndMissingAccounts() {
        assertFails("Illegal parameter(s).", () -> accounts.create("", "rsa", "x"));
        assertFails("Failed to get keystore.", () -> accounts.create(PASSWORD, "sm2", "x"));
        assertFails("Space not allowed: a b", () -> accounts.findInfo("a b", PASSWORD));
        assertFails("Illegal parameter(s).", () -> accounts.queryLedgerHistory("a", " "));
        assertFails("The account does not exist.", () -> accounts.findLatestWithoutKs("nosuch"));
        assertFails("The account does not exist.", () -> accounts.findInfo("nosuch", PASSWORD));
        assertFails("The account does not exist.", () -> accounts.encryptInfo("nosuch", "p", "x"));
    }

}
