/*
 * Runs ContractApi against the CE node stub that Fixture starts once per JVM. Tests share its
 * account, but each uses a contract name of its own, so they do not touch each other's contracts.
 * Write calls return a map from record kind to the new record's hash: create gives C, CS, AC and
 * AL, and run gives CS and AL.
 */
package cn.bravenex.api;

import cn.bravenex.api.config.SystemConfig;
import cn.bravenex.api.rpc.CeConnection;
import cn.bravenex.cb.domain.ContractState;

import com.alibaba.fastjson.JSONObject;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static cn.bravenex.api.Fixture.PASSWORD;
import static cn.bravenex.api.Fixture.address;
import static cn.bravenex.api.Fixture.assertFails;
import static cn.bravenex.api.Fixture.contract;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

class ContractApiTest {

    /**
     * Shared by all tests; built after Fixture.start has started the stub and made the account.
     */
    private static ContractApi api;

    @BeforeAll
    static void start() throws Exception {
        Fixture.start();
        api = new ContractApi();
    }

    /**
     * Create writes the contract (C), its first state (CS) and the owner's AC and AL records;
     * findByName then shows version 1, that CS and the creating address as owner.
     */
    @Test
    void createStoresContractStateAndOwnerRecords() throws Exception {
        Map<String, String> keys = contract("create1");
        assertEquals(List.of("AC", "AL", "C", "CS"), keys.keySet().stream().sorted()
            .collect(Collectors.toList()));
        JSONObject found = api.findByName("create1");
        assertEquals(keys.get("C"), found.getString("hash"));
        assertEquals(keys.get("CS"), found.getString("csHash"));
        assertEquals(1, found.getIntValue("version"));
        assertEquals(address, found.getString("owner"));
    }

    /**
     * The extra node goes in through a JVM system property, which SystemConfig reads ahead of
     * system.properties, and CeConnection must still come up within 30 seconds. The finally block
     * restores the list because system properties are JVM-wide, so later tests would otherwise
     * connect to the down node too.
     */
    @Test
    void connectsWhileOneConfiguredNodeIsDown() {
        String configured = String.join(",", SystemConfig.getInstance().getCeIpTables());
        System.setProperty("ce.iptables", configured + ",127.0.0.5");
        try {
            assertTimeoutPreemptively(Duration.ofSeconds(30), CeConnection::new);
        } finally {
            System.setProperty("ce.iptables", configured);
        }
    }

    /**
     * Run writes only a new state and a ledger entry. The state keeps the method name as its
     * operation, the new count and the args as a JSON array under RUN_ARGS.
     */
    @Test
    void runWritesNewState() throws Exception {
        contract("run1");
        Map<String, String> keys = api.run(address, PASSWORD, "run1", "add",
            new String[]{"count=2"});
        assertEquals(List.of("AL", "CS"), keys.keySet().stream().sorted()
            .collect(Collectors.toList()));
        ContractState state = api.findStateByHash(keys.get("CS"));
        assertEquals("add", state.getOperation());
        assertEquals("2", state.getAttributes().get("count"));
        assertEquals("[\"count=2\"]", state.getOprMap().get("RUN_ARGS"));
    }

    /**
     * The refusal carries the node's reason in brackets after the API prefix; after unfreeze the
     * same method runs and count goes from 1 to 3.
     */
    @Test
    void frozenContractRefusesRunUntilUnfrozen() throws Exception {
        contract("freeze1");
        api.freeze(address, PASSWORD, "freeze1");
        assertFails("Failed to run contract.[The contract is frozen.]",
            () -> api.run(address, PASSWORD, "freeze1", "add", new String[]{"count=2"}));
        api.unfreeze(address, PASSWORD, "freeze1");
        api.run(address, PASSWORD, "freeze1", "add", new String[]{"count=3"});
        assertEquals("3", api.queryContractLatestAttr("freeze1", "count"));
    }

    /**
     * Keeping owner while updating with count=5 raises the version to 2 and stores only the new
     * args, yet owner still reads alice from the earlier state.
     */
    @Test
    void updateKeepsSyncedAttributesAndBumpsVersion() throws Exception {
        contract("update1");
        api.update(address, PASSWORD, "update1", new String[]{"owner"}, new String[]{"count=5"});
        JSONObject found = api.findByName("update1");
        assertEquals(2, found.getIntValue("version"));
        assertEquals("[\"count=5\"]", found.getString("args"));
        assertEquals("alice", api.queryContractLatestAttr("update1", "owner"));
        assertEquals("5", api.queryContractLatestAttr("update1", "count"));
    }

    /**
     * Migration writes a new C and CS, and looking up that C shows template t2 and the new state.
     */
    @Test
    void migrateMovesContractToNewTemplate() throws Exception {
        contract("migrate1");
        Map<String, String> keys = api.migrateToNewTemplate(address, PASSWORD, "migrate1", "t2");
        JSONObject found = api.findByHash(keys.get("C"));
        assertEquals("t2", found.getString("templateName"));
        assertEquals(keys.get("CS"), found.getString("csHash"));
    }

