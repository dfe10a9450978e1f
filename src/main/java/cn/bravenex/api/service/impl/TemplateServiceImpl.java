/*
 * Loads template records from the chain by transaction hash or by name and returns them with their
 * gzip-compressed source code expanded. Both lookups run the same Result checks as the contract
 * service, parse the data into a Template, then replace sourceCode with the output of
 * ZipUtils.gUnzip. Decompression errors are logged under the TD_API logger and rethrown as
 * BusinessException, so a caller never gets a template with its source still compressed.
 */
package cn.bravenex.api.service.impl;

import cn.bravenex.Trans;
import cn.bravenex.api.rpc.CeConnection;
import cn.bravenex.api.rpc.CeConnectionUtils;
import cn.bravenex.api.service.TemplateService;
import cn.bravenex.cb.constant.KeyAndType;
import cn.bravenex.cb.constant.ResultConstants;
import cn.bravenex.cb.domain.Template;
import cn.bravenex.cb.exception.BusinessException;
import cn.bravenex.cb.util.JsonUtils;
import cn.bravenex.cb.util.StringUtils;
import cn.bravenex.cb.util.ZipUtils;
import cn.bravenex.jbcc.Result;

import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class TemplateServiceImpl implements TemplateService {

    private static final Logger log = LogManager.getLogger("TD_API");
    private CeConnection con = CeConnectionUtils.getConnection();

    /**
     * Returns the Template object itself. The record must be type T, and the null-safe equals
     * makes a missing type fail that check as well.
     */
    @Override
    public Template findByHash(String hash) throws BusinessException {
        if (StringUtils.isBlank(hash)) {
            throw new BusinessException("Illegal parameter(s).");
        }
        Result<Trans> tx = con.getTransByHash(hash);
        if (tx == null) {
            throw new BusinessException("The hash not exists on chain.");
        }
        if (!tx.isSuccess()) {
            throw new BusinessException(ResultConstants.getFailedMsg("Failed to query on chain.", tx.getMsg()));
        }
        if (tx.getEntity() == null || StringUtils.isBlank(tx.getEntity().getData())) {
            throw new BusinessException("Not a template record.");
        }
        if (!"T".equals(tx.getEntity().getType())) {
            throw new BusinessException("Not a template record.");
        }
        // An unparseable payload is reported as a missing template rather than a wrong record
        // type.
        Template template = JsonUtils.fromJson(tx.getEntity().getData(), Template.class);
        if (template == null) {
            throw new BusinessException("The template does not exist.");
        }
        String zipped = template.getSourceCode();
        // If decompression fails, the error is logged and the lookup fails.
        try {
            String unzipped = ZipUtils.gUnzip(zipped);
            template.setSourceCode(unzipped);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new BusinessException("Failed to unzip source code.");
        }
        return template;
    }

    /**
     * Reads the newest transaction under the template key without checking its type, unzips the
     * source the same way, and returns JSON with the transaction hash added.
     */
    @Override
    public JSONObject findByName(String templateName) throws BusinessException {
        if (StringUtils.isBlank(templateName)) {
            throw new BusinessException("Illegal parameter(s).");
        }
        // The space check runs before the key is built, as in the contract name lookup.
        if (templateName.contains(" ")) {
            throw new BusinessException(ResultConstants.getFailedMsg("Space not allowed: ", templateName));
        }
        Result<Trans> templateTx = con.getNewTransByKey(KeyAndType.getTemplateKey(templateName));
        if (templateTx == null) {
            throw new BusinessException("The template does not exist.");
        }
        if (!templateTx.isSuccess()) {
            throw new BusinessException(ResultConstants.getFailedMsg("Failed to query on chain.", templateTx.getMsg()));
        }
        if (templateTx.getEntity() == null || StringUtils.isBlank(templateTx.getEntity().getData())) {
            throw new BusinessException("The template does not exist.");
        }
        Template template = JsonUtils.fromJson(templateTx.getEntity().getData(), Template.class);

        if (template == null) {
            throw new BusinessException("The template does not exist.");
        }
        String zipped = template.getSourceCode();
        try {
            String unzipped = ZipUtils.gUnzip(zipped);
            template.setSourceCode(unzipped);
        } catch (IOException e) {
            log.error(e.getMessage(), e);
            throw new BusinessException("Failed to unzip source code.");
        }
        // Serialized only after unzipping, so the JSON carries the readable source.
        JSONObject temp = JSONObject.parseObject(template.toString());
        temp.put("hash", templateTx.getEntity().getHash());
        return temp;
    }

}
