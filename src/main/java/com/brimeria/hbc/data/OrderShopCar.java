package com.brimeria.hbc.data;

/**
 * <购物车>
 */
    public class OrderShopCar {

        /**
         * Every field, including price, points and quantity, is text; parse it before doing
         * arithmetic.
         */
        public String Id;
        public String ExpandId;
        public String ProId;//商品Id
        public String ProCover;//图片
        public String ProName;//商品名称
        public String Summary;//商品概要
        public String Integral;//需要积分数量
        public String IntegralPrice;//积分支付抵扣金额
        public String Price;//商品价格
        public String ProType;//商品属性及库存数据
        public String Num;//数量
    }
