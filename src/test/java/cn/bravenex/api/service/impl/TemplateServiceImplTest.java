/*
 * Tests TemplateServiceImpl lookups of the templates that Fixture deploys, whose source texts are
 * source one and source two, and the failures for other records and names.
 */
package cn.bravenex.api.service.impl;

import cn.bravenex.api.Fixture;

import com.alibaba.fastjson.JSONObject;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static cn.bravenex.api.Fixture.assertFails;
import static org.junit.jupiter.api.Assertions.assertEquals;

class TemplateServiceImplTest {

    private static TemplateServiceImpl templates;

    @BeforeAll
    static void start() throws Exception {
        Fixture.start();
        templates = new TemplateServiceImpl();
    }

    /**
     * findByHash gives an object with getSourceCode and findByName gives a JSON record; both show
     * the source text exactly as deployed.
     */
    @Test
    void findByHashAndByNameUnzipTheSource() throws Exception {
        assertEquals("source one", templates.findByHash(Fixture.t1Hash).getSourceCode());
        JSONObject byName = templates.findByName("t1");
        assertEquals("source one", byName.getString("sourceCode"));
        assertEquals(Fixture.t1Hash, byName.getString("hash"));
    }

    /**
     * A contract hash exists but is of another kind, so it fails with a different message from an
     * unknown template name.
     */
    @Test
    void lookupsOfWhatIsNoTemplateFail() throws Exception {
        String contractHash = Fixture.contract("template1").get("C");
        assertFails("Not a template record.", () -> templates.findByHash(contractHash));
        assertFails("The template does not exist.", () -> templates.findByName("nosuch"));
        assertFails("Space not allowed: a b", () -> templates.findByName("a b"));
    }

}
