/*
 * Shared setup for the test classes here: each calls start from @BeforeAll, then reads the static
 * PASSWORD, address and t1Hash, and uses contract and assertFails for uniform creation and failure
 * checks.
 */
package cn.bravenex.api;

import cn.bravenex.api.service.impl.AccountServiceImpl;
import cn.bravenex.cb.exception.BusinessException;

import java.util.Map;

import org.junit.jupiter.api.function.Executable;

import stub.CeNodeStub;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

/**
 * Starts the CE node stand-in once per JVM, with an account that owns the templates t1 and t2.
 */
public final class Fixture {

    public static final String PASSWORD = "pw";

    public static String address;

    public static String t1Hash;

    private Fixture() {
    }

    /**
     * address doubles as the started flag, set once the account exists; synchronized keeps two
     * classes from starting the stub twice.
     */
    public static synchronized void start() throws Exception {
        if (address != null) {
            return;
        }
        CeNodeStub.start();
        address = new AccountServiceImpl().create(PASSWORD, "rsa", "hello").get("ADDR");
        t1Hash = CeNodeStub.deployTemplate(address, "t1", "first", "source one");
        CeNodeStub.deployTemplate(address, "t2", "second", "source two");
    }

    /**
     * Creates a contract on t1 with count=1 and owner=alice.
     */
    public static Map<String, String> contract(String name) throws BusinessException {
        return new ContractApi().create(address, PASSWORD, name, "t1",
            new String[]{"count=1", "owner=alice"});
    }

    /**
     * Passes only when the call throws a BusinessException whose message equals the given text
     * exactly.
     */
    public static void assertFails(String message, Executable call) {
        assertEquals(message, assertThrows(BusinessException.class, call).getMessage());
    }

}
