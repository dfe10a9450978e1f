package cn.bravenex.cb.domain;

import com.alibaba.fastjson.JSON;

/**
 * Stand-in for the maker's library (not available here): a contract an account holds.
 */
public class AccountContract {

    private String address;

    private String contractName;

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getContractName() {
        return contractName;
    }

    public void setContractName(String contractName) {
        this.contractName = contractName;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }

}