    /**
     * The plain record holds the creation args as a JSON array, and the Ex form adds the current
     * attributes. The state record has no compiled code but keeps CREATE_ARGS.
     */
    @Test
    void lookupsByHashAndNameAgree() throws Exception {
        Map<String, String> keys = contract("find1");
        JSONObject byHash = api.findByHash(keys.get("C"));
        assertEquals("find1", byHash.getString("name"));
        assertEquals("[\"count=1\",\"owner=alice\"]", byHash.getString("args"));
        assertEquals(keys.get("CS"), byHash.getString("csHash"));
        JSONObject ex = api.findExByHash(keys.get("C"));
        assertEquals(keys.get("C"), ex.getString("hash"));
        assertEquals("alice", ex.getJSONObject("attributes").getString("owner"));
        assertEquals(1, ex.getIntValue("version"));
        ContractState state = api.findStateByHash(keys.get("CS"));
        assertNull(state.getCompiled());
        assertEquals("[\"count=1\",\"owner=alice\"]", state.getOprMap().get("CREATE_ARGS"));
        assertEquals(keys.get("C"), api.findByName("find1").getString("hash"));
    }

    /**
     * Only create and update add versions, listed 2 then 1, and the old version's hash still
     * resolves. States run newest first as UPDATE, add, CREATE, and the update with a null keep
     * list drops owner.
     */
    @Test
    void historiesListEachVersionAndStateNewestFirst() throws Exception {
        contract("history1");
        api.run(address, PASSWORD, "history1", "add", new String[]{"count=2"});
        api.update(address, PASSWORD, "history1", null, new String[]{"count=3"});
        List<JSONObject> versions = api.queryContractHistory("history1");
        assertEquals(List.of(2, 1), versions.stream().map(v -> v.getIntValue("version"))
            .collect(Collectors.toList()));
        assertEquals(versions.get(1).getString("csHash"),
            api.findByHash(versions.get(1).getString("hash")).getString("csHash"));
        List<JSONObject> states = api.queryContractStateHistory("history1");
        assertEquals(List.of("UPDATE", "add", "CREATE"), states.stream()
            .map(s -> s.getString("operation")).collect(Collectors.toList()));
        assertFalse(states.get(0).containsKey("compiled"));
        assertFalse(states.get(0).getJSONObject("attributes").containsKey("owner"));
    }

    /**
     * queryContractAttr reads at a given state hash, so the first CS still gives 1 after the run
     * while the latest gives 2.
     */
    @Test
    void attributesAtAStateAndLatest() throws Exception {
        String firstCs = contract("attr1").get("CS");
        api.run(address, PASSWORD, "attr1", "add", new String[]{"count=2"});
        assertEquals("1", api.queryContractAttr(firstCs, "count"));
        assertEquals("2", api.queryContractLatestAttr("attr1", "count"));
    }

    /**
     * Blank values are illegal, and values with an inner space fail with a message naming the
     * value. A lone space counts as blank, so name " " gives Illegal parameter(s). An update with
     * neither a keep list nor args is illegal too.
     */
    @Test
    void inputChecksFailBeforeAnyRequest() {
        String[] args = {"count=1"};
        assertFails("Illegal parameter(s).", () -> api.create(address, PASSWORD, " ", "t1", args));
        assertFails("Illegal parameter(s).",
            () -> api.create(address, PASSWORD, "c", "t1", new String[0]));
        assertFails("Illegal parameter(s).", () -> api.update(address, PASSWORD, "c", null, null));
        assertFails("Space not allowed: a b", () -> api.create(address, PASSWORD, "a b", "t1", args));
        assertFails("Space not allowed: a b", () -> api.run(address, PASSWORD, "c", "a b", args));
        assertFails("Space not allowed: a b", () -> api.freeze(address, PASSWORD, "a b"));
        assertFails("Space not allowed: a b", () -> api.queryContractAttr("h", "a b"));
        assertFails("Space not allowed: a b", () -> api.queryContractLatestAttr("a b", "count"));
        assertFails("Illegal parameter(s).", () -> api.findByName(""));
        assertFails("Space not allowed: a b", () -> api.findByName("a b"));
    }

    /**
     * A wrong keystore password is refused by every node, giving the API prefix plus their reason.
     * Nothing is stored, so the name is unknown afterwards.
     */
    @Test
    void writeRefusedByEveryNodeFailsWithTheirMessage() {
        assertFails("Failed to create contract.[The keystore password is wrong.]",
            () -> api.create(address, "wrong", "refused1", "t1", new String[]{"count=1"}));
        assertFails("The contract does not exist.", () -> api.findByName("refused1"));
    }

    /**
     * An attribute with no agreed value fails with the bare bracketed reason [Null.], while an
     * unknown contract name fails with the contract message.
     */
    @Test
    void attributeQueriesFailWithoutAgreedValue() throws Exception {
        String cs = contract("attr2").get("CS");
        assertFails("[Null.]", () -> api.queryContractAttr(cs, "missing"));
        assertFails("The contract does not exist.",
            () -> api.queryContractLatestAttr("nosuch", "count"));
    }

    /**
     * Lookups check the record kind, so CS and AL hashes are not contracts and a C hash is not a
     * state. An unknown hash gets the same message as a wrong kind.
     */
    @Test
    void lookupsOfOtherRecordsFail() throws Exception {
        Map<String, String> keys = contract("other1");
        assertFails("Not a contract record.", () -> api.findByHash(keys.get("CS")));
        assertFails("Not a contract record.", () -> api.findExByHash(keys.get("AL")));
        assertFails("Not a contract state record.", () -> api.findStateByHash(keys.get("C")));
        assertFails("Not a contract record.", () -> api.findByHash("nosuch"));
        assertFails("The contract does not exist.", () -> api.queryContractHistory("nosuch"));
        assertFails("The contract does not exist.",
            () -> api.queryContractStateHistory("nosuch"));
    }

}
