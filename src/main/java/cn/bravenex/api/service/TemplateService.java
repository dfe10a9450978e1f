/*
 * Declares template lookups: by hash, returning a Template, or by name, returning JSON.
 */
package cn.bravenex.api.service;

import cn.bravenex.cb.domain.Template;
import cn.bravenex.cb.exception.BusinessException;

import com.alibaba.fastjson.JSONObject;

public interface TemplateService {

    Template findByHash(String hash) throws BusinessException;

    JSONObject findByName(String name) throws BusinessException;

}
