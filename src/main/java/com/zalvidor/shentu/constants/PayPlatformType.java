/*
 * Pairs each payment platform with a fixed integer code. value() returns the code and equals(int)
 * tests a raw code against it; for example ALIPAY.equals(2) is true.
 */
package com.zalvidor.shentu.constants;

public enum PayPlatformType {
    WECHAT(1),
    ALIPAY(2),
    WECHAT_MINI_WFT(3),          //微信小程序支付(威富通)
    WECHAT_NOW_PAY_WAP(4),
    WECHAT_MINI_PROGRAM(5);      //微信小程序支付
    
    private int value = 0;
    
    private PayPlatformType(int value) {   
        this.value = value;   
    }
    
    public boolean equals(int value) {
        return (this.value == value);
    }
    
    public int value() {
        return this.value;
    }
}
