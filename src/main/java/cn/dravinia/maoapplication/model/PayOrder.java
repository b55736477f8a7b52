/*
 * Holds one recharge order as strings, written only through setters. The field names themselves
 * matter: BaseHelper reads every instance field by reflection, sorted by name, to build both the
 * signing string and the JSON handed to payment.
 */
package cn.dravinia.maoapplication.model;

import java.io.Serializable;

/**
 * 充值支付订单，字段名即支付接口的参数名
 */
public class PayOrder implements Serializable {

    /**
     * Renaming a field changes the parameter name that is sent. Declaration order does not matter,
     * since BaseHelper sorts by name. A field left null or set to "" is omitted from both outputs.
     */
    private String dt_order;
    private String info_order;
    private String oid_partner;
    private String busi_partner;
    private String notify_url;
    private String sign_type;
    private String valid_order;
    private String name_goods;
    private String flag_modify;
    private String money_order;
    private String no_order;
    private String user_id;
    private String risk_item;
    private String acct_name;
    private String id_no;
    private String card_no;
    private String id_type;
    /**
     * sign is left out of the string that is signed, so the signature is the same whether sign is
     * set before or after signing. It is included in the JSON.
     */
    private String sign;

    /**
     * There are no getters; BaseHelper reads the values by reflection.
     */
    public void setDt_order(String dt_order) {
        this.dt_order = dt_order;
    }

    public void setInfo_order(String info_order) {
        this.info_order = info_order;
    }

    public void setOid_partner(String oid_partner) {
        this.oid_partner = oid_partner;
    }

    public void setBusi_partner(String busi_partner) {
        this.busi_partner = busi_partner;
    }

    public void setNotify_url(String notify_url) {
        this.notify_url = notify_url;
    }

    public void setSign_type(String sign_type) {
        this.sign_type = sign_type;
    }

    public void setValid_order(String valid_order) {
        this.valid_order = valid_order;
    }

    public void setName_goods(String name_goods) {
        this.name_goods = name_goods;
    }

    public void setFlag_modify(String flag_modify) {
        this.flag_modify = flag_modify;
    }

    public void setMoney_order(String money_order) {
        this.money_order = money_order;
    }

    public void setNo_order(String no_order) {
        this.no_order = no_order;
    }

    public void setUser_id(String user_id) {
        this.user_id = user_id;
    }

    public void setRisk_item(String risk_item) {
        this.risk_item = risk_item;
    }

    public void setAcct_name(String acct_name) {
        this.acct_name = acct_name;
    }

    public void setId_no(String id_no) {
        this.id_no = id_no;
    }

    public void setCard_no(String card_no) {
        this.card_no = card_no;
    }

    public void setId_type(String id_type) {
        this.id_type = id_type;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }
}
