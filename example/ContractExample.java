import cn.bravenex.api.ContractApi;
import cn.bravenex.api.service.impl.AccountServiceImpl;

import java.util.Map;

import stub.CeNodeStub;

/**
 * The library's example: starts the CE node stand-in, deploys a template (the host's part), then
 * creates an account, creates a contract from the template, runs a method and reads an attribute
 * back.
 */
public class ContractExample {

    public static void main(String[] args) throws Exception {
        CeNodeStub.start();
        // The template must exist before the contract is created from it. Deploying it is the
        // host's part, so the API itself is not used here.
        CeNodeStub.deployTemplate("example-owner", "counter", "A counter.", "count = count + 1");

        Map<String, String> account = new AccountServiceImpl().create("example-pw", "rsa", "hello");
        System.out.println("account: " + account);
        // The ADDR entry is the new account's address, which acts as the operator of every write
        // below.
        String address = account.get("ADDR");

        ContractApi api = new ContractApi();
        System.out.println("create: " + api.create(address, "example-pw", "counter1", "counter",
            new String[]{"count=1"}));
        System.out.println("run: " + api.run(address, "example-pw", "counter1", "add",
            new String[]{"count=2"}));
        System.out.println("count: " + api.queryContractLatestAttr("counter1", "count"));
        // Ends the JVM even while other threads are still running.
        System.exit(0);
    }

}
