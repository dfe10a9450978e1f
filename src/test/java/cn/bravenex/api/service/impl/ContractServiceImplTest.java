/*
 * Checks ContractServiceImpl.queryByOwner on the shared Fixture account, matching entries by name
 * and comparing hashes.
 */
package cn.bravenex.api.service.impl;

import cn.bravenex.api.Fixture;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ContractServiceImplTest {

    @BeforeAll
    static void start() throws Exception {
        Fixture.start();
    }

    /**
     * The owner holds contracts from other tests too, so the result is filtered by name first. An
     * owner with no contracts gives an empty list rather than an error.
     */
    @Test
    void queryByOwnerListsTheOwnersContracts() throws Exception {
        String hash = Fixture.contract("owner1").get("C");
        JSONObject found = new ContractServiceImpl().queryByOwner(Fixture.address).stream()
            .filter(c -> "owner1".equals(c.getString("name"))).findFirst().orElseThrow();
        assertEquals(hash, found.getString("hash"));
        assertTrue(new ContractServiceImpl().queryByOwner("nobody").isEmpty());
    }

}
